/*
 * Runs photo album backup as an Android service that uploads local files not yet present in the
 * matching device folder. Selected albums are held as PhotoBackUpFileItemBean objects, and their
 * local paths are saved to a list file and reloaded on start. A background thread recounts local,
 * cloud and pending files and reports them through the callback. When auto backup is on and files
 * are pending, it runs the backup, then waits up to 30 seconds or until notified. Manual backups
 * run the same runnable on a ThreadManager thread, and both paths lock on the service, so only one
 * backup body runs at a time.
 */
package com.calberio.nassdk.service.backup;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.calberio.HlinkCallBack;
import com.calberio.nassdk.file.FileItem;
import com.calberio.nassdk.file.HLBackup;
import com.calberio.nassdk.file.LocalFileItem;
import com.calberio.nassdk.service.transfer.TransferService;
import com.calberio.nassdk.service.transfer.TransferServiceImpl;
import com.calberio.nassdk.task.Task;
import com.calberio.nassdk.task.TaskState;
import com.calberio.nassdk.utils.InputUtil;
import com.calberio.nassdk.utils.OutputUtil;
import com.calberio.nassdk.utils.PrefUtils;
import com.calberio.utils.ThreadManager;

import java.util.ArrayList;
import java.util.List;

public class HLSMBPhotoBackUpService  extends Service implements HLBackUpService {
    /**
     * Iteration in this class copies this list while synchronized on it, and
     * setPhotoBackUpFileItemBean replaces its contents under the same lock.
     */
    private List<PhotoBackUpFileItemBean> photoBackupMpList = new ArrayList();
    /**
     * One progress object reused for every callback report, so each report mutates the instance
     * handed out earlier.
     */
    private BackUpProgressBean bpb = new BackUpProgressBean();
    private HLBackup.BackUpStatus state = HLBackup.BackUpStatus.idle;
    private TransferService transferService;
    private boolean isAutoBackUp;
    HlinkCallBack backupCallBack;
    private boolean deleteAfterBacked = false;
    private String backupBasePath = "";
    /**
     * Checked before each file by the backup loop; set by stopBackUp, onDestroy and disabling auto
     * backup, cleared by backUp.
     */
    private boolean isStop = false;
    private Thread backupThread;
    /**
     * Volatile because onDestroy writes it on the main thread while the loop thread reads it.
     */
    private volatile boolean destroyed = false;
    private List<FileItem> localBackupFileItems;
    /**
     * These counts are snapshots written by syncBackupInfomation and read by the getters without
     * locking.
     */
    private int totalCount = 0;
    private int cloudCount = 0;
    private int increaseCount = 0;

    @Override
    public void onCreate() {
        super.onCreate();


    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Without a stored base path no device folders can be built, so the service does nothing
        // and asks not to be restarted.
        backupBasePath = PrefUtils.getString(this, "baseBackUpPath", null);
        if (backupBasePath == null) {
            return START_NOT_STICKY;
        }
        transferService = TransferServiceImpl.getInstance();
        // Restores the selection saved by setPhotoBackUpFileItemBean; a missing or empty list
        // leaves the current selection as it is.
        List<String> readCheckList = new InputUtil<String>().readListFromLocal(this, BACKUP_PHOTO_SAVE_PATH);
        if (readCheckList != null && readCheckList.size() != 0) {
            List<PhotoBackUpFileItemBean> savedListPath = getSavedListPath(readCheckList, backupBasePath);
            setPhotoBackUpFileItemBean(savedListPath);
        }

        autoBackUpThreadStart();

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {

        return new HLSMBBinder();
    }

    @Override
    public void onDestroy() {
        // The interrupt makes a pending wait throw, and the loop then sees destroyed and exits;
        // isStop ends a running backup after its current file.
        destroyed = true;
        isStop = true;
        if (backupThread != null) {
            backupThread.interrupt();
        }
        super.onDestroy();
    }


    public class HLSMBBinder extends Binder {
        public HLSMBPhotoBackUpService getService() {
            return HLSMBPhotoBackUpService.this;
        }
    }

    public HlinkCallBack getHcb() {
        return backupCallBack;
    }

    public void setHcb(HlinkCallBack hcb) {
        this.backupCallBack = hcb;
    }

    /**
     * Builds the backup body used by backUp and the auto loop: under the service lock it takes the
     * counts from the last syncBackupInfomation, uploads each pending file of each album in order,
     * reports before and after each upload, and ends in Finished or Interrupted.
     */
    private Runnable getBbackupRunnable() {
        Runnable r = new Runnable() {
            public void run() {
                if (getBackUpState() == HLBackup.BackUpStatus.Running) {
                    return;
                }
                synchronized (HLSMBPhotoBackUpService.this) {
                    int increaseCount = getIncreaseCount();
                    int totalCount = getLocalTotalCount();
                    int cloudCount = getCloudCount();

                    // Nothing pending: back to idle, which also keeps the progress division from
                    // dividing by zero.
                    if (increaseCount == 0) {
                        setBackUpState(HLBackup.BackUpStatus.idle);
                        return;
                    }

                    // iCount counts down pending files and cCount counts up cloud files as uploads
                    // complete, while increaseCount stays fixed as the denominator.
                    int iCount = increaseCount;
                    int cCount = cloudCount;
                    setBackUpState(HLBackup.BackUpStatus.Running);
                    bpb.setNewsCount(iCount);
                    bpb.setCloudCount(cCount);
                    bpb.setLocalCount(totalCount);
                    bpb.setCurrentFileItem(null);
                    bpb.setStatus(getBackUpState());
                    bpb.setAutoBckUp(getAutoBackUpToggle());
                    // Always 0 here, since iCount still equals increaseCount.
                    int progress = ((increaseCount - iCount) * 100) / increaseCount;
                    bpb.setProgress(progress);
                    if (backupCallBack != null) {
                        backupCallBack.success(bpb);
                    }

                    List<PhotoBackUpFileItemBean> albums;
                    synchronized (photoBackupMpList) {
                        // Iterates a copy so the selection can be replaced during uploads.
                        albums = new ArrayList<>(photoBackupMpList);
                    }
                    for (int i = 0; i < albums.size(); i++) {
                        PhotoBackUpFileItemBean photoBackUpFileItemBean = albums.get(i);

                        List<FileItem> incresedFileItems = photoBackUpFileItemBean.getLocalIncreasedFileItems();
                        // Checked before each file, so a stop lets the current upload finish and
                        // skips the rest; later albums are then only refreshed.
                        for (int j = 0; j < incresedFileItems.size() && !isStop; j++) {

                            FileItem fileItem = incresedFileItems.get(j);
                            // The task is run only after the report below, so the callback first
                            // sees the file about to be uploaded.
                            Task task = transferService.uploadFile(fileItem, photoBackUpFileItemBean.getDeviceFileItem(), false, false);
                            bpb.setNewsCount(iCount);
                            bpb.setCloudCount(cCount);
                            bpb.setLocalCount(totalCount);
                            bpb.setCurrentFileItem(fileItem);
                            bpb.setStatus(getBackUpState());
                            bpb.setAutoBckUp(getAutoBackUpToggle());
                            // Counts files done before this one: with 4 pending and iCount at 2,
                            // (4 - 2) * 100 / 4 = 50.
                            progress = ((increaseCount - iCount) * 100) / increaseCount;
                            bpb.setProgress(progress);
                            if (backupCallBack != null) {
                                backupCallBack.success(bpb);
                            }
                            // Runs the upload on this thread; the counters below change whatever
                            // the task status, and only deletion depends on it.
                            task.run();
                            iCount--;
                            cCount++;
                            bpb.setNewsCount(iCount);
                            bpb.setCloudCount(cCount);
                            if (backupCallBack != null) {
                                backupCallBack.success(bpb);
                            }
                            // The local file is deleted only after its upload task has finished,
                            // and only when the delete toggle is on.
                            if (getDeleteToggleState() && task.getStatus() == TaskState.TASK_STATE_FINISH) {
                                fileItem.detele();
                            }
                        }
                        // Clears the album's cached pending list so the next count recomputes it
                        // from both folders.
                        photoBackUpFileItemBean.refresh();
                    }

                    if (isStop) {
                        setBackUpState(HLBackup.BackUpStatus.Interrupted);
                    } else {
                        setBackUpState(HLBackup.BackUpStatus.Finished);
                    }
                    bpb.setStatus(getBackUpState());
                    if (backupCallBack != null) {
                        backupCallBack.success(bpb);
                    }
                }
            }
        };
        return r;

    }

    /**
     * Stores the callback, clears any earlier stop and runs the backup body on a ThreadManager
     * thread, returning without waiting.
     */
    public void backUp(final HlinkCallBack hhcb) {
        setHcb(hhcb);
        isStop = false;
        ThreadManager.exec(getBbackupRunnable());
    }

    @Override
    public void stopBackUp() {
        isStop = true;
        // The state changes at once, though a running upload still completes; the backup body sets
        // Interrupted again when it exits.
        setBackUpState(HLBackup.BackUpStatus.Interrupted);
    }

    public void setBackUpState(HLBackup.BackUpStatus state) {
        this.state = state;
    }

    public HLBackup.BackUpStatus getBackUpState() {
        return this.state;
    }

    public List<PhotoBackUpFileItemBean> getPhotoBackUpFileItemBean() {
        return photoBackupMpList;
    }

    /**
     * Rebuilds localBackupFileItems from each bean's local folder and saves those folder paths so
     * onStartCommand can restore them.
     */
    public void setPhotoBackUpFileItemBean(List<PhotoBackUpFileItemBean> pb) {
        synchronized (photoBackupMpList) {
            photoBackupMpList.clear();
            photoBackupMpList.addAll(pb);
        }

        if (localBackupFileItems == null) {
            localBackupFileItems = new ArrayList<>();
        }
        localBackupFileItems.clear();
        for (int i = 0; i < pb.size(); i++) {
            localBackupFileItems.add(pb.get(i).getLocalFileItem());
        }
        List<String> localAlbumPath = getLocalAlbumPath(pb);
        OutputUtil<String> out = new OutputUtil<String>();
        out.writeListToLocal(this, BACKUP_PHOTO_SAVE_PATH, localAlbumPath);
    }


    /**
     * Rebuilds beans from saved folder paths in the same order, each mapped to a device folder
     * under baseBackUpPath.
     */
    public static List<PhotoBackUpFileItemBean> getSavedListPath(List<String> listPath, String baseBackUpPath) {
        List<PhotoBackUpFileItemBean> listPhotoBackUpList = new ArrayList<>();
        for (int i = 0; i < listPath.size(); i++) {
            String path = listPath.get(i);
            android.util.Log.i("backup", "path -> " + path);

            PhotoBackUpFileItemBean pbBackUp = new PhotoBackUpFileItemBean(new LocalFileItem(path), baseBackUpPath);
            listPhotoBackUpList.add(pbBackUp);
        }
        return listPhotoBackUpList;
    }

    /**
     * Inverse of getSavedListPath: one local folder path per bean, in list order.
     */
    public static List<String> getLocalAlbumPath(List<PhotoBackUpFileItemBean> list) {
        List<String> pathList = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            PhotoBackUpFileItemBean pb = list.get(i);
            FileItem localFileItem = pb.getLocalFileItem();
            String path = localFileItem.getPath();
            pathList.add(path);
        }
        return pathList;
    }

    /**
     * Starts the loop thread unless one is alive; each pass recounts, reports, runs a backup
     * inline when auto backup is on and files are pending, then waits.
     */
    public void autoBackUpThreadStart() {

        if (backupThread != null && backupThread.isAlive()) {
            return;
        }
        backupThread = new Thread(new Runnable() {
            public void run() {

                while (!destroyed) {
                    try {
                        syncBackupInfomation();
                        bpb.setStatus(getBackUpState());
                        bpb.setAutoBckUp(getAutoBackUpToggle());
                        bpb.setLocalCount(getLocalTotalCount());
                        bpb.setCloudCount(getCloudCount());
                        bpb.setNewsCount(getIncreaseCount());
                        if (backupCallBack != null) {
                            backupCallBack.success(bpb);
                        }
                        int increaseCount = getIncreaseCount();
                        if (increaseCount > 0 && getAutoBackUpToggle()) {

                            // Runs on the loop thread, so the next recount waits until this backup
                            // ends.
                            getBbackupRunnable().run();
                        }

                        // Re-check every 30 seconds, or earlier when notified
                        synchronized (HLSMBPhotoBackUpService.this) {
                            // wait releases the service lock, letting backups and recounts
                            // proceed; a notify from setBackupCallBack or the start-up task ends
                            // it early.
                            HLSMBPhotoBackUpService.this.wait(30000);
                        }

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // The interrupt comes from onDestroy; continuing returns to the loop
                        // check, which exits because destroyed is set.
                        continue;
                    }

                }
            }
        });

        backupThread.start();
        backupThread.setName("album backup");

        // Wakes the loop if it is already waiting, to skip the first 30-second delay; if it is not
        // yet waiting, the notify does nothing.
        ThreadManager.exec(new Runnable() {
            public void run() {
                synchronized (HLSMBPhotoBackUpService.this) {
                    HLSMBPhotoBackUpService.this.notify();
                }
            }
        });
    }

    public boolean getDeleteToggleState() {
        return deleteAfterBacked;
    }

    @Override
    public void setDeleteToggleState(boolean state) {
        this.deleteAfterBacked = state;
    }

    /**
     * Synchronized on the service, so it cannot run while a backup body holds the lock. Albums
     * with 10 and 5 local, 7 and 5 device, and 3 and 0 pending files give totals of 15, 12 and 3,
     * published only after the loop.
     */
    private synchronized void syncBackupInfomation() {
        if (photoBackupMpList == null) {
            return;
        }
        int tempLocalCount = 0;
        int tempCloudCount = 0;
        int tempIncreaseCount = 0;
        List<PhotoBackUpFileItemBean> albums;
        synchronized (photoBackupMpList) {
            albums = new ArrayList<>(photoBackupMpList);
        }
        for (int i = 0; i < albums.size(); i++) {
            PhotoBackUpFileItemBean photoBackUpFileItemBean = albums.get(i);
            tempLocalCount += photoBackUpFileItemBean.getLocalFileItems().size();
            tempCloudCount += photoBackUpFileItemBean.getDeviceFileItems().size();
            tempIncreaseCount += photoBackUpFileItemBean.getLocalIncreasedFileItems().size();
        }
        totalCount = tempLocalCount;
        cloudCount = tempCloudCount;
        increaseCount = tempIncreaseCount;

    }


    /**
     * Ignored until a base path is known; otherwise each folder becomes a bean under
     * backupBasePath, and setPhotoBackUpFileItemBean clears and refills the caller's list with the
     * same folders.
     */
    public void setLocalBackUpFileItems(List<FileItem> fileItems) {
        if (backupBasePath == null) {
            return;
        }
        localBackupFileItems = fileItems;
        List<PhotoBackUpFileItemBean> pbBackupList = new ArrayList<>();
        for (int i = 0; i < fileItems.size(); i++) {
            PhotoBackUpFileItemBean photoBackUpFileItemBean = new PhotoBackUpFileItemBean(fileItems.get(i), backupBasePath);
            pbBackupList.add(photoBackUpFileItemBean);
        }
        setPhotoBackUpFileItemBean(pbBackupList);

    }

    public List<FileItem> getLocalBackUpFileItems() {
        return localBackupFileItems;
    }



    public int getLocalTotalCount() {
        return totalCount;

    }

    public int getIncreaseCount() {
        return increaseCount;
    }

    public int getCloudCount() {
        return cloudCount;
    }

    @Override
    public void setBackupCallBack(HlinkCallBack hcb) {
        this.backupCallBack = hcb;
        // Wakes the auto loop so the new callback gets a count report without waiting up to 30
        // seconds.
        ThreadManager.exec(new Runnable() {
            public void run() {
                synchronized (HLSMBPhotoBackUpService.this) {
                    HLSMBPhotoBackUpService.this.notify();
                }
            }
        });
    }

    @Override
    public void setDeviceBackupBasePath(String basePath) {
        // Affects only beans built afterwards, since each bean fixes its device folder in its
        // constructor.
        backupBasePath = basePath;
    }

    @Override
    public String getDeviceBackupBasePath() {
        return backupBasePath;
    }

    @Override
    public void setAutoBackUpToggle(boolean toggle) {
        // Enabling starts a backup at once, keeping the current callback.
        // Disabling stops a running backup between files.
        if (toggle){
            isStop = false;
            backUp(backupCallBack);
        }else {
            isStop = true;
        }
        isAutoBackUp = toggle;
    }

    @Override
    public boolean getAutoBackUpToggle() {
        return isAutoBackUp;
    }

    @Override
    public boolean hasSettedBackupPaths() {
        return photoBackupMpList !=null && !photoBackupMpList.isEmpty();
    }

}
