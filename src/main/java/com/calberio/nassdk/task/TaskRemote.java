/*
 * Runs one file transfer between a NAS item and a local folder, in either direction, and reports
 * progress to observers. For a download, run streams the remote file into the local folder,
 * appending to a partial copy if one exists. For an upload, run pushes the local file into a
 * remote directory, starting at the offset the remote output stream reports. Each copied chunk
 * updates the transfer size and notifies observers with taskInfo. The state, isPaused and isFinish
 * fields are shared between the worker thread, pause/remove callers and device callbacks.
 * getFileTransferTask lazily builds a FileTransferTask, and getStatus then maps that task's
 * numeric status onto TaskState.
 */
package com.calberio.nassdk.task;

import android.util.Log;

import com.calberio.device.api.DeviceRequestCallback;
import com.calberio.device.api.DeviceResponse;
import com.calberio.nassdk.callback.ActionCallBack;
import com.calberio.nassdk.file.FileItem;
import com.calberio.nassdk.file.LocalFileItem;
import com.calberio.nassdk.file.RemoteFileItem;
import com.calberio.nassdk.remotefile2.FTOutputStream;
import com.calberio.nassdk.remotefile2.FileTransferTask;
import com.calberio.nassdk.remotefile2.MD5FileUtil;
import com.calberio.network.api.ApiError;
import com.calberio.network.api.ApiException;
import com.calberio.user.api.UserApiImpl;
import com.calberio.utils.ThreadManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.Random;

public class TaskRemote extends Task {
    /**
     * Random id from genTaskId, used as the transfer identifier for getInputStream, playFile and
     * FileTransferTask.
     */
    private int taskId = 0;
    /**
     * Volatile so that a pause() call from another thread is seen by the copy loops in run.
     */
    private volatile boolean isPaused = false;
    /**
     * Set by remove() and read only by the asynchronous runnable in startTask, just before it
     * would call run.
     */
    boolean removed = false;
    private RemoteFileItem remoteFileItem;
    private LocalFileItem localFileItem;
    /**
     * Built lazily by getFileTransferTask; once set, getStatus and the upload path of
     * getTransferSize read from it.
     */
    private FileTransferTask ftTask;
    /**
     * Polled at the end of run; set after either copy branch or by the failure callbacks
     * registered in getFileTransferTask.
     */
    private boolean isFinish;

    /**
     * Compares canonical paths, so ".." segments and links are resolved first. The appended
     * separator stops "/data/a" from matching "/data/ab/x", while "/data/a/x" passes.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        String target = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.startsWith(prefix);
    }

    /**
     * Yields 0 to 9999 inclusive, using a fresh Random on each call.
     */
    private static int genTaskId() {
        Random rand = new Random();
        int taskId = rand.nextInt(10000);
        return taskId;
    }

    public TaskRemote(TaskType type, final RemoteFileItem rfi, final LocalFileItem lfi) {
        this.type = type;
        this.remoteFileItem = rfi;
        this.localFileItem = lfi;
        this.state = TaskState.TASK_STATE_WAITING;
        taskId = genTaskId();
    }

    @Override
    public TaskType getType() {
        return type;
    }

    @Override
    public TaskState getStatus() {
        // Without a transfer task, the state last written by run or pause is returned. With one,
        // codes 0, 1 and 2 map to waiting, 4 to running, 32 to finish and 128 to error; any other
        // code keeps the previous state.
        if (ftTask != null) {
            int status = ftTask.getStatus();
            switch (status) {
                case 0:
                case 1:
                case 2:
                    state = TaskState.TASK_STATE_WAITING;
                    break;
                case 4:
                    state = TaskState.TASK_STATE_RUNNING;
                    break;
                case 32:
                    state = TaskState.TASK_STATE_FINISH;
                    break;
                case 128:
                    state = TaskState.TASK_STATE_ERROR;
                default:
                    break;
            }
        }
        return state;
    }

    @Override
    public int getProgress() {
        // Uses long arithmetic before narrowing, e.g. 50 of 200 bytes gives 5000 / 200 = 25. An
        // unknown or zero total reports 0.
        if (getTotalSize() > 0) {
            return (int) (getTransferSize() * 100 / getTotalSize());
        }
        return 0;
    }

    @Override
    public boolean pause() {
        // Only sets flags; a running copy loop stops after its next read, and the return value is
        // always true.
        state = TaskState.TASK_STATE_PAUSE;
        isPaused = true;
        return isPaused;
    }

    private void getUploadTotalSize() {
        totalSize = localFileItem.getSize();
    }

    private void getDownloadTotalSize() {
        totalSize = remoteFileItem.getSize();
    }

    @Override
    public long getTotalSize() {
        // A positive size is cached. A zero size is looked up again from the source item on every
        // call.
        if (totalSize > 0) return totalSize;
        if (isDownloadTask()) {
            getDownloadTotalSize();
        } else {
            getUploadTotalSize();
        }
        return totalSize;
    }

    @Override
    public long getTransferSize() {
        // Only uploads with a transfer task refresh from ftTask; otherwise the value is whatever
        // run last stored.
        if (ftTask != null && isUploadTask()) {
            transferSize = ftTask.getFileTransferSize();
        }
        return transferSize;
    }

    @Override
    public String getTransferName() {
        // Any type other than the two remote transfer types gets a fixed placeholder name.
        if (TaskType.TASK_TYPE_REMOTE_UPLOAD == getType()) {
            return localFileItem.getName();
        } else if (TaskType.TASK_TYPE_REMOTE_DOWNLOAD == getType()) {
            return remoteFileItem.getName();
        }
        return "未知文件";
    }

    @Override
    public FileItem getSrcFileItem() {
        // A download copies remote to local; any other type is treated as local to remote.
        if (isDownloadTask()) {
            return remoteFileItem;
        }
        return localFileItem;
    }

    @Override
    public FileItem getDestFileItem() {
        if (isUploadTask()) {
            return remoteFileItem;
        }
        return localFileItem;
    }

    @Override
    public boolean delete() {
        // Unless the task has finished, the partial copy, the source's name inside the
        // destination folder, is deleted. The outcome is ignored and true is always returned.
        if (getTaskState() != TaskState.TASK_STATE_FINISH) {
            getDestFileItem().getChildItem(getSrcFileItem().getName()).detele(new ActionCallBack() {
                @Override
                public void onProcessing(Object obj) {
                }

                @Override
                public void onFinished(Object obj) {
                }

                @Override
                public void onException(Exception e) {
                }
            });
        }
        return true;
    }

    public FileTransferTask getFileTransferTask() {
        if (ftTask != null) return ftTask;
        // Accepts only the download pairing (local folder, remote file); any other pairing marks
        // the task as an error and returns null without building anything.
        if (localFileItem.isDir() && !remoteFileItem.isDir()) {
            remoteFileItem.getNas().playFile(remoteFileItem.getPath(), taskId, new DeviceRequestCallback() {

                @Override
                public void success(DeviceResponse response) {
                    /* do nothing*/
                }

                // A failed playFile request marks the task as an error and sets isFinish, which
                // releases the wait at the end of run.
                @Override
                public void exception(ApiException exception) {
                    state = TaskState.TASK_STATE_ERROR;
                    isFinish = true;
                }

                @Override
                public void error(ApiError error) {
                    state = TaskState.TASK_STATE_ERROR;
                    isFinish = true;
                }
            });
            ftTask = new FileTransferTask(UserApiImpl.getInstance().getUserInfo().getUserId(), remoteFileItem.getNas().getSysId(), UserApiImpl.getInstance().getUserInfo().getToken(), taskId, 4, remoteFileItem.getPath(), localFileItem.getPath());
            return ftTask;
        } else {
            state = TaskState.TASK_STATE_ERROR;
        }
        return null;
    }

    @Override
    public void run() {
        Log.i("remote", "taskId -->" + taskId);
        UserApiImpl.getInstance().getUserInfo().getUserId();
        remoteFileItem.getNas().getSysId();
        remoteFileItem.getPath();

        BufferedInputStream in = null;
        OutputStream os = null;
        // Clearing the flags lets a paused or finished task be run again, and the resume logic
        // below continues from what was already written.
        isPaused = false;
        isFinish = false;
        state = TaskState.TASK_STATE_RUNNING;
        if (isDownloadTask()) {
            // A download needs a local folder as the destination and a single remote file.
            if (!localFileItem.isDir() || remoteFileItem.isDir()) {
                state = TaskState.TASK_STATE_ERROR;
                return;
            }
            InputStream ins = null;
            try {
                ins = remoteFileItem.getInputStream(taskId);
                // The target path is built from the remote name. isInsideDir rejects names such as
                // "../x" that would resolve outside the chosen folder.
                File file = new File(localFileItem.getPath() + "/" + remoteFileItem.getName());
                if (!isInsideDir(new File(localFileItem.getPath()), file)) {
                    throw new IOException("Invalid file name: " + remoteFileItem.getName());
                }
                if (file.exists() && file.isFile()) {// 文件已存在，则从已有长度处续传
                    Log.i("remote", "skip length -> " + file.length());
                    long remaining = file.length();
                    // skip may return 0 before the end of the stream, so one byte is read to make
                    // progress or to detect a short remote file. For example, with 1000 local
                    // bytes, skips of 600 and then 0 followed by a one-byte read leave 399 still
                    // to skip.
                    while (remaining > 0) {
                        long skipped = ins.skip(remaining);
                        if (skipped <= 0) {
                            if (ins.read() == -1) {
                                throw new IOException("Remote stream shorter than local file");
                            }
                            skipped = 1;
                        }
                        remaining -= skipped;
                    }
                    // Opened in append mode so new bytes follow the existing partial content, and
                    // progress starts at the existing length.
                    os = new BufferedOutputStream(new FileOutputStream(file, true));
                    setTransferSize(file.length());
                    notifyObservers(taskInfo);
                } else {
                    os = new FileOutputStream(file);
                }
                // Chunks of about 640 KB; each written chunk adds to the transfer size and
                // notifies observers.
                byte[] bs = new byte[655350];
                int len;
                // The read happens before the pause check, so the loop ends at end of stream or at
                // the first read after a pause.
                while ((len = ins.read(bs)) != -1 && !isPaused) {
                    os.write(bs, 0, len);
                    setTransferSize(len + getTransferSize());
                    notifyObservers(taskInfo);
                    Log.i("wu", "len  " + len + "    getTransferSize  " + getTransferSize());
                }
                os.close();
                ins.close();
                // The final state depends on whether the loop ended because of a pause or at end
                // of stream.
                if (isPaused) {
                    state = TaskState.TASK_STATE_PAUSE;
                } else {
                    state = TaskState.TASK_STATE_FINISH;
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                state = TaskState.TASK_STATE_ERROR;
            } catch (IOException e) {
                e.printStackTrace();
                state = TaskState.TASK_STATE_ERROR;
            } finally {
                try {
                    if (ins != null)
                        ins.close();
                    if (os != null)
                        os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            isFinish = true;
        } else if (isUploadTask()) {
            // An upload needs a single local file and an existing remote directory item as the
            // destination.
            if (localFileItem.isDir() || !remoteFileItem.isDir()) {
                state = TaskState.TASK_STATE_ERROR;
                return;
            }
            if (localFileItem.getFile() == null || remoteFileItem == null) {
                state = TaskState.TASK_STATE_ERROR;
                return;
            } else if (!localFileItem.exist()) {
                state = TaskState.TASK_STATE_ERROR;
                return;
            }
            if (localFileItem.isFile()) {//上传文件
                if (!remoteFileItem.exist()) {
                    // Creates the remote directory, and any missing parents, before opening the
                    // output stream.
                    remoteFileItem.mkDirs();
                }
                try {
                    in = new BufferedInputStream(new FileInputStream(localFileItem.getFile()));
                    String md5;
                    // Files over 100 MiB (104857600 bytes) are not hashed, and a single space is
                    // sent in place of the MD5.
                    if (localFileItem.getSize() > 100 * 1024 * 1024)
                        md5 = " ";
                    else
                        md5 = MD5FileUtil.getFileMD5String(localFileItem.getFile());
                    os = (FTOutputStream) remoteFileItem.getOutputStream(md5, localFileItem.getName(), localFileItem.getSize());
                    // The remote stream reports how many bytes it already holds, and the local
                    // input is advanced by that amount so the upload resumes there.
                    long offset = ((FTOutputStream) os).getOps();
                    in.skip(offset);
                    // Progress starts from the skipped offset.
                    setTransferSize(offset);
                    notifyObservers(taskInfo);
                    // Upload chunks are 100 KiB.
                    byte[] bs = new byte[100 * 1024];
                    int len;
                    while ((len = in.read(bs)) != -1 && !isPaused) {
                        os.write(bs, 0, len);
                        setTransferSize(len + getTransferSize());
                        notifyObservers(taskInfo);
                    }
                    if (!isPaused) {
                        state = TaskState.TASK_STATE_FINISH;
                    } else {
                        state = TaskState.TASK_STATE_PAUSE;
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    state = TaskState.TASK_STATE_ERROR;
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    Log.i("remote", "copy 1e ->" + e.getMessage());
                    state = TaskState.TASK_STATE_ERROR;
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                    Log.i("remote", "copy 2e ->" + e.getMessage());
                    state = TaskState.TASK_STATE_ERROR;
                } catch (IOException e) {
                    e.printStackTrace();
                    state = TaskState.TASK_STATE_ERROR;
                } finally {
                    try {
                        if (in != null)
                            in.close();
                        if (os != null)
                            os.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                isFinish = true;
            }
        }
        // One last notification carries the terminal state to observers.
        notifyObservers(taskInfo);
        // Blocks the calling thread until isFinish is set, polling every 100 ms; an interrupt is
        // only logged and the wait goes on.
        while (!isFinish) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean startTask(boolean sync) {
        // With sync set, the transfer runs on the caller's thread. Otherwise it is queued on
        // ThreadManager and skipped if remove() was called before it starts. Both cases return
        // false.
        if (sync) {
            run();
        } else {
            ThreadManager.singleExec(new Runnable() {
                @Override
                public void run() {
                    if (!removed) {
                        TaskRemote.this.run();
                    }
                }
            });
        }
        return false;
    }

    @Override
    public void remove() {
        // Only flags the task; a transfer already running is not stopped by this.
        removed = true;
    }
}
