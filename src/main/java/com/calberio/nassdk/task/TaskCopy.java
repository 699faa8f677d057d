/*
 * Copies a file or a whole directory tree into a destination folder, either SMB to SMB through
 * jcifs or local to local through java.io. run picks the variant by task type, and the recursive
 * copy methods stream data in 1024-byte chunks. Each chunk adds to transferSize and notifies
 * observers. If a destination file already exists, the copy resumes by skipping that many source
 * bytes and appending. pause sets a volatile flag that ends the read loop. startTask either runs
 * the copy on the calling thread or queues it on ThreadManager.
 */
package com.calberio.nassdk.task;

import android.util.Log;

import com.calberio.nassdk.callback.ActionCallBack;
import com.calberio.nassdk.file.FileItem;
import com.calberio.nassdk.file.LocalFileItem;
import com.calberio.nassdk.file.SMBFileItem;
import com.calberio.utils.ThreadManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.UnknownHostException;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;
import jcifs.smb.SmbFileOutputStream;

public class TaskCopy extends Task {

	/**
	 * The destination is a folder. The copied item is placed inside it under the source's own
	 * name.
	 */
	private FileItem destFileItem;
	private FileItem srcFileItem;
	/**
	 * Volatile because pause can be called from another thread while the copy loop reads the flag
	 * on the ThreadManager thread.
	 */
	private volatile boolean isPaused = false;
	/**
	 * Checked only when the queued runnable starts. Setting it after the copy has begun does not
	 * stop the copy.
	 */
	boolean removed = false;

	public TaskCopy(TaskType type, FileItem srcfile, FileItem destFolderFile) {
		this.type = type;
		this.srcFileItem = srcfile;
		this.destFileItem = destFolderFile;
		this.state = TaskState.TASK_STATE_WAITING;
	}

	@Override
	public void run() {
		this.state = TaskState.TASK_STATE_RUNNING;
		// The count restarts at 0 on every run. Resumed files add their existing length back
		// through the skip branch, so the total is rebuilt.
		setTransferSize(0);
		// Any type other than SMB copy takes the local branch, which casts both items to
		// LocalFileItem.
		if (isSmbToSmbTask()) {
			int nRet = copy(((SMBFileItem) srcFileItem).getSmbFile(),
					((SMBFileItem) destFileItem).getSmbFile());
			// A paused copy returns 0 but keeps the PAUSE state set by pause. The final notify
			// publishes the end state, whether error, finish or pause.
			if (nRet != 0) {
				this.state = TaskState.TASK_STATE_ERROR;
			} else if (!isPaused) {
				this.state = TaskState.TASK_STATE_FINISH;
			}
		} else {
			int nRet = copy(((LocalFileItem) srcFileItem).getFile(), ((LocalFileItem) destFileItem).getFile());
			if (nRet != 0) {
				this.state = TaskState.TASK_STATE_ERROR;
			} else if (!isPaused) {
				this.state = TaskState.TASK_STATE_FINISH;
			}
		}
		this.notifyObservers(taskInfo);
	}

	/**
	 * Returns 0 on success and -1 on any failure. A source file is written to destFolder/name. A
	 * directory is recursed into destFolder/srcName/.
	 */
	private int copy(SmbFile srcfile, SmbFile destFolderFile) {
		if (srcfile == null || destFolderFile == null)
			return -1;

		try {
			if (!srcfile.exists() || !srcfile.canRead())
				return -1;
		} catch (SmbException e1) {
			e1.printStackTrace();
			return -1;
		}
		java.io.BufferedInputStream in = null;
		java.io.BufferedOutputStream out = null;

		try {
			if (!destFolderFile.exists()) {
				destFolderFile.mkdirs();
			}
			if (srcfile.isFile()) {
				in = new BufferedInputStream(new SmbFileInputStream(srcfile));
				SmbFile destFile = new SmbFile(destFolderFile.getPath() + "/" + srcfile.getName());
				Log.i("smb", " dest file exist -> " + destFile.exists() + " dest file is file -> " + destFile.isFile());
				// Resume: an existing destination file counts as already copied. Example: with
				// 4096 bytes present, the input skips 4096, the output appends and transferSize
				// grows by 4096.
				if (destFile.exists() && destFile.isFile()) {
					Log.i("smb", "skip length -> " + destFile.length());
					in.skip(destFile.length());
					out = new BufferedOutputStream(new SmbFileOutputStream(destFile, true));
					setTransferSize(getTransferSize() + destFile.length());
					this.notifyObservers(taskInfo);
				} else {
					out = new BufferedOutputStream(new SmbFileOutputStream(destFile));
				}
				byte[] buffer = new byte[1024];
				int len = 0;
				// The loop ends at end of stream or once the pause flag is set. The bytes already
				// written stay in place, so a later run resumes from them.
				while (((len = in.read(buffer)) != -1) && !isPaused) {
					out.write(buffer, 0, len);
					setTransferSize(len + getTransferSize());
					this.notifyObservers(taskInfo);
				}

			} else if (srcfile.isDirectory()) {
				SmbFile flist[] = srcfile.listFiles();
				// jcifs treats a path as a directory only when it ends with "/", hence the slash
				// is added. The first failing child aborts the remaining ones.
				for (int i = 0; i < flist.length; i++) {
					String fileURL = flist[i].getPath();
					if (flist[i].isDirectory()) {
						if (!flist[i].getPath().endsWith("/")) {
							fileURL = fileURL + "/";
						}
					}
					if (this.copy(
							new SmbFile(fileURL),
							new SmbFile(destFolderFile.getPath() + "/" + srcfile.getName() + "/")
					) != 0) {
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
				// Flushed before closing. A return in finally replaces the try's result, so a
				// close error turns success into -1.
				if (out != null) {
					out.flush();
					out.close();
				}
				if (in != null)
					in.close();
			} catch (IOException e) {
				e.printStackTrace();
				return -1;
			}
		}
		return 0;
	}

	private int copy(File srcFile, File desFolderFile) {
		// From here on getType reports a local copy, which getTransferName relies on for its
		// result.
		this.type = TaskType.TASK_TYPE_LOCAL_COPY;
		if (srcFile == null || desFolderFile == null)
			return -1;

		if (!desFolderFile.exists()) {
			desFolderFile.mkdirs();
		}
		// 文件直接从流中输出到新路径文件
		if (srcFile.isFile()) {
			BufferedInputStream bis = null;
			BufferedOutputStream bos = null;
			try {
				bis = new BufferedInputStream(new FileInputStream(srcFile));
				File destFile = new File(
						desFolderFile.getAbsoluteFile() + "/"
								+ srcFile.getName());
				if (destFile.exists() && destFile.isFile()) {
					bis.skip(destFile.length());
					bos = new BufferedOutputStream(new FileOutputStream(
							destFile, true));
					setTransferSize(getTransferSize() + destFile.length());
					this.notifyObservers(taskInfo);
				} else {
					bos = new BufferedOutputStream(new FileOutputStream(destFile));
				}

				byte[] buffer = new byte[1024];
				int len = 0;
				while (((len = bis.read(buffer)) != -1) && !isPaused) {
					bos.write(buffer, 0, len);
					setTransferSize(len + getTransferSize());
					this.notifyObservers(taskInfo);
				}

			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return -1;
			} catch (IOException e) {
				e.printStackTrace();
				return -1;
			} finally {
				// A close error returns -1.
				try {
					if (bis != null)
						bis.close();
					if (bos != null)
						bos.close();
				} catch (IOException e) {
					e.printStackTrace();
					return -1;
				}
			}
		} else if (srcFile.isDirectory()) {
			// 遍历文件夹，逐个递归复制
			File flist[] = srcFile.listFiles();
			for (int i = 0; i < flist.length; i++) {
				if (this.copy(flist[i], new File(desFolderFile.getAbsoluteFile() + "/" + srcFile.getName() + "/")) != 0) {
					return -1;
				}
			}
		} else {
			// Neither file nor directory, for example a source that does not exist, counts as
			// failure.
			return -1;
		}
		return 0;
	}

	@Override
	public FileItem getSrcFileItem() {
		return srcFileItem;
	}

	@Override
	public FileItem getDestFileItem() {
		return destFileItem;
	}

	@Override
	public TaskType getType() {
		return type;
	}

	@Override
	public TaskState getStatus() {
		return state;
	}

	@Override
	public long getTotalSize() {
		// A positive total is cached. Otherwise the source item is asked for its size, and
		// onFinished stores it. The call returns the field as it is when getSize returns, so it
		// returns 0 unless onFinished has already run.
		if (totalSize > 0) {
			return totalSize;
		}
		srcFileItem.getSize(new ActionCallBack() {

			@Override
			public void onProcessing(Object arg) {

			}

			@Override
			public void onFinished(Object arg) {
				long tSize = (Long) arg;
				TaskCopy.this.setTotalSize(tSize);
			}

			@Override
			public void onException(Exception ex) {

			}
		});
		return totalSize;
	}

	@Override
	public long getTransferSize() {
		return transferSize;
	}

	@Override
	public int getProgress() {
		// Example: 300 of 1200 bytes gives 25. Without a known total, a size lookup is started and
		// 0 is returned.
		if (this.totalSize > 0) {
			return (int) (this.transferSize * 100 / this.totalSize);
		}
		getTotalSize();
		return 0;
	}

	@Override
	public boolean startTask(boolean needWaitCallback) {
		setState(TaskState.TASK_STATE_RUNNING);
		isPaused = false;
		if (needWaitCallback) {
			run();
		} else {
			ThreadManager.singleExec(new Runnable() {
				@Override
				public void run() {
					if (!removed) {
						TaskCopy.this.run();
					}
				}
			});
		}
		return false;
	}

	@Override
	public boolean pause() {
		// The state is set before the flag, so when the loop stops, run sees PAUSE already in
		// place and does not overwrite it with FINISH.
		this.state = TaskState.TASK_STATE_PAUSE;
		isPaused = true;
		return false;
	}

	@Override
	public boolean delete() {
		// Only an unfinished copy has its partial copy, the source's name inside the destination
		// folder, deleted. The result is always true, and the delete callbacks do nothing.
		if (getTaskState() != TaskState.TASK_STATE_FINISH) {
			getDestFileItem().getChildItem(getSrcFileItem().getName()).detele(new ActionCallBack() {
				@Override
				public void onProcessing(Object arg) {

				}

				@Override
				public void onFinished(Object arg) {

				}

				@Override
				public void onException(Exception ex) {

				}
			});
		}
		return true;
	}

	@Override
	public String getTransferName() {
		// Both copy types report the source item's name. Any other type gets a fixed fallback
		// label.
		if (TaskType.TASK_TYPE_SMB_COPY == getType()) {
			return srcFileItem.getName();
		} else if (TaskType.TASK_TYPE_LOCAL_COPY == getType()) {
			return srcFileItem.getName();
		} else {
			return "未知文件";
		}
	}

	@Override
	public void remove() {
		// Only prevents a queued run from starting. It does not stop a copy in progress or delete
		// any data.
		removed = true;
	}
}
