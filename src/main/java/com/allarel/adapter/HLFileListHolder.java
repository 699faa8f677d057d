/*
 * Holds the subviews of one file row or grid cell so adapters can keep it in the view's tag and
 * skip repeated lookups. Adapters in the same package fill and read the fields directly. The
 * constructors and accessors cover only some of the fields, and any field left unset stays null.
 */
package com.allarel.adapter;

import android.widget.ImageView;
import android.widget.TextView;

public class HLFileListHolder {
	ImageView right_img;
	TextView fileDate;
	TextView fileSize;
	TextView fileName;
	ImageView fileIcon;
	ImageView ivDot;

	public HLFileListHolder(TextView fileName, ImageView fileIcon) {
		this.fileName = fileName;
		this.fileIcon = fileIcon;
	}

	/**
	 * The grid and list adapters use this constructor and then set the fields one by one after
	 * inflating.
	 */
	public HLFileListHolder() {
	}

	public HLFileListHolder(TextView fileName, ImageView fileIcon, TextView fileDate, TextView fileSize,
			ImageView right_img) {
		this.fileName = fileName;
		this.fileIcon = fileIcon;
		this.fileDate = fileDate;
		this.fileSize = fileSize;
		this.right_img = right_img;
	}

	public HLFileListHolder(ImageView right_img, TextView fileDate, TextView fileSize, TextView fileName,
			ImageView fileIcon,ImageView ivDot) {
		this.right_img = right_img;
		this.fileDate = fileDate;
		this.fileSize = fileSize;
		this.fileName = fileName;
		this.fileIcon = fileIcon;
		this.ivDot=ivDot;
	}

	public TextView getFileDate() {
		return fileDate;
	}

	public void setFileDate(TextView fileDate) {
		this.fileDate = fileDate;
	}

	public TextView getFileSize() {
		return fileSize;
	}

	public void setFileSize(TextView fileSize) {
		this.fileSize = fileSize;
	}

	public TextView getFileName() {
		return fileName;
	}

	public void setFileName(TextView fileName) {
		this.fileName = fileName;
	}

	public ImageView getFileIcon() {
		return fileIcon;
	}

	public void setFileIcon(ImageView fileIcon) {
		this.fileIcon = fileIcon;
	}

}
