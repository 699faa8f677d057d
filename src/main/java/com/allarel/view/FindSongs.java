package com.allarel.view;

/**
 * Music finder held by MusicUploadFragment; the fragment finds music through
 * FileUtils.getSpecificTypeOfFile, so nothing is called on it.
 */
public class FindSongs {
}
