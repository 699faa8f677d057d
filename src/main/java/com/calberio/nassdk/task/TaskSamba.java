/*
 * Runs one SMB transfer: a download from a share to local storage or an upload the other way,
 * reporting byte progress to observers through taskInfo. The constructor maps the task type to
 * source and destination. run() resets progress, calls the copy overload for that direction, and
 * turns its result into ERROR, PAUSE or FINISH. Both copy overloads recurse through directories,
 * resume a file by skipping bytes already at the destination and appending, and stop at the next
 * chunk once pause() sets isPaused. The total size is fetched lazily through size callbacks, and
 * startTask runs the work inline or on ThreadManager unless remove() came first.
 */
package com.calberio.nassdk.task;

import android.util.Log;

import com.calberio.nassdk.SingletonSetting;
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

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;
import jcifs.smb.SmbFileOutputStream;

/**
 * Samba 传输任务：负责在 SMB 与本地之间上传或下载文件，需要指定 SMB 文件对象和本地文件对象
 */
public class TaskSamba extends Task {
    /**
     * The share-side item: the download source or the upload destination folder, whose SmbFile is
     * handed to copy.
     */
    private SMBFileItem smbFileItem;
    private LocalFileItem localFileItem;

    /**
     * Volatile so that a pause() called on another thread is seen by the copy loop running in
     * run(); it is cleared at the start of each run.
     */
    private volatile boolean isPaused = false;
    private SingletonSetting setting;
    /**
     * Set by remove() and checked only when the queued runnable starts, so it stops a task that
     * has not begun but not one already running.
     */
    boolean removed = false;

    /**
     * 根据任务类型确定源文件和目标文件
     */
    public TaskSamba(TaskType type, SMBFileItem smbFileItem, LocalFileItem localFileItem) {
        this.type = type;
        this.smbFileItem = smbFileItem;
        this.localFileItem = localFileItem;
        state = TaskState.TASK_STATE_WAITING;
        setting = SingletonSetting.getInstance();
        // Other task types leave the source and destination in taskInfo unset.
        if (type == TaskType.TASK_TYPE_SMB_DOWNLOAD) {
            super.taskInfo.setSrcFileItem(smbFileItem);
            super.taskInfo.setDestFileItem(localFileItem);
        } else if (type == TaskType.TASK_TYPE_SMB_UPLOAD) {
            super.taskInfo.setSrcFileItem(localFileItem);
            super.taskInfo.setDestFileItem(smbFileItem);
        }
    }

    /**
     * Downloads srcfile into destFolder, recursing into directories. Returns 0 on success or on
     * pause, and -1 for a missing or unreadable source, a failed child or any caught exception.
     */
    private int copy(SmbFile srcfile, File destFolder) {
        if (srcfile == null || destFolder == null) {
            return -1;
        }
        try {
            if (!srcfile.exists()) {
                return -1;
            }
            if (!srcfile.canRead()) {
                return -1;
            }
        } catch (SmbException e) {
            e.printStackTrace();
            return -1;
        }
        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        try {
            if (!destFolder.exists()) {
                destFolder.mkdirs();
            }
            // A path that is neither a file nor a directory falls through and still returns 0.
            if (srcfile.isFile()) {
                in = new BufferedInputStream(new SmbFileInputStream(srcfile));
                //目标文件已存在时，跳过已传输的部分，接着传输后面的内容
                File destFile = new File(destFolder.getAbsoluteFile() + "/" + srcfile.getName());
                if (destFile.exists() && destFile.isFile()) {
                    // Resume: a 4 MB partial local file makes the stream skip the first 4 MB of
                    // the remote file while the output appends, so only the rest is transferred.
                    in.skip(destFile.length());
                    out = new BufferedOutputStream(new FileOutputStream(destFile, true));
                    // Progress adds the bytes already present, so resumed bytes are
                    // counted.
                    setTransferSize(getTransferSize() + destFile.length());
                    notifyObservers(taskInfo);//通知观察者进度更新
                } else {
                    out = new BufferedOutputStream(new FileOutputStream(destFile));
                }
                byte[] buf = new byte[100 * 1024];
                int len;
                while ((len = in.read(buf)) != -1) {
                    // Pause is checked after each read of up to 100 KB, so the chunk just read is
                    // dropped unwritten; the next run's resume skip reads it again.
                    if (isPaused) {
                        break;
                    }
                    out.write(buf, 0, len);
                    setTransferSize(len + getTransferSize());
                    notifyObservers(taskInfo);//通知观察者进度更新
                }
                out.close();
                in.close();
            } else if (srcfile.isDirectory()) {
                SmbFile[] files = srcfile.listFiles();
                // Without all three credentials no children are copied, yet the directory still
                // counts as a success.
                if (null != setting.getIp() && null != setting.getUserName() && null != setting.getPassWord()) {
                    NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(setting.getIp(), setting.getUserName(),
                            setting.getPassWord());
                    for (int i = 0; i < files.length; i++) {
                        String path = files[i].getPath();
                        if (files[i].isDirectory()) {
                            // jcifs treats an SMB URL as a directory only when it ends in a slash,
                            // so child directories get one before being rebuilt with auth.
                            if (!files[i].getPath().endsWith("/")) {
                                path = path + "/";
                            }
                        }
                        SmbFile f = new SmbFile(path, auth);
                        // A failed child fails the parent directory.
                        if (copy(f, new File(destFolder.getAbsoluteFile() + "/" + srcfile.getName() + "/")) != 0) {
                            return -1;
                        }
                    }
                }
            }

            return 0;
        } catch (SmbException e) {
            e.printStackTrace();
            Log.i("smb", "copy 1e ->" + e.getMessage());
        } catch (MalformedURLException e) {
            Log.i("smb", "copy 2e ->" + e.getMessage());
            e.printStackTrace();
        } catch (UnknownHostException e) {
            Log.i("smb", "copy 3e ->" + e.getMessage());
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // A close failure here returns -1 even after the try returned 0, because a return in
            // finally replaces the earlier one.
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                return -1;
            }
        }
        // Reached only after one of the caught exceptions.
        return -1;
    }

    /**
     * Uploads srcfile into the share folder destFoler, mirroring the download overload: resume by
     * skip and append, pause per chunk, recursion through directories, and 0 on success or pause,
     * -1 otherwise.
     */
    private int copy(File srcfile, SmbFile destFoler) {
        if (srcfile == null || destFoler == null) {
            return -1;
        }
        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        try {
            if (!srcfile.exists()) {
                return -1;
            }
            if (!srcfile.canRead()) {
                return -1;
            }

            if (srcfile.isFile()) {
                try {
                    // The destination folder is created on the share first; a failure here is only
                    // printed, and the upload still tries to open the file.
                    if (!destFoler.exists()) {
                        destFoler.mkdirs();
                    }
                } catch (SmbException e) {
                    e.printStackTrace();
                }
                // Without credentials a file upload transfers nothing and returns -1.
                if (null != setting.getIp() && null != setting.getUserName() && null != setting.getPassWord()) {
                    NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(setting.getIp(), setting.getUserName(),
                            setting.getPassWord());
                    in = new BufferedInputStream(new FileInputStream(srcfile));
                    //说明文件已经部分上传了，那么我们接着上传后面的内容
                    SmbFile destFile = new SmbFile(destFoler.getPath() + "/" + srcfile.getName(), auth);
                    if (destFile.exists() && destFile.isFile()) {
                        in.skip(destFile.length());
                        out = new BufferedOutputStream(new SmbFileOutputStream(destFile, true));
                        // Bytes already on the share are added to progress, but observers are not
                        // notified until the first chunk is written.
                        setTransferSize(getTransferSize() + destFile.length());
                    } else {
                        out = new BufferedOutputStream(new SmbFileOutputStream(destFile));
                    }
                    byte[] buf = new byte[100 * 1024];
                    int len;
                    while ((len = in.read(buf)) != -1) {
                        if (isPaused) {
                            break;
                        }
                        out.write(buf, 0, len);
                        setTransferSize(len + getTransferSize());
                        notifyObservers(taskInfo);//通知观察者进度更新
                    }
                    out.flush();
                    in.close();
                    out.close();
                } else {
                    return -1;
                }
            } else if (srcfile.isDirectory()) {
                File[] files = srcfile.listFiles();
                // Children are uploaded into a share folder named after this directory; without
                // credentials nothing is copied, yet 0 is returned.
                if (null != setting.getIp() && null != setting.getUserName() && null != setting.getPassWord()) {
                    NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(setting.getIp(), setting.getUserName(),
                            setting.getPassWord());
                    for (int i = 0; i < files.length; i++) {
                        String path = files[i].getPath();
                        if (files[i].isDirectory()) {
                            if (!files[i].getPath().endsWith("/")) {
                                path = path + "/";
                            }
                        }
                        File f = new File(path);
                        try {
                            // A malformed child URL aborts the remaining children with -1.
                            if (copy(f, new SmbFile(destFoler.getPath() + "/" + srcfile.getName() + "/", auth)) != 0) {
                                return -1;
                            }
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                            return -1;
                        }
                    }
                }
            }
            return 0;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (SmbException e) {
            e.printStackTrace();
            Log.i("smb", "copy e ->" + e.getMessage());
        } catch (MalformedURLException e) {
            e.printStackTrace();
            Log.i("smb", "copy 1e ->" + e.getMessage());
        } catch (UnknownHostException e) {
            e.printStackTrace();
            Log.i("smb", "copy 2e ->" + e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // As in the download overload, a close failure replaces any earlier return with -1.
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }

            } catch (IOException e) {
                e.printStackTrace();
                return -1;
            }
        }
        return -1;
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
    public int getProgress() {
        if (totalSize > 0) {
            // Long arithmetic before the cast: transferSize 30000 and totalSize 120000 give
            // 3000000 / 120000 = 25.
            return (int) (transferSize * 100 / totalSize);
        }
        // Until a total is known, this requests one and reports 0, so callers that poll progress
        // trigger the lookup.
        getTotalSize();
        return 0;
    }

    @Override
    public boolean pause() {
        // Only flags the request; run() ends the copy at the next chunk and sets PAUSE itself.
        // Always returns false.
        state = TaskState.TASK_STATE_PAUSE;
        isPaused = true;
        return false;
    }

    private void getUploadTotalSize() {
        localFileItem.getSize(new ActionCallBack() {

            @Override
            public void onProcessing(Object userData) {
            }

            @Override
            public void onFinished(Object userData) {
                // The callback result is cast to Long, and setTotalSize stores it for getProgress
                // and getTotalSize.
                long size = (Long) userData;
                setTotalSize(size);
            }

            @Override
            public void onException(Exception e) {

            }
        });

    }

    private void getDownloadTotalSize() {
        smbFileItem.getSize(new ActionCallBack() {

            @Override
            public void onProcessing(Object userData) {
            }

            @Override
            public void onFinished(Object userData) {
                long size = (Long) userData;
                setTotalSize(size);
            }

            @Override
            public void onException(Exception e) {

            }
        });

    }

    @Override
    public long getTotalSize() {
        // A positive total is cached; zero or less means it is not yet known.
        if (totalSize > 0) {
            return totalSize;
        }
        if (isDownloadTask()) {
            getDownloadTotalSize();
        } else {
            getUploadTotalSize();
        }
        // Returns the value as it stands after the request, which stays 0 unless the callback has
        // already set it.
        return totalSize;
    }

    @Override
    public long getTransferSize() {
        return transferSize;
    }

    @Override
    public String getTransferName() {
        if (TaskType.TASK_TYPE_SMB_UPLOAD == getType()) {
            return localFileItem.getName();
        } else if (TaskType.TASK_TYPE_SMB_DOWNLOAD == getType()) {
            return smbFileItem.getName();
        }
        // Reached for any type other than SMB upload or download.
        return "未知文件";
    }

    @Override
    public FileItem getSrcFileItem() {
        // When isDownloadTask() is false, the local item is treated as the source.
        if (isDownloadTask()) {
            return smbFileItem;
        } else {
            return localFileItem;
        }
    }

    @Override
    public FileItem getDestFileItem() {
        if (isUploadTask()) {
            return smbFileItem;
        } else {
            return localFileItem;
        }
    }

    @Override
    public boolean delete() {
        // An unfinished transfer has its partial copy, the source's name inside the destination
        // folder, removed. Always returns true, whatever the delete outcome.
        if (getTaskState() != TaskState.TASK_STATE_FINISH) {
            FileItem fileItem = getDestFileItem().getChildItem(getSrcFileItem().getName());
            fileItem.detele(new ActionCallBack() {

                @Override
                public void onProcessing(Object userData) {
                }

                @Override
                public void onFinished(Object userData) {

                }

                @Override
                public void onException(Exception e) {

                }
            });
        }
        return true;
    }

    @Override
    public void run() {
        isPaused = false;
        // Each run starts progress at zero; copy adds back the bytes already at the destination,
        // so a resumed task reports its real offset.
        setTransferSize(0);
        state = TaskState.TASK_STATE_RUNNING;
        if (isDownloadTask()) {
            // Error takes precedence: a paused copy also returns 0, so isPaused then decides
            // between PAUSE and FINISH.
            if (copy(smbFileItem.getSmbFile(), localFileItem.getFile()) != 0) {
                state = TaskState.TASK_STATE_ERROR;
            } else if (isPaused) {
                state = TaskState.TASK_STATE_PAUSE;
            } else {
                state = TaskState.TASK_STATE_FINISH;
            }
        } else if (isUploadTask()) {
            if (copy(localFileItem.getFile(), smbFileItem.getSmbFile()) != 0) {
                state = TaskState.TASK_STATE_ERROR;
            } else if (isPaused) {
                state = TaskState.TASK_STATE_PAUSE;
            } else {
                state = TaskState.TASK_STATE_FINISH;
            }
        }
        // One final notification carries the end state; other task types are left RUNNING.
        notifyObservers(taskInfo);
    }

    @Override
    public boolean startTask(boolean sync) {
        // When sync is true the caller is blocked for the whole transfer; otherwise the task is
        // queued through ThreadManager.singleExec. Always returns false.
        if (sync == true) {
            run();
        } else {

            ThreadManager.singleExec(new Runnable() {
                @Override
                public void run() {
                    if (!removed) {
                        TaskSamba.this.run();
                    }
                }
            });
        }
        return false;
    }

    @Override
    public void remove() {
        this.removed = true;
    }

}
