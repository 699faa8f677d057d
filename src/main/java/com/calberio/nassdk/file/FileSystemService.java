/*
 * Declares path-based file operations: listing, creating, moving, copying and deleting, most
 * returning an int result. It also offers progress queries for the current copy or delete and a
 * copy that reports through a DownLoadBack.
 */
package com.calberio.nassdk.file;

import com.calberio.nassdk.callback.DownLoadBack;

import java.util.List;

public interface FileSystemService {

	List<NasFile> getFile(String currentPath);

	int mkdir(String name);

	int mkdirs(String name);

	int mv(List<String> files, String dstPath);

	int mv(String file, String dstPath);

	int delete(String filePath);

	int delete(List<String> filePaths);

	int copy(List<String> files, String dstPath);

	int copy(String file, String dstPath);

	int mkfile(String name);

	String getCurrentCopyFileName();

	String getCurrentDeleteFileName();

	long getCopyedSize();

	long getTotalSize(List<String> files);

	void copy(String src, String dest, DownLoadBack downLoadBack);
}
