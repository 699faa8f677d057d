/*
 * Backs up a local folder tree to an SMB share by copying files that changed since the last backup
 * or are missing on the share. prepareBackUp checks both folders, counts files on each side and
 * collects the local files absent remotely. getIncrease then rescans for files modified at or
 * after lastBakupDate, merges in missing files when the counts disagree, and starts backUp, which
 * copies the list one file at a time on a single-thread executor. The status field gates these
 * steps: scanning and copying start only from idle, and an Error left by preparation or the remote
 * count is retried by the next getIncrease. The SMB credentials are taken from the current device
 * and user settings when the object is built.
 */
package com.calberio.nassdk.file;

import android.util.Log;

import com.calberio.nassdk.NasDevice;
import com.calberio.nassdk.SingletonSetting;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileOutputStream;

public class HLBackup {

    final String TAG = HLBackup.class.getName();
    int id = 0;
    /**
     * Milliseconds since the epoch, where 0 means no backup is recorded; it is the cut-off for
     * change scans and moves forward after every copied file.
     */
    long lastBakupDate = 0;
    /**
     * When false, getIncrease does not start backUp, and a copy loop already running stops before
     * its next file.
     */
    boolean backupSwitch = true;

    String srcFolder = null;
    String destFolder = null;
    File srcFolderFile = null;
    SmbFile destFolderFile = null;
    /**
     * Cached file counts and the pending count: localBackUpCount counts every file under
     * srcFolder, remoteBackUpCount counts files under destFolder plus one per copied file, and
     * increase holds the pending list size after each scan or copy.
     */
    int localBackUpCount = 0;
    int remoteBackUpCount = 0;
    int increase = 0;
    BackUpStatus status = BackUpStatus.idle;

    /**
     * Files still to copy, filled by prepareBackUp and getIncrease and emptied from the head by
     * the copy loop in backUp.
     */
    List<File> increaseBackupFiles = new ArrayList<>();
    /**
     * The same pattern both parses the constructor's lastBackUpStr and formats getBackUpLastDate,
     * so the two strings round-trip.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    FileSystemServiceImpl fileSystemServiceImpl = new FileSystemServiceImpl();
    /**
     * Both initializers run at construction, so SingletonSetting must already hold a current
     * device, and the host and credentials of that moment stay fixed for this object.
     */
    NasDevice nas = SingletonSetting.getInstance().getCurrentDevice();
    NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(nas.getHost(),
            SingletonSetting.getInstance().getUserName(), SingletonSetting.getInstance().getPassWord());

    /**
     * idle allows a scan or copy to start; Prepare and Counting mark scans in progress, Running a
     * queued or active copy, and Error a failed preparation or remote count.
     */
    public static enum BackUpStatus {
        idle, Prepare, Running, Finished, Error,Counting,Interrupted
    }

    /**
     * LessThan counts files modified strictly before the date; MoreThan counts those at or after
     * it.
     */
    enum CalcType {
        LessThan, MoreThan
    }

    /**
     * lastBackUpStr must match the sdf pattern; null or empty means no earlier backup.
     */
    public HLBackup(int id, String srcFolder, String destFolder, String
            lastBackUpStr) {
        this.id = id;
        this.srcFolder = srcFolder;
        this.destFolder = destFolder;

        if (lastBackUpStr == null || lastBackUpStr.equals("")) {
            this.lastBakupDate = 0;
        } else {
            this.lastBakupDate = transferStingToDate(lastBackUpStr).getTime();
        }
    }

    /**
     * Same as the constructor above except that id stays 0.
     */
    public HLBackup(String srcFolder, String destFolder, String lastBackUpStr) {

        this.srcFolder = srcFolder;
        this.destFolder = destFolder;

        if (lastBackUpStr == null || lastBackUpStr.equals("")) {
            this.lastBakupDate = 0;
        } else {
            this.lastBakupDate = transferStingToDate(lastBackUpStr).getTime();
        }
    }

    public BackUpStatus backUpStatus() {
        return status;
    }

    /**
     * Walks the tree depth-first and collects every plain file whose modification time is at or
     * after date. A null folder or one that cannot be listed yields an empty list. With date 0,
     * every file with a non-negative timestamp is collected.
     */
    List<File> getIncreaseBackupFiles(File folder, long date) {
        List<File> files = new ArrayList<>();
        if (folder == null) {
            return files;
        }

        File[] children = folder.listFiles();
        if (children == null) {
            return files;
        }
        for (File f : children) {
            if (f.isFile()) {
                if (f.lastModified() >= date) {
                    files.add(f);
                }
            } else if (f.isDirectory()) {
                List<File> tmp = getIncreaseBackupFiles(f, date);
                for (int i = 0; i < tmp.size(); i++) {
                    files.add(tmp.get(i));
                }
            }
        }
        return files;
    }

    /**
     * Same walk as getIncreaseBackupFiles, but it counts instead of collecting, and calcType
     * chooses which side of the date is counted.
     */
    int getFileCount(File folder, long date, CalcType calcType) {
        int count = 0;
        if (folder == null) {
            return count;
        }

        for (File f : folder.listFiles()) {
            if (f.isFile()) {
                if (calcType == CalcType.LessThan) {
                    if (f.lastModified() < date) {
                        ++count;
                    }
                } else if (calcType == CalcType.MoreThan) {
                    if (f.lastModified() >= date) {
                        ++count;
                    }
                }
            } else if (f.isDirectory()) {
                count += getFileCount(f, date, calcType);
            }
        }

        return count;
    }

    /**
     * A missing path counts 0 and a plain file counts 1, whatever the date or type. An error while
     * listing gives -1.
     */
    int getSMBFileCount(SmbFile folder, long date, CalcType calcType) {
        int count = 0;
        if (folder == null) {
            return count;
        }
        try {
            if (!folder.exists()){
                return 0;
            } else if (folder.isFile()){
                return 1;
            }
        } catch (SmbException e) {
            e.printStackTrace();
            return 0;
        }
        try {
            for (SmbFile f : folder.listFiles()) {
                if (f.isFile()) {
                    if (calcType == CalcType.LessThan) {
                        if (f.lastModified() < date) {
                            ++count;
                        }
                    } else if (calcType == CalcType.MoreThan) {
                        if (f.lastModified() >= date) {
                            ++count;
                        }
                    }
                } else if (f.isDirectory()) {
                    // A -1 from any subfolder aborts the whole count, so callers can tell a failed
                    // walk from a partial total.
                    int sub = getSMBFileCount(f, date, calcType);
                    if (sub < 0) {
                        return -1;
                    }
                    count += sub;
                }
            }
        } catch (SmbException e) {
            e.printStackTrace();
            return -1;
        }

        return count;
    }

    // 获取本地文件在云中的对应关系
    private List<File> getDiffFiles(File localFile, SmbFile smbFile) {

        List<File> listFile = new ArrayList<>();

        // Lazily sets srcFolderFile, the base cut off local paths to build remote ones; without a
        // usable source folder the result is empty.
        if (srcFolderFile == null){
            if (srcFolder == null || localFile == null){
                return listFile;
            } else {
                srcFolderFile = new File(srcFolder);
                if (srcFolderFile == null || !srcFolderFile.exists()){
                    return listFile;
                }
            }

        }

        // 	如果localFile是目录
        if (localFile.isDirectory()) {

            //递归调用
            for (File f : localFile.listFiles()) {

                // smbFile is passed along unchanged; the lookups below use paths built from
                // destFolder instead.
                List<File> files = getDiffFiles(f, smbFile);

                for (File file : files) {
                    listFile.add(file);
                }
            }

        } else if (localFile.isFile()) {

            String cPath = localFile.getAbsolutePath();

            // Rebases the local path onto destFolder: with srcFolder /sdcard/DCIM and the file
            // /sdcard/DCIM/a/b.jpg, the substring after 12 characters is /a/b.jpg, giving
            // destFolder + "/" + "/a/b.jpg".
            String smbCpath = destFolder + "/" + cPath.substring(srcFolderFile.getAbsolutePath().length());

            SmbFile f = null;
            try {
                f = new SmbFile(smbCpath, auth);

                // Only files absent on the share are reported; a remote file with the same path
                // but different content is treated as backed up.
                if (!f.exists()){
                    listFile.add(localFile);
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (SmbException e) {
                e.printStackTrace();
            }
        }
        return listFile;
    }

    private List<String> getFileName(File file) {
        List<String> list = new ArrayList<String>();

        if (file.isDirectory()) {
            for (File f : file.listFiles()) {
                if (f.isDirectory()) {
                    getFileName(f);
                } else {
                    String fileName = f.getAbsolutePath().substring((f.getAbsolutePath().lastIndexOf("/") + 1));

                    list.add(fileName);
                }
            }
        }
        return list;
    }

    /**
     * Runs only from idle or Error. It leaves Error and returns false if the source folder is
     * missing, or if destFolder is empty or not a valid SMB URL. Otherwise it recounts both sides,
     * rebuilds the pending list from files missing remotely, and returns to idle.
     */
    public synchronized boolean prepareBackUp() {

        if (status != BackUpStatus.idle && status != BackUpStatus.Error) {
            return false;
        }

        status = BackUpStatus.Prepare;

        if (srcFolder != null ) {
            if( !new File(srcFolder).exists()){
                status = BackUpStatus.Error;
                return false;
            }
            srcFolderFile = new File(srcFolder);
        } else {
            status = BackUpStatus.Error;
            return false;
        }

        if (destFolder == null || destFolder.equals("")) {
            status = BackUpStatus.Error;
            return false;
        }

        try {
            destFolderFile = new SmbFile(destFolder, auth);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            status = BackUpStatus.Error;
            return false;
        }

        Log.i(TAG,"pre backup start -> " +  System.currentTimeMillis());
        // The status is Prepare here, not Running, so this call recounts rather than keeping the
        // cached local count.
        getLocalBackUpCount(false);
        Log.i(TAG,"pre backup getLocalBackUpCount -> " +  System.currentTimeMillis());
        getRemoteBackUpCount(false);
        Log.i(TAG,"pre backup getRemoteBackUpCount -> " +  System.currentTimeMillis());

        // Cleared before refilling, so a retry from Error does not leave duplicate entries.
        increaseBackupFiles.clear();

        List<File> tmp = getDiffFiles(srcFolderFile, destFolderFile);
        for (File f : tmp) {
            increaseBackupFiles.add(f);
        }

        // Without a recorded backup, this preparation time becomes the cut-off, so older files are
        // picked up only through the missing-file list.
        if (lastBakupDate == 0) {
            lastBakupDate = System.currentTimeMillis();
        }
        Log.i(TAG,"pre backup getDiffFiles -> " +  System.currentTimeMillis());
        status = BackUpStatus.idle;
    return true;
    }

    /**
     * Copies a file, or recursively a folder, into the SMB folder named by destPath, creating that
     * folder when needed and returning 0 or -1. It refuses when destPath already exists as a plain
     * file.
     */
    private int copyToSmb(String srcPath, String destPath) {
        File srcfile = new File(srcPath);

        SmbFile destFile = null;
        try {
            destFile = new SmbFile(destPath, auth);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return -1;
        }
        if (!srcfile.exists() || !srcfile.canRead()) {
            return -1;
        }

        try {
            if (destFile != null && destFile.exists()) {
                if (destFile.isFile()) {

                    return -1;
                }
            }
        } catch (SmbException e) {
            e.printStackTrace();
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
            BufferedInputStream in = null;
            BufferedOutputStream out = null;
            try {
                in = new BufferedInputStream(new FileInputStream(srcfile));
                // The copy keeps the local file's name inside the target folder.
                out = new BufferedOutputStream(new SmbFileOutputStream(new SmbFile(destFile.getPath() + "/" + srcfile.getName(), auth)));
                byte[] buffer = new byte[2048];
                int len = 0;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return -1;
            } catch (SmbException e) {
                Log.i("smb", "copy e ->" + e.getMessage());
                e.printStackTrace();
                return -1;
            } catch (MalformedURLException e) {
                Log.i("smb", "copy 1e ->" + e.getMessage());
                e.printStackTrace();
                return -1;
            } catch (UnknownHostException e) {
                Log.i("smb", "copy 2e ->" + e.getMessage());
                e.printStackTrace();
                return -1;
            } catch (IOException e) {
                e.printStackTrace();
                return -1;
            } finally {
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

        } else if (srcfile.isDirectory()) {
            File[] files = srcfile.listFiles();
            for (int i = 0; i < files.length; i++) {

                String path = files[i].getPath();

                if (files[i].isDirectory()) {
                    if (!files[i].getPath().endsWith("/")) {
                        path = files[i].getPath() + "/";
                    }
                }
                copyToSmb(path, destFile.getPath() + "/" + srcfile.getName() + "/");
            }
        }
        return 0;
    }

    /**
     * Static, so all HLBackup instances share one worker thread, and their copy runs execute one
     * after another in submission order.
     */
    private static ExecutorService signalPool = Executors.newSingleThreadExecutor();

    /**
     * Starts only from idle and sets Running before queueing the job, so a second call while the
     * job waits or runs returns at once.
     */
    private void backUp() {

        if (status != BackUpStatus.idle) {
            return;
        }

        status = BackUpStatus.Running;

        signalPool.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (this) {
                    if (increaseBackupFiles.size() > 0){
                        // always takes the head of the list; it shrinks as files are removed
                        for (int i = 0; i < increaseBackupFiles.size(); ) {
                            if (!backupSwitch){
                                break;
                            }

                            File f = increaseBackupFiles.get(0);
                            String localFilePath = f.getAbsolutePath();
                            // The target is the folder part of the local path rebased onto
                            // destFolder: for /sdcard/DCIM/a/b.jpg under /sdcard/DCIM it is
                            // destFolder + "/" + "/a", and for a file directly in srcFolder it is
                            // destFolder + "/".
                            String remoteFilePath = destFolder + "/" + localFilePath.substring(new File(srcFolder).getAbsolutePath().length(), localFilePath.lastIndexOf("/"));

                            fileSystemServiceImpl.copy(localFilePath, remoteFilePath);

                            // Moving the cut-off after each file means a later getIncrease scan
                            // only finds files modified after the last copy.
                            lastBakupDate = System.currentTimeMillis();
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            // remove returns false if f is no longer in the list, and then neither
                            // counter changes.
                            if (increaseBackupFiles.remove(f)) {
                                increase = increaseBackupFiles.size();
                                ++remoteBackUpCount;
                            }
                        }
                    }
                    // idle is also reached when backupSwitch stops the loop early, which lets a
                    // later getIncrease resume with the files left in the list.
                    status = BackUpStatus.idle;
                    Log.i(TAG, "back up finish");
                }
            }
        });
    }

    public String getSrcFolder() {
        return srcFolder;
    }

    /**
     * Null is ignored, and srcFolderFile is kept in step with srcFolder.
     */
    public void setSrcFolder(String srcFolder) {
        if (srcFolder == null) {
            return;
        }
        this.srcFolder = srcFolder;
        this.srcFolderFile = new File(srcFolder);
    }

    public String getDestFolder() {
        return destFolder;
    }

    public void setDestFolder(String destFolder) {
        if (destFolder == null || !destFolder.startsWith("smb://")) {
            return;
        }
        this.destFolder = destFolder;
        if (!this.destFolder.endsWith("/")) {
            this.destFolder += "/";
        }

        try {
            this.destFolderFile = new SmbFile(destFolder, auth);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * With useCache, or when srcFolder is empty, the stored count is returned unchanged. A fresh
     * count takes every file (date 0, MoreThan) and is skipped while a copy is Running or the
     * folder is missing.
     */
    public int getLocalBackUpCount(boolean useCache) {
        if (! useCache) {

            if (srcFolder == null || srcFolder.equals("")) {
                return localBackUpCount;
            }

            {
                if (status != BackUpStatus.Running && new File(srcFolder).exists()) {
                    localBackUpCount = getFileCount(new File(srcFolder), 0, CalcType.MoreThan);
                }

            }
        }
        return localBackUpCount;
    }

    /**
     * Requests a fresh count, unlike getRemoteBackUpCount(), which reads the cache.
     */
    public int getLocalBackUpCount() {
        return getLocalBackUpCount(false);
    }

    /*
    *   number of file which are backed up
    */
    public int getRemoteBackUpCount(boolean useCache) {
        // A fresh count walks the whole share. A failed walk keeps the previous count and sets
        // Error, which the next getIncrease turns into a new prepareBackUp. An empty or non-smb
        // destFolder counts 0.
        if (! useCache){
            Log.i(TAG,"pre backup getRemoteBackUpCount  start -> " +  System.currentTimeMillis());
            if (destFolder == null || destFolder.equals("")) {
                remoteBackUpCount = 0;
            } else {
                if (destFolder.startsWith("smb://")) {


                    try {
                        if ((new SmbFile(destFolder, auth)).exists()) {
                            int count = getSMBFileCount(new SmbFile(destFolder, auth), 0, CalcType.MoreThan);
                            if (count < 0) {
                                status = BackUpStatus.Error;
                            } else {
                                remoteBackUpCount = count;
                            }
                        } else {
                            remoteBackUpCount = 0;
                        }
                    } catch (SmbException e) {
                        e.printStackTrace();
                        status = BackUpStatus.Error;
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                        status = BackUpStatus.Error;
                    }

                } else {
                    remoteBackUpCount = 0;
                }
            }
            Log.i(TAG,"pre backup getRemoteBackUpCount end-> " +  System.currentTimeMillis());
        }
        return remoteBackUpCount;
    }

    /**
     * Reads the cache, which the copy loop raises by one for each file it finishes.
     */
    public int getRemoteBackUpCount() {
        return getRemoteBackUpCount(true);
    }

    /*
    *   get number of the file to backup
     */
    public synchronized int getIncrease(boolean useCache) {

        // A fresh scan runs only when status is idle, nothing is pending and the source exists;
        // Counting during the scan keeps backUp from starting.
        if (! useCache) {
            Log.i(TAG,"pre backup getIncrease  start -> " +  System.currentTimeMillis() + " status -> " + status + " isexists -> " + (srcFolder != null && new File(srcFolder).exists()));

            if (srcFolder == null || srcFolder.equals("")) {
                return 0;
            }

            if (status == BackUpStatus.idle && increase == 0 && new File(srcFolder).exists() ) {
                status = BackUpStatus.Counting;
                increaseBackupFiles.clear();
                // The list object is replaced rather than refilled, holding the files modified at
                // or after lastBakupDate.
                increaseBackupFiles = getIncreaseBackupFiles(new File(srcFolder), lastBakupDate);

                // If local files outnumber remote plus changed ones, some older files must be
                // missing remotely, so those are merged in without duplicates. For example, 10
                // local, 7 remote and 2 changed gives 10 > 9, which triggers the share lookup.
                if (localBackUpCount > remoteBackUpCount + increaseBackupFiles.size()) {
                    List<File> tmp = getDiffFiles(srcFolderFile, destFolderFile);
                    for (File f : tmp) {
                        if (!increaseBackupFiles.contains(f)) {
                            increaseBackupFiles.add(f);
                        }
                    }
                }

                increase = increaseBackupFiles.size();
                status = BackUpStatus.idle;
            } else if (status == BackUpStatus.Error) {
                // Retries preparation after an Error; this call still returns the previous
                // increase.
                prepareBackUp();
            }
        }
        // Both fresh and cached calls can start a copy run when files are pending and the switch
        // is on.
        if (status == BackUpStatus.idle && increase > 0) {
            if (backupSwitch){
                backUp();
            }

        }

        Log.i(TAG,"pre backup getIncrease  end -> " +  System.currentTimeMillis());
        return increase;

    }

    /**
     * Requests a fresh scan whenever the status and pending count allow one.
     */
    public int getIncrease() {
        return getIncrease(false);
    }

    /**
     * Reads the live list size instead of the stored increase.
     */
    public int getRemainCount() {
        return increaseBackupFiles.size();
    }

    /**
     * Returns an empty string when nothing is recorded; otherwise the result uses the pattern the
     * constructors parse, so it can be passed back as lastBackUpStr.
     */
    public String getBackUpLastDate() {

        if (lastBakupDate == 0) {
            return "";
        }

        return transferLongToDate(lastBakupDate);
    }

    private String transferLongToDate(Long millSec) {

        Date date = new Date(millSec);
        return sdf.format(date);
    }

    public int getId() {
        return id;
    }

    public boolean isBackupSwitch() {
        return backupSwitch;
    }

    public void setBackupSwitch(boolean backupSwitch) {
        this.backupSwitch = backupSwitch;
    }

    public File getSrcFolderFile() {
        return srcFolderFile;
    }

    public SmbFile getDestFolderFile() {
        return destFolderFile;
    }

    public long getLastBakupDate() {
        return lastBakupDate;
    }

    public BackUpStatus getStatus() {
        return status;
    }

    /**
     * Returns null when the text does not match the pattern.
     */
    private Date transferStingToDate(String dateStr) {
        Date d = null;
        try {
            d = sdf.parse(dateStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return d;
    }
}
