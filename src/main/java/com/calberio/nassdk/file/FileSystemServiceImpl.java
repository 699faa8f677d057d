package com.calberio.nassdk.file;

import android.util.Log;

import com.calberio.nassdk.NasDevice;
import com.calberio.nassdk.SingletonSetting;
import com.calberio.nassdk.callback.DownLoadBack;
import com.calberio.nassdk.utils.FileType;
import com.calberio.nassdk.utils.MimeType;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;
import jcifs.smb.SmbFileOutputStream;

public class FileSystemServiceImpl implements FileSystemService {

	/**
	 * Set by each copy overload just before it transfers an entry, and reset to null by the public
	 * copy methods when they finish, so it names the latest entry started.
	 */
	String currentCopyFileName = null;
	/**
	 * Holds a name only while an SMB path or a single local file is being deleted, and is null
	 * again after a successful delete or a failed local file delete.
	 */
	String currentDeleteFileName = null;
	/**
	 * Read once, when the instance is created, so a later change of the current device in the
	 * settings does not reach this instance. The device host goes into the domain argument of the
	 * jcifs credentials.
	 */
	NasDevice nas = SingletonSetting.getInstance().getCurrentDevice();
	NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(nas.getHost(), SingletonSetting.getInstance().getUserName(), SingletonSetting.getInstance().getPassWord());

	/**
	 * Running byte total for the current copy. Both public single-path copy methods set it back to
	 * 0 at their start.
	 */
	private long copyed_size = 0;

	private void copyedSizeAppend(long size) {
		copyed_size += size;
	}

	@Override
	public long getCopyedSize() {
		return copyed_size;
	}

	/**
	 * SMB-to-SMB copy through jcifs copyTo. The byte count is added in one step, after copyTo
	 * returns, using the source length. An SmbException from the first existence check is only
	 * printed, and the second try checks existence again.
	 */
	private int copy(SmbFile srcfile, SmbFile destFile) {
		if (null == srcfile || null == destFile || srcfile.equals(destFile)) {
			return -1;
		}

		try {
			if (!srcfile.exists()) {
				return -1;
			}
		} catch (SmbException e1) {
			e1.printStackTrace();
		}

		try {
			if (!srcfile.exists() || !srcfile.canRead()) {
				return -1;
			}
			currentCopyFileName = srcfile.getName();
			srcfile.copyTo(destFile);
			copyedSizeAppend(srcfile.length());
		} catch (SmbException e) {
			e.printStackTrace();
			Log.i("smb", "copy 1e ->" + e.getMessage());
			return -1;
		}
		return 0;

	}

	/**
	 * 拷贝本地文件到本地
	 */

	private int copy(File srcfile, File destFile) {
		// destFile names the target directory, not the target file, so an existing regular file at
		// that path is rejected.
		if (null == srcfile || null == destFile || srcfile.equals(destFile)) {
			return -1;
		}

		if (!srcfile.exists() || !srcfile.canRead()) {
			return -1;
		}

		if (destFile.exists() && destFile.isFile()) {
			return -1;
		}

		if (srcfile.isFile()) {
			if (!destFile.exists()) {
				// Creates the destination directory. The copy is then written to destFile/srcName.
				destFile.mkdirs();
			}
			currentCopyFileName = srcfile.getName();
			int c;
			FileInputStream fileInputStream = null;
			FileOutputStream fileOutputStream = null;
			try {
				fileInputStream = new FileInputStream(srcfile);
				fileOutputStream = new FileOutputStream(new File(destFile.getAbsolutePath() + "/" + srcfile.getName()));
				// Copies in 1 KiB chunks, and the counter grows after each chunk, so a 2500-byte
				// file adds 1024, 1024 and 452.
				byte[] buf = new byte[1024];
				while ((c = fileInputStream.read(buf)) != -1) {
					fileOutputStream.write(buf, 0, c);
					copyedSizeAppend(c);
				}
				fileInputStream.close();
				fileOutputStream.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return -1;
			} catch (IOException e) {
				e.printStackTrace();
				return -1;
			} finally {
				try {
					if (fileInputStream != null) {
						fileInputStream.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					if (fileOutputStream != null) {
						fileOutputStream.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		} else if (srcfile.isDirectory()) {
			File[] files = srcfile.listFiles();
			for (File f : files) {
				// Children are copied one by one into destFile/srcName/, and the first failing
				// child ends the copy with -1.
				if (copy(f, new File(destFile.getAbsoluteFile() + "/" + srcfile.getName())) != 0) {
					return -1;
				}
			}
		}

		return 0;

	}

	private int copy(SmbFile srcfile, File destFile) {
		if (null == srcfile || null == destFile) {
			return -1;
		}

		try {
			if (!srcfile.exists() || !srcfile.canRead()) {
				return -1;
			}
		} catch (SmbException e1) {
			e1.printStackTrace();
			return -1;
		}

		// The destination must be a directory or must not exist yet. An existing regular file
		// there makes the call return -1.
		if (destFile.exists() && destFile.isFile()) {
			return -1;
		}
		currentCopyFileName = srcfile.getName();
		BufferedInputStream inputStream = null;
		BufferedOutputStream outputStream = null;
		try {
			if (!destFile.exists()) {
				// Runs for directory sources too, so every level of the mirrored tree exists
				// before its children are written.
				destFile.mkdirs();
			}

			if (srcfile.isFile()) {
				inputStream = new BufferedInputStream(new SmbFileInputStream(srcfile));
				outputStream = new BufferedOutputStream(new FileOutputStream(new File(destFile.getAbsoluteFile() + "/" + srcfile.getName())));
				byte[] buffer = new byte[1024];
				int len;
				while ((len = inputStream.read(buffer)) != -1) {
					outputStream.write(buffer, 0, len);
					copyedSizeAppend(len);
				}
			} else if (srcfile.isDirectory()) {
				SmbFile[] files = srcfile.listFiles();
				String temp = null;
				for (int i = 0; i < files.length; i++) {
					temp = files[i].getPath();
					// A slash is added to a directory URL that lacks one before the SmbFile is
					// rebuilt with this instance's credentials.
					if (files[i].isDirectory() && !files[i].getPath().endsWith("/")) {
						temp = temp + "/";
					}
					// The child is copied into dest/srcName/, which mirrors the tree, so child
					// b.txt of folder a lands at dest/a/b.txt. A failing child ends this call
					// with -1.
					if (copy(new SmbFile(temp, auth), new File(destFile.getAbsoluteFile() + "/" + srcfile.getName() + "/")) != 0) {
						return -1;
					}
				}

			}

		} catch (SmbException e) {
			e.printStackTrace();
			Log.i("smb", "copy 1e ->" + e.getMessage());
			return -1;
		} catch (MalformedURLException e) {
			Log.i("smb", "copy 2e ->" + e.getMessage());
			e.printStackTrace();
			return -1;
		} catch (UnknownHostException e) {
			Log.i("smb", "copy 3e ->" + e.getMessage());
			e.printStackTrace();
			return -1;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return -1;
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		} finally {
			// Output is flushed and closed before input. An IOException here makes the method
			// return -1, even when the copy loop finished.
			try {
				if (outputStream != null) {
					outputStream.flush();
					outputStream.close();
				}
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				return -1;
			}

		}
		try {
			// Each successful call pauses 100 ms, and this includes each recursive child, so a
			// folder with three files takes at least 4 × 100 = 400 ms.
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return 0;

	}

	/**
	 * Same download steps as the two-argument SMB-to-local overload. Children are copied through
	 * that overload, and the public callback method reports the result to the DownLoadBack.
	 */
	private int copy(SmbFile srcfile, File destFile, DownLoadBack loadback) {
		if (null == srcfile || null == destFile) {
			return -1;
		}

		try {
			if (!srcfile.exists() || !srcfile.canRead()) {
				return -1;
			}
		} catch (SmbException e1) {
			e1.printStackTrace();
			return -1;
		}

		if (destFile.exists() && destFile.isFile()) {
			return -1;
		}
		currentCopyFileName = srcfile.getName();
		BufferedInputStream inputStream = null;
		BufferedOutputStream outputStream = null;
		try {
			if (!destFile.exists()) {
				destFile.mkdirs();
			}

			if (srcfile.isFile()) {
				inputStream = new BufferedInputStream(new SmbFileInputStream(srcfile));
				outputStream = new BufferedOutputStream(new FileOutputStream(new File(destFile.getAbsoluteFile() + "/" + srcfile.getName())));
				byte[] buffer = new byte[1024];
				int len;
				while ((len = inputStream.read(buffer)) != -1) {
					outputStream.write(buffer, 0, len);
					copyedSizeAppend(len);
				}
			} else if (srcfile.isDirectory()) {
				SmbFile[] files = srcfile.listFiles();
				String temp = null;
				for (int i = 0; i < files.length; i++) {
					temp = files[i].getPath();
					if (files[i].isDirectory() && !files[i].getPath().endsWith("/")) {
						temp = temp + "/";
					}
					if (copy(new SmbFile(temp, auth), new File(destFile.getAbsoluteFile() + "/" + srcfile.getName() + "/")) != 0) {
						return -1;
					}
				}

			}

		} catch (SmbException e) {
			e.printStackTrace();
			Log.i("smb", "copy 1e ->" + e.getMessage());
			return -1;
		} catch (MalformedURLException e) {
			Log.i("smb", "copy 2e ->" + e.getMessage());
			e.printStackTrace();
			return -1;
		} catch (UnknownHostException e) {
			Log.i("smb", "copy 3e ->" + e.getMessage());
			e.printStackTrace();
			return -1;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return -1;
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		} finally {
			try {
				if (outputStream != null) {
					outputStream.flush();
					outputStream.close();
				}
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				return -1;
			}

		}
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return 0;

	}

	/**
	 * Uploads a local file or tree to the SMB directory destFile. For a file source, the share
	 * directory is created here. For a directory source, the recursive child calls create the
	 * directories.
	 */
	private int copy(File srcfile, SmbFile destFile) {
		if (null == srcfile || null == destFile) {
			return -1;
		}

		if (!srcfile.exists() || !srcfile.canRead()) {
			return -1;
		}
		try {
			if (destFile.exists() && destFile.isFile()) {
				return -1;
			}
		} catch (SmbException e1) {
			e1.printStackTrace();
			return -1;
		}

		if (srcfile.isFile()) {
			try {
				if (!destFile.exists()) {
					destFile.mkdirs();
				}
			} catch (SmbException e1) {
				e1.printStackTrace();
				return -1;

			}

			currentCopyFileName = srcfile.getName();
			BufferedInputStream in = null;
			BufferedOutputStream out = null;
			try {
				in = new BufferedInputStream(new FileInputStream(srcfile));
				// The share target is destFile's URL plus "/" plus the source name. It is opened
				// with this instance's credentials.
				out = new BufferedOutputStream(new SmbFileOutputStream(new SmbFile(destFile.getPath() + "/" + srcfile.getName(), auth)));

				byte[] buffer = new byte[1024];
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
					copyedSizeAppend(len);

				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return -1;
			} catch (SmbException e) {
				e.printStackTrace();
				Log.i("smb", "copy e ->" + e.getMessage());
				return -1;
			} catch (MalformedURLException e) {
				e.printStackTrace();
				Log.i("smb", "copy 1e ->" + e.getMessage());
				return -1;
			} catch (UnknownHostException e) {
				e.printStackTrace();
				Log.i("smb", "copy 2e ->" + e.getMessage());
				return -1;
			} catch (IOException e) {
				e.printStackTrace();
				return -1;
			} finally {
				try {
					if (in != null) {
						in.close();
					}
					// Input is closed before output. A close failure turns the result into -1.
					if (out != null) {
						out.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
					return -1;
				}

			}
		} else if (srcfile.isDirectory()) {
			File[] files = srcfile.listFiles();
			String temp = null;
			for (int i = 0; i < files.length; i++) {
				temp = files[i].getPath();
				if (files[i].isDirectory() && !files[i].getPath().endsWith("/")) {
					temp = temp + "/";
				}
				try {
					// Like the SMB download, each child goes under destFile/srcName/ on the share,
					// and a child's failure ends this call with -1.
					if (copy(new File(temp), new SmbFile(destFile.getPath() + "/" + srcfile.getName() + "/", auth)) != 0) {
						return -1;
					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
					return -1;
				}
			}

		}
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return 0;

	}

	private int copy(String srcfile, File destFile) {
		return -1;
	}

	private int copy(File srcfile, String destFile) {
		return -1;
	}

	@Override
	public int mkdirs(String path) {
		if (null == path) {
			return -1;
		}
		if (isSmbPath(path)) {
			try {
				SmbFile smbfile = new SmbFile(path, auth);
				if (smbfile.exists()) {
					return -1;
				} else {
					smbfile.mkdirs();
					return 0;
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
				return -1;
			} catch (SmbException e) {
				e.printStackTrace();
				return -1;
			}

		} else {
			File f = new File(path);
			if (f.exists()) {
				return -1;
			} else {
				if (f.mkdirs()) {
					return 0;
				} else {
					return -1;
				}
			}
		}
	}

	@Override
	public String getCurrentCopyFileName() {
		return currentCopyFileName;
	}

	@Override
	public String getCurrentDeleteFileName() {
		return currentDeleteFileName;
	}

	@Override
	public int mkdir(String path) {
		if (null == path) {
			return -1;
		}
		if (isSmbPath(path)) {
			try {
				SmbFile smbfile = new SmbFile(path, auth);
				if (smbfile.exists()) {
					return 0;
				} else {
					smbfile.mkdir();
					return 0;
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
				return -1;
			} catch (SmbException e) {
				e.printStackTrace();
				return -1;
			}

		} else {
			File f = new File(path);
			if (f.exists()) {
				return 0;
			} else {
				File parent = f.getAbsoluteFile().getParentFile();
				if (parent != null && parent.canWrite()) {
					if (f.mkdir()) {
						return 0;
					} else {
						return -1;
					}
				} else {
					return -1;
				}

			}
		}
	}

	public boolean isSmbPath(String path) {
		if (null == path) {
			return false;
		}
		if (path.startsWith("smb://")) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public int copy(String srcPath, String destPath) {
		copyed_size = 0;
		int tag = -1;
		if (srcPath == null || destPath == null) {
			return -1;
		} else if (!destPath.endsWith("/")) {
			destPath = destPath + "/";
		}

		if (srcPath.startsWith("smb://") && destPath.startsWith("smb://")) {
			try {
				SmbFile src = new SmbFile(srcPath, auth);
				tag = copy(src, new SmbFile(destPath + src.getName(), auth));
			} catch (MalformedURLException e) {
				e.printStackTrace();
				tag = -1;
			}
		} else if (srcPath.startsWith("/") && destPath.startsWith("/")) {
			tag = copy(new File(srcPath), new File(destPath));
		} else if (srcPath.startsWith("smb://") && destPath.startsWith("/")) {
			try {
				tag = copy(new SmbFile(srcPath, auth), new File(destPath));
			} catch (MalformedURLException e) {
				e.printStackTrace();
				tag = -1;
			}
		} else if (srcPath.startsWith("/") && destPath.startsWith("smb://")) {
			try {
				tag = copy(new File(srcPath), new SmbFile(destPath, auth));
			} catch (MalformedURLException e) {
				e.printStackTrace();
				tag = -1;
			}
		} else if (!srcPath.startsWith("/") && !srcPath.startsWith("smb://") && destPath.startsWith("/")) {
			// Here the source is neither absolute local nor SMB. The call goes to copy(String,
			// File), which always returns -1.
			tag = copy(srcPath, new File(destPath));
		} else if (srcPath.startsWith("/") && !destPath.startsWith("/") && !destPath.startsWith("smb://")) {
			tag = copy(new File(srcPath), destPath);
		}
		// Cleared on every exit path of this method, so a reader of getCurrentCopyFileName sees
		// null once the copy is over.
		currentCopyFileName = null;
		return tag;
	}

	@Override
	public void copy(String srcPath, String destPath, DownLoadBack loadback) {
		copyed_size = 0;
		int result = -1;
		if (srcPath.startsWith("smb://") && destPath.startsWith("/")) {
			try {
				// Only the SMB-to-local case is handled. Its result code is passed to the caller's
				// callback.
				result = copy(new SmbFile(srcPath, auth), new File(destPath), loadback);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
		currentCopyFileName = null;
		if (loadback != null) {
			loadback.DownLoadresult(result);
		}

	}

	@Override
	public int copy(List<String> srcList, String destPath) {
		int flag = 0;
		if (srcList == null || srcList.isEmpty() || destPath == null) {
			return -1;
		}
		for (String s : srcList) {
			// Each call resets copyed_size, so after the loop the counter only covers the last
			// entry.
			flag = copy(s, destPath);
		}

		return flag;
	}

	@Override
	public int delete(String path) {
		if (path == null) {
			return -1;
		}
		if (path.startsWith("smb://")) {
			try {
				SmbFile sm = new SmbFile(path, auth);
				currentDeleteFileName = sm.getName();
				sm.delete();
				currentDeleteFileName = null;

			} catch (SmbException e) {
				Log.i("smb", "delete 1e -> " + e.getMessage());
				e.printStackTrace();
				return -1;
			} catch (MalformedURLException e) {
				e.printStackTrace();
				Log.i("smb", "delete 2e -> " + e.getMessage());
				return -1;
			}
		} else if (path.startsWith("/")) {
			File fe = new File(path);
			// Children are deleted depth-first and their results ignored. A child left behind
			// makes the parent's delete fail, which returns -1.
			if (fe.isDirectory()) {
				File[] fs = fe.listFiles();
				for (File f : fs) {
					delete(f.getPath());
				}
				if (!fe.delete()) {
					return -1;
				}
			} else if (fe.isFile()) {
				currentDeleteFileName = fe.getName();
				if (!fe.delete()) {
					currentDeleteFileName = null;
					return -1;
				}
			}
		} else {
			return -1;
		}
		currentDeleteFileName = null;
		return 0;
	}

	@Override
	public int delete(List<String> list) {
		int flag = 0;
		for (String s : list) {
			flag = delete(s);
			if (flag != 0) {
				break;
			}
		}

		return flag;
	}

	@Override
	public int mv(String srcPath, String destPath) {
		int flag = 0;

		flag = copy(srcPath, destPath);
		if (flag != 0) {
			return flag;
		} else {
			flag = delete(srcPath);
			if (flag != 0) {
				return flag;
			} else {
				return 0;
			}
		}
	}

	@Override
	public int mv(List<String> srcList, String destPath) {
		int flag = 0;
		if (null == srcList || null == destPath || srcList.isEmpty()) {
			return -1;
		}
		for (String s : srcList) {
			flag = mv(s, destPath);
			if (flag != 0) {
				break;
			}
		}
		return flag;
	}

	@Override
	public int mkfile(String path) {
		return 0;
	}

	/**
	 * Returns null for a null path or a jcifs error. Returns an empty list for a non-SMB path or
	 * for a target that is not a readable existing directory. An entry that is neither directory
	 * nor file gets no type.
	 */
	private List<NasFile> get_smb_file(String path) {

		if (null == path) {
			return null;
		}

		List<NasFile> list = new ArrayList<NasFile>();
		if (isSmbPath(path)) {
			try {
				SmbFile smbfile = new SmbFile(path, auth);
				// 取当前用户有读取权限且有文件夹存在才返回list
				if (smbfile.exists() && smbfile.canRead() && smbfile.isDirectory()) {
					SmbFile[] smblist = smbfile.listFiles();
					for (SmbFile f : smblist) {
						NasFile kifile = new NasFile();
						kifile.setName(f.getName());
						kifile.setPath(f.getPath());

						if (f.isDirectory()) {
							kifile.setFileType(FileType.DIR);
						} else if (f.isFile()) {
							kifile.setFileType(MimeType.getFileType(f.getPath()));
						}
						list.add(kifile);
					}

				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
				Log.i("smb", "get_smb_file 1e -> " + e.getMessage());
				return null;
			} catch (SmbException e) {
				e.printStackTrace();
				Log.i("smb", " get_smb_file 2e -> " + e.getMessage());
				return null;
			}
		}
		return list;
	}

	/**
	 * Lists the local directory the same way as get_smb_file. A missing, unreadable or
	 * non-directory path gives an empty list.
	 */
	private List<NasFile> get_local_file(String path) {

		if (null == path) {
			return null;
		}

		List<NasFile> list = new ArrayList<NasFile>();

		File file = new File(path);
		if (file.exists() && file.canRead() && file.isDirectory()) {
			File[] files = file.listFiles();
			for (File f : files) {
				NasFile kifile = new NasFile();
				kifile.setName(f.getName());
				kifile.setPath(f.getPath());

				if (f.isDirectory()) {
					kifile.setFileType(FileType.DIR);
				} else if (f.isFile()) {
					kifile.setFileType(MimeType.getFileType(f.getPath()));
				}
				list.add(kifile);
			}
		}
		return list;
	}

	@Override
	public List<NasFile> getFile(String path) {
		if (null == path) {
			return null;
		}

		List<NasFile> list = new ArrayList<NasFile>();

		if (isSmbPath(path)) {
			list = get_smb_file(path);
		} else {
			list = get_local_file(path);
		}
		return list;
	}

	/**
	 * Sums file lengths recursively. An SMB error is logged, and that subtree counts as 0. Each
	 * call sleeps 50 ms, so a folder with two files costs at least 150 ms.
	 */
	public long getFileSize(String path) {
		long size = 0;
		if (isSmbPath(path)) {
			try {
				SmbFile smbFile = new SmbFile(path, auth);
				if (smbFile.exists()) {
					if (smbFile.isFile()) {
						size += smbFile.length();
					} else if (smbFile.isDirectory()) {
						SmbFile[] smbs = smbFile.listFiles();
						for (SmbFile f : smbs) {
							size += getFileSize(f.getPath());
						}
					}
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
				Log.i("smb", "getFileSize 1e -> " + e.getMessage());
			} catch (SmbException e) {
				e.printStackTrace();
				Log.i("smb", "getFileSize 2e -> " + e.getMessage());
			}
		} else {
			File file = new File(path);
			if (file.exists()) {
				if (file.isFile()) {
					size += file.length();
				} else if (file.isDirectory()) {
					String[] ss = file.list();
					for (String f : ss) {
						// list() returns bare names, so resolve each against the directory
						size += getFileSize(new File(file, f).getPath());
					}
				}
			}

		}
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return size;
	}

	@Override
	public long getTotalSize(List<String> list) {
		long total = 0;
		for (String s : list) {
			total += getFileSize(s);
		}
		return total;
	}

	private void copySize() {

	}

}
