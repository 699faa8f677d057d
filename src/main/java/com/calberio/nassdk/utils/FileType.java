/*
 * Lists file categories, each with a fixed integer index from 1 for DIR up to 10 for
 * DOCUMENT_FILE.
 */
package com.calberio.nassdk.utils;

public enum FileType {

    DIR(1),
    APPLICATION_FILE(2),
    TEXT_FILE(3),
    MEDIA_FILE(4),
    AUDIO_FILE(5),
    IMG_FILE(6),
    UNKONW_FILE(7),
    TMP_FILE(8),
    ZIP_FILE(9),
    DOCUMENT_FILE(10);

    private int index;

    private FileType(int index) {
        this.index = index;
    }

    /**
     * The index is set once by the constructor and never changes afterwards.
     */
    public int getIndex() {
        return index;
    }
}
