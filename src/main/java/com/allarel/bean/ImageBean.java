package com.allarel.bean;

/**
 * An image, as held by PhotoUploadFragment's unused list; albums are built by
 * HLFileItemGroupAdapter1 instead.
 */
public class ImageBean {
}
