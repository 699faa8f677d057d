/*
 * Keeps a remote folder in step with a local one by comparing their listings and running upload
 * tasks for local entries the remote side lacks. run repeats a pass with a five-second pause:
 * getAllCount counts files on both sides and, when no task is busy and the queue is empty,
 * compares the listings, turns the differences into tasks through the transfer service and queues
 * them. startNextTask then starts the queued tasks while auto backup or a manual start is on. The
 * counts, folder items and backupState come from Backup.
 */
package com.calberio.nassdk.file;

import android.util.Log;

import com.calberio.nassdk.service.transfer.TransferServiceImpl;
import com.calberio.nassdk.task.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class ImgBackup extends Backup implements Runnable{
    /**
     * Tasks waiting to start; while it is non-empty, no new comparison runs, so tasks are not
     * queued twice.
     */
    private BlockingQueue<Task> backupTaskQueue;
    private int backupCount = 0;

    /**
     * With a null remote item, the folders and the auto-backup flag stay unset, so the counts read
     * 0 and no differences are found.
     */
    public ImgBackup(FileItem loaclFileItem, FileItem remoteFileItem, boolean autoBackup) {
        transferService = TransferServiceImpl.getInstance();
        backupTaskQueue = new LinkedBlockingQueue<>();
        backupState = HLBackup.BackUpStatus.idle;
        if(remoteFileItem == null)
            return;

        localFolderItem = loaclFileItem;
        remoteFolderItem = remoteFileItem;
        setAutoBackup(autoBackup);
    }

    @Override
    public FileItem getSrcFileItem() {
        return localFolderItem;
    }

    @Override
    public FileItem getRemoteFileItem() {
        return remoteFolderItem;
    }

    /**
     * A non-folder counts 1, and folders are walked recursively. For example, a folder with two
     * files and a subfolder holding three gives 5.
     */
    private int getFolderCount(FileItem fileItem,boolean useCache){
        if(fileItem == null)
            return 0;

        int count = 0;
        if(fileItem.isDir() == false)
            return 1;

        List<FileItem> lists = fileItem.listFiles(useCache);
        for(int i=0;i<lists.size();i++){
            FileItem fileItem2 = lists.get(i);
            if(fileItem2.isDir()){
                count = count + getFolderCount(fileItem2,useCache);
            }else{
                count++;
            }
        }
        return count;
    }

    //获取本地和云端文件夹 名字不同的
    public List getincresed(FileItem localFileItem,FileItem remoteFileItem) {
        List<FileItem> list = new ArrayList<>();
        setbackupState(HLBackup.BackUpStatus.Prepare);

        if (localFileItem == null || remoteFileItem == null) {
            return list;
        }
        List<FileItem> localList = localFileItem.listFiles();
        List<FileItem> remoteList = remoteFileItem.listFiles();
        // Only the top level is compared. A local entry counts as backed up when some remote entry
        // has the same name and size, so a renamed or resized file is listed again.
        for(int i = 0;i<localList.size();i++){
            String localName = localList.get(i).getName();
            long loaclSize = localList.get(i).getSize();
            boolean isHave = false;
            for(int j = 0;j<remoteList.size();j++){
                String remoteName = remoteList.get(j).getName();
                long remoteSize = remoteList.get(j).getSize();
                if(localName.equals(remoteName) && loaclSize == remoteSize){
                    isHave = true;
                    break;
                }
            }
            if(!isHave && !list.contains(localList.get(i))){
                list.add(localList.get(i));
            }
        }
        setIncresedCount(list.size());
        setbackupState(HLBackup.BackUpStatus.idle);
        return list;
    }

    private void getAllCount(boolean useCache){

        if(isTaskBusy()){
            return;
        }

        // The local side is always listed fresh; only the remote listing may come from the cache.
        localCount = getFolderCount(localFolderItem,false);//获取本地文件夹所有文件数量

        remoteCount = getFolderCount(remoteFolderItem,useCache);//获取远程文件夹所有文件数量
        System.out.println("remote count -> " + remoteCount + "\t is usecache " + useCache);

        addIncreasedFileToQueue();
    }

    private void addIncreasedFileToQueue(){

        // While tasks are busy or queued, only the pending count is refreshed, and the comparison
        // waits for the queue to drain.
        if(isTaskBusy() || backupTaskQueue.size() > 0){
            setIncresedCount(backupTaskQueue.size());
            return;
        }

        List incresedList;

        //获取本地和云端不同的备份,如果当前自动备份开启,将文件添加到队列,自动开启新任务备份
        incresedList = getincresed(localFolderItem,remoteFolderItem);

        if(incresedList.size() > 0){
            setbackupState(HLBackup.BackUpStatus.Counting);
            List backUpList = transferService.backUp(incresedList,remoteFolderItem);
            for (int i = 0 ;i < backUpList.size(); i++){
                // Tasks already queued are skipped by equals, so one difference is not queued
                // twice.
                if(!backupTaskQueue.contains(backUpList.get(i))) {
                    backupTaskQueue.add((Task) backUpList.get(i));//待备份的任务
                }
            }
        }
        // Counts every difference found, whether or not a task was queued for it.
        incresedCount = incresedList.size();
    }

    private void startNextTask(){

        if (isAutoBackup() == false && isStartBackup == false) {
            setbackupState(HLBackup.BackUpStatus.idle);
            return;
        }

        Task task = backupTaskQueue.poll();
        if(task == null){
            setbackupState(HLBackup.BackUpStatus.idle);
            return;
        }

        setbackupState(HLBackup.BackUpStatus.Running);

        task.startTask(true);

        backupCount = backupTaskQueue.size();
        setIncresedCount(backupCount);

        // count the started task as backed up right away
        remoteCount++;
        System.out.println("remote count ++ -> " + remoteCount);


        // Recurses until the queue is empty, so one pass starts every queued task; after the last
        // one, both sides are recounted fresh and the time is recorded.
        if(backupCount <= 0){
            setbackupState(HLBackup.BackUpStatus.Finished);
            getAllCount(false);
            lastBackTime = System.currentTimeMillis();
        }else{
            startNextTask();
        }

        Log.i("backup","backupCount -> " + backupCount + "incresed -> " + getIncresedCount() + "remote -> " + remoteCount + "local -> " + getLoaclCount());
    }

    /**
     * Runs until its thread is interrupted, so it needs a thread of its own. The first count lists the remote side fresh
     * and later passes may use the cache.
     */
    @Override
    public void run() {
        setbackupState(HLBackup.BackUpStatus.Prepare);
        getAllCount(false);
        setbackupState(HLBackup.BackUpStatus.idle);

        while(true){
            synchronized (this) {
                getAllCount(true);

                // isStartBackup is reset after one pass, so a manual start runs the queue once.
                if (isAutoBackup() == false && isStartBackup == false) {
                    setbackupState(HLBackup.BackUpStatus.idle);
                } else {
                    startNextTask();
                    isStartBackup = false;
                }

                try {
                    // The lock on this object is held during the sleep as well.
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

}
