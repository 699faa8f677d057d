/*
 * Groups photo file items under a title and builds a grid adapter over them. Items arrive one at a
 * time through addFileItem or are replaced all at once through setPhotoList. Both adapter methods
 * pass whichever list is current at the moment of the call.
 */
package com.allarel.bean;

import android.content.Context;
import android.widget.CheckBox;

import com.allarel.adapter.HLPhotoGridViewAdapter;
import com.calberio.nassdk.file.FileItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class PhotoBean {
	/**
	 * Starts as an empty list, so addFileItem works without an earlier setPhotoList.
	 */
	List<FileItem> photoList = new ArrayList<FileItem>();
	String title;
	HLPhotoGridViewAdapter photoGridViewAdapter = null;

	public PhotoBean(String title) {
		super();
		this.title = title;
	}

	public HLPhotoGridViewAdapter getPhotoGridViewAdapter(Context context,
			Set subCheckedSet) {
		// With no stored adapter, a new one is built from the current list, the context and the
		// checked set.
		if (photoGridViewAdapter == null) {
			return new HLPhotoGridViewAdapter(photoList, context,
					subCheckedSet);
		} else {
			return photoGridViewAdapter;
		}

	}

	/**
	 * Same lookup, but the title checkbox is passed as well and the set comes before the context.
	 */
	public HLPhotoGridViewAdapter createPhotoGridViewAdapter(Context context,
			Set subCheckedSet, CheckBox titleCheckbox) {
		if (photoGridViewAdapter == null) {
			return new HLPhotoGridViewAdapter(photoList, subCheckedSet, context,
					titleCheckbox);
		} else {
			return photoGridViewAdapter;
		}

	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public List<FileItem> getPhotoList() {
		return photoList;
	}

	/**
	 * Passing null here makes the next addFileItem throw a NullPointerException.
	 */
	public void setPhotoList(List<FileItem> photoList) {
		this.photoList = photoList;
	}

	public void addFileItem(FileItem fileItem) {
		this.photoList.add(fileItem);
	}

}
