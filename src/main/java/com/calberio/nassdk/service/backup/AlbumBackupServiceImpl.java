/*
 * Android bound service that lets clients pick local album folders, maps each to a child folder of
 * a destination folder, and uploads newly found files on worker threads. onCreate registers a
 * Wi-Fi receiver, then waits on a worker until a destination folder is set and storage permission
 * is granted; after that it scans albums, which calls load to restore the saved selection, and
 * starts the auto-backup loop. The selection and the settings are written to one serialized file
 * by save. Progress goes to observers through BackupObservable, which carries the shared
 * BackupInfo object. stop, pause and the Wi-Fi receiver set backupStop, which the upload loop
 * checks between files, and backupLock allows at most one upload run at a time.
 */
package com.calberio.nassdk.service.backup;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.calberio.nassdk.file.FileItem;
import com.calberio.nassdk.service.transfer.TransferService;
import com.calberio.nassdk.service.transfer.TransferServiceImpl;
import com.calberio.nassdk.task.Task;
import com.calberio.utils.ThreadManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

@SuppressWarnings("deprecation")
public class AlbumBackupServiceImpl extends Service implements
        AlbumBackupService {

    TransferService transferService = TransferServiceImpl.getInstance();

    /**
     * Copy-on-write, so the worker threads iterate over a snapshot while callers add or remove
     * mappings, and remove() can delete entries while it loops over this same list.
     */
    List<BackupFolderMapping> backupFileMapping = new CopyOnWriteArrayList<BackupFolderMapping>();

    /**
     * This single instance is changed in place and passed to every notification, so observers all
     * see the latest values of one shared object.
     */
    BackupInfo info = new BackupInfo();

    /**
     * autoBackup, lastTime and delAfterBackup are written by save and restored by load.
     */
    Boolean autoBackup = false;
    /**
     * Holds a "yyyy-MM-dd HH:mm:ss" string from getCurrentTime; it stays empty until a run
     * finishes or load restores it.
     */
    String lastTime = "";
    Boolean delAfterBackup = false;// 备份完成后删除源数据
    /**
     * Holds every scanned album as a mapping; load restores only the saved paths that match an
     * entry here, so it must be filled before load runs.
     */
    List<BackupFolderMapping> allAlbums = new ArrayList<BackupFolderMapping>();

    private Lock backupLock = new ReentrantLock();
    // Monitor of the auto-backup loop's wait; setAutoBackup notifies it.
    private final Object autoBackupWaker = new Object();
    // Set in onDestroy; ends the auto-backup loop.
    private volatile boolean destroyed = false;
    // Pauses a running backup on a Wi-Fi state change; registered from onCreate to onDestroy.
    private final NetworkConnectChangedReceiver networkReceiver = new NetworkConnectChangedReceiver();

    @Override
    public void load() {
        File dir = this.getExternalFilesDir("Backup");
        if (!dir.exists()) {
            return;
        }
        // Backup/album holds the single BackupConfigure object that save writes.
        File backupFile = new File(dir, "album");
        if (!backupFile.exists()) {
            return;
        }
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        boolean isSuccess = false;
        try {
            fis = new FileInputStream(backupFile);
            ois = new ObjectInputStream(fis);
            BackupConfigure configure = (BackupConfigure) ois.readObject();
            this.autoBackup = configure.autoBackup;
            this.lastTime = configure.lastTime;
            this.delAfterBackup = configure.delAfterBackup;
            // A saved path is restored only if an album in allAlbums has the same source path, so
            // paths whose folder is no longer scanned are dropped. Each addBackupMapping call also
            // runs save, so the file is rewritten while it loads, using the settings already
            // assigned above.
            for (String path : configure.backupPaths) {
                for (BackupFolderMapping mapping : allAlbums) {
                    if (mapping.getSrcFolder().getPath().equals(path)) {
                        addBackupMapping(mapping);
                    }
                }
            }
            // This is reached only after a full read, so any caught exception leaves it false and
            // the finally block deletes the file; the next load then starts with defaults.
            isSuccess = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } finally {
            try {
                if (ois != null) {
                    ois.close();
                }
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (!isSuccess) {
                backupFile.delete();
            }
        }
    }

    @Override
    public void save() {
        // Only the source paths are stored, because load rebuilds the mappings from the scanned
        // albums rather than from the file.
        BackupConfigure configure = new BackupConfigure();
        List<String> paths = new ArrayList<String>();
        for (BackupFolderMapping mapping : backupFileMapping) {
            paths.add(mapping.getSrcFolder().getPath());
        }
        File dir = this.getExternalFilesDir("Backup");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File backupFile = new File(dir, "album");
        // If the file cannot be created, the method returns without writing anything.
        if (!backupFile.exists()) {
            try {
                backupFile.createNewFile();
            } catch (IOException e1) {
                e1.printStackTrace();
                return;
            }
        }
        OutputStream fs = null;
        ObjectOutputStream os = null;
        try {
            // FileOutputStream truncates the existing file, so each save replaces the whole
            // configuration.
            fs = new FileOutputStream(backupFile);
            os = new ObjectOutputStream(fs);
            configure.backupPaths = paths;
            configure.autoBackup = autoBackup;
            configure.lastTime = lastTime;
            configure.delAfterBackup = delAfterBackup;
            os.writeObject(configure);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
                if (fs != null) {
                    fs.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public List<BackupFolderMapping> getBackupFolders() {
        // Returns the live list, so the caller sees later changes to it.
        return backupFileMapping;
    }

    /**
     * Stays null until setDestFolder runs. add, covertToMapping, scanAlbums and the onCreate
     * worker all depend on it being set.
     */
    FileItem destFolder;

    @Override
    public FileItem getDestFolder() {

        return destFolder;
    }

    @Override
    public void addBackupMapping(BackupFolderMapping backupFolderMapping)
            throws NullPointerException {
        if (backupFolderMapping == null) {
            throw new NullPointerException();
        }
        // A mapping equal to one already in the list is not added twice, but save runs in both
        // cases.
        if (!backupFileMapping.contains(backupFolderMapping)) {
            backupFileMapping.add(backupFolderMapping);
        }
        save();
    }

    @Override
    public void addAllBackupMapping(List<BackupFolderMapping> sackupFolderMappings)
            throws NullPointerException {
        if (sackupFolderMappings == null) {
            throw new NullPointerException();
        }
        for (BackupFolderMapping mapping : sackupFolderMappings) {
            addBackupMapping(mapping);
        }
    }

    @Override
    public void add(FileItem srcFolder) throws NullPointerException {
        // The same NullPointerException is thrown for a null folder and for a folder that does not
        // exist.
        if (srcFolder == null || !srcFolder.exist()) {
            throw new NullPointerException("src folder is null");
        }
        if (destFolder == null) {
            throw new NullPointerException("dest folder is null");
        }
        addBackupMapping(covertToMapping(srcFolder));
    }

    private BackupFolderMapping covertToMapping(FileItem srcFolder)
            throws NullPointerException {
        if (srcFolder == null || !srcFolder.exist()) {
            throw new NullPointerException("src folder is null");
        }
        if (destFolder == null) {
            throw new NullPointerException("dest folder is null");
        }
        // The destination is destFolder's child named after the source folder plus "/". For a
        // source folder "Camera", that child is "Camera/".
        return new BackupFolderMapping(srcFolder,
                getDestFolder().getChildItem(srcFolder.getName() + "/"));
    }

    @Override
    public void addAll(List<FileItem> srcFolders) throws NullPointerException {
        if (srcFolders == null) {
            throw new NullPointerException();
        }
        for (FileItem f : srcFolders) {
            add(f);
        }
    }

    @Override
    public void setBackupMapping(List<BackupFolderMapping> backupFolderMappings) {
        // Each added mapping triggers its own save. With an empty list no save runs, so the stored
        // file keeps its previous paths.
        backupFileMapping.clear();

        for (BackupFolderMapping mapping : backupFolderMappings) {
            addBackupMapping(mapping);
        }
    }

    @Override
    public void remove(FileItem srcFolder) {
        if (srcFolder != null) {
            // Every mapping whose source path matches is removed. save runs even when nothing
            // matched.
            for (BackupFolderMapping mapping : backupFileMapping) {
                if (mapping.getSrcFolder().getPath().equals(srcFolder.getPath())) {
                    backupFileMapping.remove(mapping);
                }
            }
            save();
        }
    }

    @Override
    public void removeAll(List<FileItem> srcFolders) {
        if (srcFolders != null) {
            for (FileItem f : srcFolders) {
                remove(f);
            }
        }
    }

    @Override
    public void setDestFolder(FileItem destFolder) throws NullPointerException {
        if (destFolder == null) {
            throw new NullPointerException();
        }
        if (!destFolder.exist()) {
            destFolder.mkDirs();
        }
        this.destFolder = destFolder;
    }

    public void backupThread() {
        ThreadManager.exec(new Runnable() {

            @Override
            public void run() {
                // A second call made while a run holds the lock returns at once and changes no
                // status. The finally block releases the lock on every exit, including the early
                // return below.
                if (!backupLock.tryLock()) {
                    return;
                }
                try {
                info.setStatus(BackupStatus.BACKING);
                observale.notifyObservers(info);

                // Keyed by FileItem, so a file reported by more than one mapping is uploaded once,
                // to the destination of the last mapping that reported it.
                Map<FileItem, FileItem> increaseMap = new HashMap<FileItem, FileItem>();
                int total = 0;
                int cloud = 0;
                int backedupCount = 0;
                for (BackupFolderMapping mapping : backupFileMapping) {
                    // A stop during counting returns without a final status update.
                    if (backupStop) {
                        return;
                    }
                    total += mapping.getLocalItems().size();
                    cloud += mapping.getCloudItems().size();
                    List<FileItem> increasedItems = mapping.getIncreasedItems();
                    for (FileItem f : increasedItems) {
                        increaseMap.put(f, mapping.getDestFolder());
                    }
                }
                int increased = increaseMap.size();

                info.setCloudCount(cloud);
                info.setSrcCount(total);
                info.setIncresedCount(increased);
                info.setProgress(0);
                info.setCurrentFileItem(null);
                observale.notifyObservers(info);

                Iterator<Map.Entry<FileItem, FileItem>> iterator = increaseMap
                        .entrySet().iterator();
                // The stop flag is checked only between files, so the current upload always runs
                // to the end.
                while (iterator.hasNext() && !backupStop) {
                    Map.Entry<FileItem, FileItem> next = iterator.next();
                    // The observers are told about the file before its upload runs. With increased
                    // = 4, progress reads 25 after the first file and 100 after the fourth. The
                    // loop body runs only when increased > 0, so the division is never by zero.
                    Task uploadFile = transferService.uploadFile(next.getKey(),
                            next.getValue(), false, false);
                    backedupCount++;
                    cloud++;

                    info.setStatus(BackupStatus.BACKING);
                    info.setCloudCount(cloud);
                    info.setSrcCount(total);
                    info.setIncresedCount(increased - backedupCount);
                    info.setProgress(backedupCount * 100 / increased);
                    info.setCurrentFileItem(next.getKey());
                    observale.notifyObservers(info);

                    // The Task runs on this thread, so each upload finishes before the next file
                    // is taken.
                    uploadFile.run();
                }
                // The mappings are refreshed so the counts that updateBackupInfo recomputes
                // include the uploaded files. lastTime is updated and saved even when the run was
                // stopped.
                for (BackupFolderMapping mapping : backupFileMapping) {
                    mapping.refresh();
                }
                lastTime = getCurrentTime();
                info.setLastTime(lastTime);
                save();
                if (!backupStop) {
                    updateBackupInfo(BackupStatus.COMPELETED);
                } else {
                    // After a stop or pause, the status that stop or pause set is published again
                    // with fresh counts.
                    updateBackupInfo(info.getStatus());
                }
                } finally {
                    backupLock.unlock();
                }
            }
        });
    }

    private String getCurrentTime() {
        long time = System.currentTimeMillis();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date d1 = new Date(time);
        String t = format.format(d1);
        return t;
    }

    /**
     * Recomputes every count from the current mappings and resets progress to 0; currentFileItem
     * keeps whatever value it had before.
     */
    private void updateBackupInfo(BackupStatus status) {
        int total = 0;
        int cloud = 0;
        int increased = 0;
        for (BackupFolderMapping mapping : backupFileMapping) {
            total += mapping.getLocalItems().size();
            cloud += mapping.getCloudItems().size();
            increased += mapping.getIncreasedItems().size();
        }
        info.setStatus(status);
        info.setAuto(autoBackup);
        info.setCloudCount(cloud);
        info.setSrcCount(total);
        info.setIncresedCount(increased);
        info.setProgress(0);
        info.setLastTime(lastTime);

        observale.notifyObservers(info);
    }

    /**
     * Set by stop, pause and the Wi-Fi receiver, cleared by bakcup and the auto loop, and read by
     * the upload thread.
     */
    boolean backupStop = false;

    @Override
    public void bakcup() {
        // The flag is cleared first so an earlier stop does not end the new run at once. BACKING
        // is published even if another run holds the lock and this one then exits.
        backupStop = false;

        info.setStatus(BackupStatus.BACKING);
        observale.notifyObservers(info);

        backupThread();
    }

    /**
     * Loops until the service is destroyed: checks for new files every 5 seconds, or sooner when setAutoBackup calls
     * notify.
     */
    public void autoBackupThread() {
        ThreadManager.exec(new Runnable() {

            @Override
            public void run() {
                while (!destroyed) {
                    if (autoBackup && destFolder != null) {
                        int increased = 0;
                        // Scanning stops at the first mapping with new items, so the mappings
                        // after it are not refreshed in this pass.
                        for (BackupFolderMapping mapping : backupFileMapping) {
                            mapping.refresh();
                            increased += mapping.getIncreasedItems().size();
                            if (increased > 0) {
                                break;
                            }
                        }
                        // autoBackup is checked again because it may have been switched off during
                        // the refresh. Since this clears backupStop, a pause or stop is undone on
                        // the next pass that finds new items.
                        if (increased > 0 && autoBackup) {
                            backupStop = false;
                            bakcup();
                        }
                    }
                    synchronized (autoBackupWaker) {
                        try {
                            // The 5 s timeout sets the polling interval. setAutoBackup and
                            // onDestroy call notify to end the wait early.
                            autoBackupWaker.wait(5 * 1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    @Override
    public void setDelAfterBacked(boolean del) {
        delAfterBackup = del;
        save();
    }

    @Override
    public boolean isDelAfterBecked() {
        return delAfterBackup;
    }

    @Override
    public void setAutoBackup(boolean isAuto) {
        autoBackup = isAuto;
        info.setAuto(autoBackup);
        observale.notifyObservers(info);
        synchronized (autoBackupWaker) {
            // Wakes the loop so that turning auto backup on starts a check without waiting 5 s.
            autoBackupWaker.notify();
        }
        save();
    }

    @Override
    public boolean isAutoBackup() {
        return autoBackup;
    }

    @Override
    public boolean stop() {
        // Always returns true. An upload already running is not interrupted; the loop exits before
        // the next file.
        backupStop = true;
        info.setStatus(BackupStatus.STOPED);
        observale.notifyObservers(info);
        return true;
    }

    /**
     * Works like stop but sets PAUSED; the Wi-Fi receiver calls it.
     */
    public void pause() {
        backupStop = true;
        info.setStatus(BackupStatus.PAUSED);
        observale.notifyObservers(info);
    }

    @Override
    public boolean hasBackupFolderSetted() {
        return !backupFileMapping.isEmpty();
    }

    /**
     * onBind returns this binder, which gives clients the service and the observable.
     */
    public class BackupBinder extends Binder {
        public AlbumBackupService getBackupService() {
            return AlbumBackupServiceImpl.this;
        }

        public Observable getBackupServiceObservable() {
            return observale;
        }
    }

    public class BackupObservable extends Observable {
        @Override
        public void addObserver(Observer observer) {
            super.addObserver(observer);
            // A new observer gets the current info at once, and so do all the others. COMPELETED
            // turns into IDLE so a finished run is reported only until the next observer is added.
            if (info.getStatus() == BackupStatus.COMPELETED) {
                info.setStatus(BackupStatus.IDLE);
            }
            notifyObservers(info);
        }

        @Override
        public void notifyObservers(Object data) {
            // setChanged runs only when an observer exists. With none registered, nothing is sent
            // and the changed flag stays unset.
            if (countObservers() > 0) {
                setChanged();
                super.notifyObservers(data);
            }
        }
    }

    Observable observale = new BackupObservable();
    Binder binder = new BackupBinder();

    public class NetworkConnectChangedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context arg0, Intent arg1) {
            // Both Wi-Fi actions pause the backup, whichever way the state changed.
            if ("android.net.wifi.WIFI_STATE_CHANGED".equals(arg1.getAction())) {
                pause();
            }
            if ("android.net.wifi.STATE_CHANGE".equals(arg1.getAction())) {
                pause();
            }
        }
    }

    @Override
    public synchronized List<BackupFolderMapping> scanAlbums() {
        Log.i("backup", "backup thread id ->"
                + Thread.currentThread().getId());
        // A non-empty result is cached and returned from then on. A missing permission or an empty
        // scan leaves the list empty, so the next call scans again.
        if (!allAlbums.isEmpty()) {
            return allAlbums;
        }
        if(!hasStoragePermission()){
            return allAlbums;
        }

        List<FileItem> scanAlbums = AlbumUtils.scanAlbums(getContentResolver());
        // The caller is blocked, polling every 100 ms, until a destination is set, and it still
        // holds this method's monitor while it waits.
        while (this.getDestFolder() == null) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        allAlbums.clear();
        for (FileItem f : scanAlbums) {
            BackupFolderMapping covertToMapping = null;
            try {
                // An album whose conversion throws, such as a folder that no longer exists, is
                // skipped.
                covertToMapping = this.covertToMapping(f);
                if (covertToMapping == null) {
                    continue;
                }
            } catch (Exception e) {
                continue;
            }
            allAlbums.add(covertToMapping);
        }
        // load runs after allAlbums is filled because it matches the saved paths against it.
        load();
        updateBackupInfo(BackupStatus.IDLE);
        return allAlbums;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("backup", "album service onCreate ->");
        IntentFilter wifiFilter = new IntentFilter("android.net.wifi.WIFI_STATE_CHANGED");
        wifiFilter.addAction("android.net.wifi.STATE_CHANGE");
        registerReceiver(networkReceiver, wifiFilter);
        ThreadManager.exec(new Runnable() {

            @Override
            public void run() {
                // The worker polls every 100 ms until both conditions hold; only then do the scan
                // and the auto loop start.
                while (AlbumBackupServiceImpl.this.getDestFolder() == null || !hasStoragePermission()) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                AlbumBackupServiceImpl.this.scanAlbums();
                AlbumBackupServiceImpl.this.autoBackupThread();
                Log.i("backup", "scan albums");
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // destroyed plus notify lets the auto loop exit now instead of after its 5 s wait. A
        // backup run already in progress is not stopped.
        unregisterReceiver(networkReceiver);
        destroyed = true;
        synchronized (autoBackupWaker) {
            autoBackupWaker.notify();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return binder;
    }

    @SuppressLint("NewApi")
    @Override
    public boolean hasStoragePermission() {
        // 0 is PackageManager.PERMISSION_GRANTED.
        return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
            == 0;
    }
}
