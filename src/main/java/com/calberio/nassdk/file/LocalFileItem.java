/*
 * Wraps a java.io.File as a FileItem and does every operation directly on the local disk. The
 * callback variants report through ActionCallBack synchronously on the calling thread. Directory
 * children are read once into the inherited list and reused until that list is cleared, so
 * listFiles(), getSize() and detele() all share this cache. Child paths are built by joining the
 * parent path and the child name with "/".
 */
package com.calberio.nassdk.file;

import com.calberio.nassdk.callback.ActionCallBack;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.List;

public class LocalFileItem extends FileItem implements Serializable {

	private static final long serialVersionUID = 2742504582327906758L;
	File file = null;

	public LocalFileItem(File file) {
		super();
		this.file = file;
		this.path = file.getAbsolutePath();
	}

	/**
	 * Only a path beginning with "/" sets path and file; for any other string, including null,
	 * both stay unset.
	 */
	public LocalFileItem(String file) {
		super();
		if (file != null && file.startsWith("/")) {
			this.path = file;
			this.file = new File(file);
		}
	}

	public File getFile() {
		return file;
	}

	public void listFiles(ActionCallBack acb) {
		listFiles(acb, true);
	}

	/**
	 * With useCache true, a non-empty cached list is handed back without touching the disk.
	 * Otherwise the list is cleared first so that listFiles() re-reads the directory, because
	 * listFiles() returns the cache whenever it is non-empty.
	 */
	public void listFiles(ActionCallBack acb, boolean useCache) {
		if (!list.isEmpty() && useCache) {
			acb.onFinished(list);
			return;
		}
		acb.onProcessing(this);
		list.clear();
		listFiles();
		acb.onFinished(list);
	}

	public void getSize(ActionCallBack acb) {
		acb.onProcessing(this);
		acb.onFinished(getSize());
	}

	@Override
	public void isDir(ActionCallBack acb) {
		acb.onFinished(isDir());
	}

	@Override
	public void exist(ActionCallBack acb) {
		acb.onFinished(exist());
	}

	@Override
	public void mkDirs(String dirName, ActionCallBack acb) {
		acb.onProcessing(this);
		File fileDir = new File(path + "/" + dirName + "/");
		fileDir.mkdirs();
		listFiles(false);
		acb.onFinished(null);
	}

	@Override
	public void mkSubDirs(String subDirName, ActionCallBack acb) {

		File f = new File(file.getAbsoluteFile() + "/" + subDirName);
		f.mkdirs();
		acb.onFinished(null);
	}

	@Override
	public void detele(ActionCallBack acb) {
		// A missing file produces no callback at all. Children are removed first because
		// java.io.File.delete fails on a non-empty directory. Each child gets a null callback, so
		// only the top-level item reports onFinished.
		if (file != null && file.exists()) {
			if (file.isDirectory()) {
				String[] file_list = file.list();
				for (int i = 0; i < file_list.length; i++) {
					new LocalFileItem(path + "/" + file_list[i]).detele(null);
				}
				file.delete();
				if (acb != null)
					acb.onFinished(null);
			} else {
				file.delete();
				if (acb != null)
					acb.onFinished(null);
			}
		}
	}

	@Override
	public void rename(String name, ActionCallBack acb) {
		rename(name);
		if (acb != null)
			acb.onFinished(null);
	}

	@Override
	public void rename(String name) {
		// The renamed file keeps the same parent directory, e.g. "/data/a.txt" renamed to "b.txt"
		// becomes "/data/b.txt". This object's file and path still name the old file afterwards.
		if (file != null && file.exists()) {
			if (name != null && !name.equals("")) {
				String path = file.getParentFile().getAbsolutePath() + "/"
						+ name;
				file.renameTo(new File(path));
			}
		}
	}

	@Override
	public void lastModified(ActionCallBack acb) {
		acb.onProcessing(this);
		if (file != null)
			acb.onFinished(file.lastModified());
	}

	@Override
	public void forceListFiles(ActionCallBack acb) {
		listFiles(acb, false);
	}

	@Override
	public void moveTo(LocalFileItem localFileItem, ActionCallBack acb) {

	}

	@Override
	public void moveTo(String destDirectory, ActionCallBack acb) {

	}

	@Override
	public long getSize() {
		long size = 0;
		if (file != null) {
			// A directory's size is the sum of its children's sizes, recursing through
			// subdirectories via each child's own cached listing.
			if (!file.isDirectory())
				size = file.length();
			else
				for (FileItem f : listFiles()) {
					size += f.getSize();
				}

		}
		return size;
	}

	@Override
	public long lastModified() {
		if (file != null) {
			return file.lastModified();
		} else
			return 0;
	}

	@Override
	public synchronized List<FileItem> listFiles() {
		// An empty directory leaves the list empty, so it is re-read on every call.
		if (!list.isEmpty()) {
			return list;
		}
		list.clear();
		if (file.exists() && file.canRead() && file.isDirectory()) {

			for (File f : file.listFiles()) {
				FileItem localfile = new LocalFileItem(f);
				localfile.setParent(this);
				list.add(localfile);
			}

		}
		return list;
	}

	@Override
	public boolean isDir() {
		return file.isDirectory();
	}

	@Override
	public String getName() {
		return file.getName();
	}

	@Override
	public String getRelativePath() {
		// Falls back to the path as given when the canonical form cannot be resolved.
		try {
			return file.getCanonicalPath();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return file.getPath();
	}

	@Override
	public boolean exist() {
		return file.exists();
	}

	@Override
	public void mkDirs() {

		File fileDir = new File(path + "/");
		fileDir.mkdirs();
	}

	@Override
	public void detele() {
		if (!file.exists())
			return;
		if (file.isDirectory()) {
			List<FileItem> listFiles = listFiles();
			for (int i = 0; i < listFiles.size(); i++) {
				listFiles.get(i).detele();
			}
		}
		file.delete();

	}

	@Override
	public InputStream getInputStream() throws IOException {
		return new FileInputStream(file);
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		return new FileOutputStream(file);
	}

	@Override
	public FileItem getChildItem(String name) {
		// Returns null for a plain file. Otherwise the child is built from this path plus "/" and
		// the name, whether or not that file exists on disk.
		if (isFile())
			return null;

		String childPath = getPath() + "/" + name;

		return new LocalFileItem(childPath);
	}

}
