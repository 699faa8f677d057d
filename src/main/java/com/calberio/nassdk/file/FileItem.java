/*
 * Abstract base for a file or folder, declaring callback and blocking forms of listing, sizing,
 * renaming, moving, deleting and stream access. The concrete helpers here work on the shared list
 * of children: they filter it by file type after calling listFiles(), clear it to force a fresh
 * listing, and derive a file's type from its name when none is set.
 */
package com.calberio.nassdk.file;

import android.os.Looper;

import com.calberio.nassdk.callback.ActionCallBack;
import com.calberio.nassdk.utils.FileType;
import com.calberio.nassdk.utils.MimeType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 文件项抽象父类，定义了对文件、文件夹基本增删改查方法
 *
 */
public abstract class FileItem implements Serializable {

	private static final long serialVersionUID = 5567449865294818537L;

	public abstract void moveTo(LocalFileItem destFolder, ActionCallBack actionCallBack);

	public abstract void moveTo(String destFolder, ActionCallBack actionCallBack);

	public abstract void listFiles(ActionCallBack actionCallBack);

	public abstract void listFiles(ActionCallBack actionCallBack, boolean useCache);

	public abstract void forceListFiles(ActionCallBack actionCallBack);

	public abstract void getSize(ActionCallBack actionCallBack);

	public abstract void isDir(ActionCallBack actionCallBack);

	public abstract void exist(ActionCallBack actionCallBack);

	public abstract void rename(String name, ActionCallBack actionCallBack);

	public abstract void detele(ActionCallBack actionCallBack);

	public abstract List<FileItem> listFiles();

	public abstract FileItem getChildItem(String name);

	public abstract void rename(String name);

	public abstract boolean isDir();

	public abstract String getName();

	public abstract void mkDirs();

	public abstract void mkDirs(String path, ActionCallBack actionCallBack);

	public abstract void mkSubDirs(String path, ActionCallBack actionCallBack);

	public abstract long getSize();

	public abstract long lastModified();

	public long getMtime() {
		return mtime;
	}

	public void setMtime(long mtime) {
		this.mtime = mtime;
	}

	public abstract String getRelativePath();

	public abstract boolean exist();

	public abstract void detele();

	public abstract void lastModified(ActionCallBack callBack);

	public abstract OutputStream getOutputStream() throws IOException;

	public abstract InputStream getInputStream() throws IOException;

	public String name;
	public String path;
	public long mtime;
	public long size;
	public FileItem parent;
	public FileType fileType;
	/**
	 * The filter methods read this list right after calling listFiles() whenever it is null or
	 * empty.
	 */
	List<FileItem> list = new ArrayList<FileItem>();
	public Looper looper;

	public Looper getLooper() {
		return looper;
	}

	public void setLooper(Looper looper) {
		this.looper = looper;
	}

	public synchronized List<FileItem> listFiles(FileType filterType) {

		// An empty cache triggers a listing, so an empty folder is listed again on every call.
		if (list == null || list.isEmpty()) {
			listFiles();
		}
		// 过滤出来的资源
		List<FileItem> vList = new ArrayList<FileItem>();
		for (int i = 0; i < list.size(); i++) {
			FileType fType = MimeType.getFileType(list.get(i).getName());
			// Folders are left out even when their names map to the wanted type.
			if (fType == filterType && !list.get(i).isDir()) {
				vList.add(list.get(i));
			}
		}
		return vList;
	}

	public synchronized List<FileItem> listFiles(FileType[] filterType) {

		if (list == null || list.isEmpty()) {
			listFiles();
		}
		// 过滤出来的资源
		List<FileItem> vList = new ArrayList<FileItem>();
		for (int i = 0; i < list.size(); i++) {
			// A type given twice in the array adds each matching file twice.
			for (int j = 0; j < filterType.length; j++) {
				FileType fType = MimeType.getFileType(list.get(i).getName());
				if (fType == filterType[j] && !list.get(i).isDir()) {
					vList.add(list.get(i));
				}
			}
		}
		return vList;
	}

	public String getPath() {
		return path;
	}

	public boolean isFile() {
		return !isDir();
	}

	public FileItem getParent() {
		return parent;
	}

	public void setParent(FileItem parent) {
		this.parent = parent;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public FileType getFileType() {
		// A type set earlier wins. Folders report DIR without storing it, while files store the
		// type guessed from their name.
		if (this.fileType != null)
			return this.fileType;
		if (this.isDir()) {
			return FileType.DIR;
		} else {
			this.setFileType(MimeType.getFileType(getName()));
			return this.fileType;
		}

	}

	protected void setFileType(FileType type) {
		this.fileType = type;
	}

	public synchronized List<FileItem> listFiles(boolean useCache) {
		if (!useCache) {
			// Without the cache the list is cleared, so the following listFiles() starts from an
			// empty list.
			list.clear();
		}
		return listFiles();
	}

	/**
	 * This overloads rather than overrides Object.equals, so collections such as List.contains
	 * keep using identity; only this call matches two items by equal paths.
	 */
	public boolean equals(FileItem fileItem) {
		return fileItem != null && fileItem.getPath().equals(getPath());
	}

}
