package com.allarel.bean;

/**
 * A music file, as held by MusicUploadFragment's unused mp3Infos list.
 */
public class Mp3Info {
}
