/*
 * Keeps one process-wide list of file transfer tasks (uploads, downloads and copies between local,
 * SMB and remote file items), saves that list to external storage, and shares downloaded files
 * through the system chooser. Public entry points call whicFileItem to pick a private builder.
 * Each builder makes a TaskSamba, TaskRemote or TaskCopy, adds it to the static tasks list if
 * asked, starts it if asked, then broadcasts the task counts. The static fields are shared by
 * every instance. getInstance must run before initTransferTaskNotify supplies a context and before
 * loadTaskList, because both sendBroadcase and loadTaskList dereference transferService, and
 * loadTaskList also reads nas.
 */
package com.calberio.nassdk.service.transfer;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.calberio.HlinkCallBack;
import com.calberio.nassdk.NasDevice;
import com.calberio.nassdk.R;
import com.calberio.nassdk.SingletonSetting;
import com.calberio.nassdk.callback.TaskCallBack;
import com.calberio.nassdk.file.Backup;
import com.calberio.nassdk.file.ContactsBackup;
import com.calberio.nassdk.file.FileItem;
import com.calberio.nassdk.file.ImgBackup;
import com.calberio.nassdk.file.LocalFileItem;
import com.calberio.nassdk.file.RemoteFileItem;
import com.calberio.nassdk.file.SMBFileItem;
import com.calberio.nassdk.service.play.PlayServiceImpl.FILE_ITEM_TYPE;
import com.calberio.nassdk.task.SaveTaskBean;
import com.calberio.nassdk.task.Task;
import com.calberio.nassdk.task.TaskCopy;
import com.calberio.nassdk.task.TaskRemote;
import com.calberio.nassdk.task.TaskSamba;
import com.calberio.nassdk.task.TaskState;
import com.calberio.nassdk.task.TaskType;
import com.calberio.nassdk.utils.FileType;
import com.calberio.utils.ThreadManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static com.calberio.nassdk.service.play.PlayServiceImpl.whicFileItem;

public class TransferServiceImpl extends Service implements TransferService {
    /**
     * Shared by every instance. Each single call on a synchronizedList is atomic, but a full pass
     * over it needs a lock on the list, which the filtering helpers take.
     */
    private static List<Task> tasks = Collections.synchronizedList(new ArrayList<Task>());
    /**
     * Lazily created by getInstance and then reused. Static code such as sendBroadcase and
     * loadTaskList reaches the instance methods through it.
     */
    private static TransferService transferService;
    /**
     * Overwritten on every getInstance call with the current device from SingletonSetting.
     * loadTaskList reads its host.
     */
    private static NasDevice nas;
    /**
     * Stays null until initTransferTaskNotify gets a non-null context, and sendBroadcase does
     * nothing until then.
     */
    private static Context ctx;
    private static Thread tasksThread;
    /**
     * The no-argument Handler binds to the looper of the thread that first loads this class. Share
     * progress and the chooser are posted to that thread.
     */
    private static Handler handler = new Handler();

    /**
     * Holds the last backup started by startCameraBackup, replaced on each call.
     */
    private Backup cameraBackup;
    /**
     * Holds the last backup started by startContactBackup, replaced on each call.
     */
    private Backup contactsBackup;


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind. Code gets the instance from getInstance
        // instead.
        return null;
    }

    /**
     * Used by both downloadFile(src, dest) overloads whenever dest is null.
     */
    private static FileItem downloadFolderItem;

    /**
     * A null ctx keeps the context stored earlier. A second call while the broadcaster thread is
     * alive only replaces the download folder and does not start another thread.
     */
    public static void initTransferTaskNotify(Context ctx, FileItem downFolderItem) {
        downloadFolderItem = downFolderItem;
        if (ctx != null) {
            TransferServiceImpl.ctx = ctx;

        }
        // Broadcasts the task counts periodically
        if(tasksThread == null || !tasksThread.isAlive()) {
            tasksThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The loop has no exit. An interrupt during sleep is only printed and the loop
                    // goes on, so the thread lives as long as the process.
                    while (true) {
                        sendBroadcase();

                        try {
                            Thread.sleep(1500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            tasksThread.start();
        }

    }

    /**
     * Each count builds a fresh filtered copy of tasks under its lock. totalTaskCount covers every
     * unfinished task, copies included, while the upload and download counts cover only SMB and
     * remote transfers.
     */
    private static void sendBroadcase() {
        if(ctx == null) {
            return;
        }

        Intent intent = new Intent("com.calberio.transferService");
        intent.putExtra("totalTaskCount", transferService.getunFinishedTasksCount());
        intent.putExtra("uploadTaskCount", transferService.getUploadTasksCount());
        intent.putExtra("downloadTaskCount", transferService.getDownloadTasksCount());

        ctx.sendBroadcast(intent);
    }

    /**
     * The object is made with new rather than by Android starting the service, so it has no
     * context of its own and relies on the static ctx.
     */
    public static TransferService getInstance() {
        nas = SingletonSetting.getInstance().getCurrentDevice();
        if (transferService != null) {
            return transferService;
        }

        transferService = new TransferServiceImpl();
        return transferService;
    }


    private Task uploadFile(RemoteFileItem remoteFileItem, LocalFileItem lfileItem, TaskCallBack tcb) {
        return null;
    }

    /**
     * isTask decides whether the task is tracked and counted. isStartAfteradd decides whether it
     * starts now. The broadcast is sent either way.
     */
    private Task uploadFileToSMB(LocalFileItem lfileItem, SMBFileItem smbFileItem, boolean isTask, boolean isStartAfteradd) {
        Task task = new TaskSamba(TaskType.TASK_TYPE_SMB_UPLOAD, smbFileItem, lfileItem);
        if (isTask) {

            tasks.add(task);
        }
        if (isStartAfteradd) {
            startTask(task);
        }


        sendBroadcase();

        return task;
    }

    /**
     * Follows the same add, start and broadcast steps as uploadFileToSMB, but builds a remote
     * upload task.
     */
    private Task uploadFileToRemote(LocalFileItem lfileItem, RemoteFileItem remoteFileItem, boolean isTask, boolean isStartAfteradd) {
        Task task = new TaskRemote(TaskType.TASK_TYPE_REMOTE_UPLOAD, remoteFileItem, lfileItem);
        if (isTask) {
            tasks.add(task);
        }
        if (isStartAfteradd) {
            startTask(task);
        }

        sendBroadcase();
        return task;
    }
    @Override
    public Task uploadFile(FileItem src, FileItem dest) {
        return uploadFile(src, dest, true, true);
    }

    /**
     * Dispatches on the destination type. A local destination gives null. src is cast to
     * LocalFileItem, so a non-local source throws ClassCastException for SMB and remote
     * destinations.
     */
    @Override
    public Task uploadFile(FileItem src, FileItem dest, boolean isTask, boolean isStartAfteradd) {
        FILE_ITEM_TYPE destType = whicFileItem(dest);

        switch (destType) {

            case LOCAL_FILE_ITEM:
                break;
            case SMB_FILE_ITEM:
                return uploadFileToSMB((LocalFileItem) src, (SMBFileItem) dest, isTask, isStartAfteradd);
            case REMOTE_FILE_ITEM:
                return uploadFileToRemote((LocalFileItem) src, (RemoteFileItem) dest, isTask, isStartAfteradd);
        }
        return null;
    }

    @Override
    public List uploadFiles(List<FileItem> src, FileItem dest) {
        List<Task> ts = new ArrayList<Task>();
        for (int i = 0; i < src.size(); i++) {
            Task t = uploadFile(src.get(i), dest);
            if (t != null) {
                ts.add(t);
            }
        }
        return ts;
    }

    /**
     * Routes by source and destination type. Local to local becomes a tracked, started local copy.
     * Local to SMB becomes an upload, and SMB to local becomes a download. SMB to SMB becomes an
     * SMB copy task that is added and started without a broadcast here. Any other pair gives null.
     */
    private Task copyFile(FileItem src, FileItem dest) {
        FILE_ITEM_TYPE srcType = whicFileItem(src);
        FILE_ITEM_TYPE destType = whicFileItem(dest);

        switch (srcType) {
            case LOCAL_FILE_ITEM:
                if (destType == FILE_ITEM_TYPE.LOCAL_FILE_ITEM) {
                    return copyFile(src, dest, true, true);
                } else if (destType == FILE_ITEM_TYPE.SMB_FILE_ITEM){
                    return uploadFile(src, dest);
                }
                break;
            case SMB_FILE_ITEM:
                if (destType == FILE_ITEM_TYPE.LOCAL_FILE_ITEM) {
                    return downloadFile(src, dest);
                } else if (destType == FILE_ITEM_TYPE.SMB_FILE_ITEM){
                    Task smbCopy = new TaskCopy(TaskType.TASK_TYPE_SMB_COPY, src, dest);
                    tasks.add(smbCopy);
                    startTask(smbCopy);
                    return smbCopy;
                }

                break;

            default:

        }

        return null;
    }

    /**
     * Returns the live shared tasks list, not a list of only the tasks made here. A broadcast is
     * sent for each task that was made, on top of any broadcast the builder sent.
     */
    public List<Task> copyFiles(List<FileItem> src, FileItem dest) {
        for (int i = 0; i < src.size(); i++) {
            Task task = copyFile(src.get(i), dest);
            if(task != null) {
                sendBroadcase();
            }
        }
        return tasks;
    }

    /**
     * Both flags are false, so the task is neither tracked nor started, and the caller has to run
     * it.
     */
    public Task backupFile(FileItem src, FileItem dest) {
        return uploadFile(src, dest, false, false);
    }

    /**
     * Builds one untracked, unstarted task per item and skips nulls.
     */
    public List backupFiles(List<FileItem> src, FileItem dest) {
        List<Task> ts = new ArrayList<Task>();
        for (int i = 0; i < src.size(); i++) {
            Task t = backupFile(src.get(i), dest);
            if (t != null) {
                ts.add(t);
            }
        }
        return ts;
    }

    /**
     * The SMB download builder. It follows the same add, start and broadcast steps as the upload
     * builders.
     */
    private Task downloadFile(SMBFileItem smbFileItem, LocalFileItem lfileItem, TaskCallBack tcb, boolean isTask, boolean isStartAfteradd) {
        Task task = new TaskSamba(TaskType.TASK_TYPE_SMB_DOWNLOAD, smbFileItem, lfileItem);
        if (isTask) {
            tasks.add(task);
        }
        if (isStartAfteradd) {
            startTask(task);
        }
        sendBroadcase();
        return task;
    }

    @Override
    public Task downloadFile(FileItem src, FileItem dest, boolean isTask, boolean isStartAfterAdded) {
        FILE_ITEM_TYPE srcType = whicFileItem(src);
        if (dest == null) {
            dest = downloadFolderItem;
        }

        switch (srcType) {

            case LOCAL_FILE_ITEM://同类
               return copyFile((LocalFileItem)src, (LocalFileItem)dest, isTask, isStartAfterAdded);
            case SMB_FILE_ITEM:
                return downloadFile((SMBFileItem) src, (LocalFileItem) dest, isTask, isStartAfterAdded);

            case REMOTE_FILE_ITEM:
                return downloadFile((RemoteFileItem) src, (LocalFileItem) dest, isTask, isStartAfterAdded);
        }
        return null;
    }

    private Task downloadFile(RemoteFileItem remoteFileItem, LocalFileItem lfileItem, boolean isTask, boolean isStartAfteradd) {
        return downloadFile(remoteFileItem, lfileItem, null, isTask, isStartAfteradd);
    }

    /**
     * The remote download builder, following the same add, start and broadcast steps as the SMB
     * one.
     */
    private Task downloadFile(RemoteFileItem remoteFileItem, LocalFileItem lfileItem, TaskCallBack tcb, boolean isTask, boolean isStartAfteradd) {
        Task task = new TaskRemote(TaskType.TASK_TYPE_REMOTE_DOWNLOAD, remoteFileItem, lfileItem);
        if (isTask) {
            tasks.add(task);
        }
        if (isStartAfteradd) {
            startTask(task);
        }
        sendBroadcase();
        return task;
    }
    /**
     * Always tagged TASK_TYPE_LOCAL_COPY whatever the item kinds, so the upload and download
     * counts never include it.
     */
    private Task copyFile(FileItem src,FileItem dest, boolean isTask, boolean isStartAfterAdded) {
        Task taskLoacl =  new TaskCopy(TaskType.TASK_TYPE_LOCAL_COPY, src, dest);
        if (isTask) {

            tasks.add(taskLoacl);
        }
        if (isStartAfterAdded) {

            startTask(taskLoacl);
        }
        sendBroadcase();
        return taskLoacl;
    }


    private Task downloadFile(SMBFileItem smbFileItem, LocalFileItem lfileItem, boolean isTask, boolean isStartAfteradd) {
        return downloadFile(smbFileItem, lfileItem, null, isTask, isStartAfteradd);
    }

    /**
     * Used for callback downloads. The task is started but not added to tasks, so it never shows
     * in the counts.
     */
    private Task downloadFile(RemoteFileItem remoteFileItem, LocalFileItem lfileItem, TaskCallBack tcb) {
        return downloadFile(remoteFileItem, lfileItem, tcb, false, true);
    }

    /**
     * Tracked and started, as a plain single download should be.
     */
    private Task downloadFile(SMBFileItem src, LocalFileItem dest) {
        return downloadFile(src, dest, true, true);
    }

    private Task downloadFile(RemoteFileItem src, LocalFileItem dest) {
        return downloadFile(src, dest, true, true);
    }

    @Override
    public Task downloadFile(FileItem src, FileItem dest) {
        final FILE_ITEM_TYPE srcType = whicFileItem(src);
        if (dest == null) {
            dest = downloadFolderItem;
        }

        switch (srcType) {

            case SMB_FILE_ITEM:
                return downloadFile((SMBFileItem) src, (LocalFileItem)dest);

            case REMOTE_FILE_ITEM:
                return downloadFile((RemoteFileItem) src, (LocalFileItem)dest);
        }
        return null;
    }

    @Override
    public List downloadFiles(List<FileItem> src, FileItem dest, boolean isTask, boolean isStartAfterAdded) {
        List<Task> ts = new ArrayList<Task>();
        for (int i = 0; i < src.size(); i++) {
            Task t = downloadFile(src.get(i), dest, isTask, isStartAfterAdded);
            if (t != null) {
                ts.add(t);
            }
        }
        return ts;
    }

    @Override
    public List downloadFiles(List<FileItem> src, FileItem dest) {
        List<Task> ts = new ArrayList<Task>();
        for (int i = 0; i < src.size(); i++) {
            Task t = downloadFile(src.get(i), dest);
            if (t != null) {
                ts.add(t);
            }
        }
        return ts;
    }

    @Override
    public Task downloadFile(FileItem src, FileItem dest, TaskCallBack tcb) {

        final FILE_ITEM_TYPE srcType = whicFileItem(src);

        switch (srcType) {

            case SMB_FILE_ITEM:
                return downloadFile((SMBFileItem) src, (LocalFileItem)dest, tcb, false, true);

            case REMOTE_FILE_ITEM:
                return downloadFile((RemoteFileItem) src, (LocalFileItem)dest, tcb);
        }
        return null;
    }


    @Override
    public void getAllTasks(HlinkCallBack hcb) {
        hcb.success(tasks);
    }




    /**
     * Takes a snapshot, under the list lock, of the SMB and remote upload tasks. Copy tasks are
     * left out.
     */
    private List<Task> getUploadTasks() {
        List<Task> ts = new ArrayList<>();
        synchronized (tasks) {
            for (int i = 0; i < tasks.size(); i++) {
                if (tasks.get(i).getType() == TaskType.TASK_TYPE_SMB_UPLOAD || tasks.get(i).getType() == TaskType.TASK_TYPE_REMOTE_UPLOAD) {

                    ts.add(tasks.get(i));
                }
            }
        }
        return ts;
    }


    @Override
    public void getUploadTasks(HlinkCallBack hcb) {

        List<Task> ts = getUploadTasks();

        hcb.success(ts);
    }

    /**
     * Takes a snapshot, under the list lock, of the SMB and remote download tasks.
     */
    private List<Task> getDownloadTasks() {
        List<Task> ts = new ArrayList<>();
        synchronized (tasks) {
            for (int i = 0; i < tasks.size(); i++) {
                if (tasks.get(i).getType() == TaskType.TASK_TYPE_SMB_DOWNLOAD || tasks.get(i).getType() == TaskType.TASK_TYPE_REMOTE_DOWNLOAD) {

                    ts.add(tasks.get(i));
                }
            }
        }
        return ts;
    }
    /**
     * Counts every state except TASK_STATE_FINISH, so paused and copy tasks are included.
     */
    private List<Task> getunFinishedTasks() {
        List<Task> ts = new ArrayList<>();
        synchronized (tasks) {
            for (int i = 0; i < tasks.size(); i++) {
                if (tasks.get(i).getStatus() != TaskState.TASK_STATE_FINISH) {

                    ts.add(tasks.get(i));
                }
            }
        }
        return ts;
    }

    @Override
    public void getDownloadTasks(HlinkCallBack hcb) {

       hcb.success(getDownloadTasks());
    }

    @Override
    public boolean pauseTask(Task task) {
        if (task != null) {
            return task.pause();
        }
        return false;
    }

    @Override
    public boolean pausetasks(Task[] tasks) {
        for (int i = 0; i < tasks.length; i++) {
            pauseTask(tasks[i]);
        }
        return true;
    }

    @Override
    public boolean pauseAllTask() {
        for (int i = 0; i < tasks.size(); i++) {
            pauseTask(tasks.get(i));
        }

        return true;
    }

    @Override
    public boolean startTask(Task task) {
        if (task != null) {
            task.startTask(false);
        }
        return true;
    }

    @Override
    public boolean startTasks(Task[] task) {
        for (int i = 0; i < task.length; i++) {
            startTask(task[i]);
        }
        return true;
    }

    @Override
    public boolean startAllTask() {
        for (int i = 0; i < tasks.size(); i++) {
            startTask(tasks.get(i));
        }
        return true;
    }


    @Override
    public boolean removeTask(Task task) {
        if (task == null) {
            return false;
        }

        pauseTask(task);
        task.remove();
        tasks.remove(task);
        return true;
    }

    @Override
    public boolean removeTasks(List<Task> tasks) {
        for (int i = 0; i < tasks.size(); i++) {
            removeTask(tasks.get(i));
        }
        return true;
    }

    @Override
    public boolean removeAllTask() {
        pauseAllTask();

        tasks.clear();
        return true;
    }

    @Override
    public List backUp(List list, FileItem remoutFileItem) {
        return this.backupFiles(list, remoutFileItem);
    }


    @Override
    public List copy(List list, FileItem remoutFileItem) {
        return this.copyFiles(list, remoutFileItem);
    }

    @Override
    public int getAllTasksCount() {
        return tasks.size();
    }

    @Override
    public int getUploadTasksCount() {
        return this.getUploadTasks().size();
    }

    @Override
    public int getDownloadTasksCount() {
        return this.getDownloadTasks().size();
    }

    @Override
    public int getunFinishedTasksCount() {
        return this.getunFinishedTasks().size();
    }

    /**
     * Worked out once, when the class loads, from the external storage root.
     */
    private static final String tasksPathStr = Environment.getExternalStorageDirectory().getAbsolutePath()+"/saveTaskList";

    private static final Set<String> TASK_LIST_CLASSES = new HashSet<>(Arrays.asList(
            "java.util.ArrayList", "java.lang.String", "java.lang.Enum", "java.lang.Number",
            "java.lang.Integer", "java.lang.Long", "java.lang.Short", "java.lang.Byte",
            "java.lang.Boolean", "java.lang.Character", "java.lang.Float", "java.lang.Double"));

    /**
     * A two-character name starting with '[' is a primitive array descriptor. For example, "[B"
     * passes, "[Ljava.lang.String;" fails, "java.util.HashMap" fails, and any class in the task
     * package passes.
     */
    private static boolean isTaskListClass(String name) {
        if (name.length() == 2 && name.charAt(0) == '[') {
            return true;
        }
        return TASK_LIST_CLASSES.contains(name) || name.startsWith("com.calberio.nassdk.task.");
    }

    @Override
    public void saveTaskList() {
        List<SaveTaskBean> saveList = new ArrayList<>();

        for (int i = 0; i < tasks.size(); i++) {
            SaveTaskBean saveTaskBean = new SaveTaskBean(tasks.get(i));
            saveList.add(saveTaskBean);
        }
        File file = new File(tasksPathStr);
        if (file.exists()) {
            file.delete();
        }

        try {
            file.createNewFile();
            // The whole list is serialized in memory first, and the file stream is opened only
            // once the bytes exist.
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            ObjectOutputStream oout = new ObjectOutputStream(bout);
            oout.writeObject(saveList);
            oout.flush();
            oout.close();
            bout.close();
            byte[] bytes = bout.toByteArray();

            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(bytes);
                out.flush();
            } finally {
                out.close();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs only while tasks is empty. Any exception, such as a missing file, a rejected class or
     * corrupt data, leaves saveList null, and then nothing is restored.
     */
    public static void loadTaskList() {
        if(tasks.size() > 0) {
            return;
        }

        List<SaveTaskBean> save = null;
        Object saveList = null;
        try {

            File file = new File(tasksPathStr);
            FileInputStream in = new FileInputStream(file);
            try {
                // Each class descriptor in the stream is checked before loading. Any name outside
                // the allowed set throws InvalidClassException and aborts the read.
                ObjectInputStream oin = new ObjectInputStream(in) {
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                        if (!isTaskListClass(desc.getName())) {
                            throw new InvalidClassException(desc.getName(), "unexpected class in task list");
                        }
                        return super.resolveClass(desc);
                    }

                    // Dynamic proxy classes are always rejected.
                    @Override
                    protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                        throw new InvalidClassException("proxy", "unexpected class in task list");
                    }
                };
                saveList = oin.readObject();

                oin.close();
            } finally {
                in.close();
            }
        } catch (Exception e) {
        }

        save = (List<SaveTaskBean>) saveList;

        if (save != null) {
            for (int i = 0; i < save.size(); i++) {
                SaveTaskBean saveTaskBean = save.get(i);

                TaskType taskType = saveTaskBean.getTaskType();
                // Every bean is rebuilt as a local item plus an SMB item on the current device's
                // host, using the stored user name and password.
                LocalFileItem localFileItem = new LocalFileItem(saveTaskBean.getLocalFilePath());
                SMBFileItem smbFileItem = new SMBFileItem(saveTaskBean.getSmbFilePath(),
                        nas.getHost(), SingletonSetting.getInstance().getUserName(), SingletonSetting.getInstance().getPassWord());

                // Only SMB downloads and uploads are restored, through the two-argument methods,
                // which track and start them. Any other saved type is dropped.
                if (taskType == TaskType.TASK_TYPE_SMB_DOWNLOAD) {
                    transferService.downloadFile(smbFileItem, localFileItem);
                } else if (taskType == TaskType.TASK_TYPE_SMB_UPLOAD) {
                    transferService.uploadFile(localFileItem, smbFileItem);
                }

            }
        }

    }


    @Override
    public Backup startBackup(Backup backup) {
        ThreadManager.exec(backup);
        return  backup;
    }

    @Override
    public Backup startCameraBackup(FileItem localCameraFileIte, FileItem bakcupFolderItem, boolean autoBackup) {
        cameraBackup = new ImgBackup(localCameraFileIte, bakcupFolderItem, autoBackup);
        startBackup(cameraBackup);
        return cameraBackup;
    }

    @Override
    public Backup startContactBackup(Context ctx, FileItem remoteFolderItem, boolean autoBackup) {
        contactsBackup = new ContactsBackup(ctx, remoteFolderItem, autoBackup);
        startBackup(contactsBackup);
        return contactsBackup;
    }



    private static String commonMimeType(String types) {
        String common = null;
        for (String t : types.split(",")) {
            if (t.isEmpty()) {
                continue;
            }
            if (common == null) {
                common = t;
            } else if (!common.equals(t)) {
                return "*/*";
            }
        }
        return common != null ? common : "*/*";
    }

    /**
     * An instance field, so each instance runs at most one share at a time.
     */
    Thread shareThread = null;
    @Override
    public void share(final List<FileItem> fileItems, final Context context, final HlinkCallBack callBack) {
       if(shareThread != null && shareThread.isAlive()) {
           callBack.exception(new Exception("current has sharing file"));
           return;
       }

        shareThread = new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<Uri> uriList = new ArrayList<>();
                String types = "";
                for (int i = 0; i < fileItems.size(); i++) {
                    FileItem fileItem = fileItems.get(i);
                    // path and the local item's directory are the same string. path only feeds the
                    // log line.
                    String path = Environment.getExternalStorageDirectory().getAbsoluteFile() + "/HL/";
                    LocalFileItem localFileItem = new LocalFileItem(Environment.getExternalStorageDirectory().getAbsoluteFile() + "/HL/");
                    System.out.println("share path ->" + path + " , local path ->" + localFileItem.getPath() + fileItem.getName());

                    // Both flags are false, so the task is neither tracked nor started, and it
                    // runs only through the run call below.
                    Task shareTask = downloadFile(fileItem, localFileItem, false, false);


                        // run is called directly on the share thread, so items are handled one
                        // after another.
                        shareTask.run();

                    if (fileItems.size() != 0) {
                        // For three items the posted progress is 33, 66 and then 100, because of
                        // integer division.
                        final int totalProgress = ( (i + 1) * 100 / fileItems.size() );
                        if(callBack!= null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                        callBack.success(totalProgress);
                                    }

                                });
                            }

                        }

                    // The Uri is made from the destination folder path and the item's name.
                    uriList.add(Uri.fromFile(new File(localFileItem.getPath() + fileItem.getName())));
                    if (fileItem.getFileType() == FileType.IMG_FILE) {
                        types += "image/*,";
                    } else if (fileItem.getFileType() == FileType.TEXT_FILE) {
                        types += "text/*,";
                    } else if (fileItem.getFileType() == FileType.MEDIA_FILE) {
                        types += "video/*,";
                    } else if (fileItem.getFileType() == FileType.AUDIO_FILE) {
                        types += "audio/*,";
                    } else {
                        types += "application/*,";
                    }
                }
                ArrayList<Uri> shareListUri = uriList;

                final String typeStr = types;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Intent shareIntent = new Intent();
                        // More than one Uri goes as a list extra with ACTION_SEND_MULTIPLE.
                        if (shareListUri.size() > 1) {
                            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, shareListUri);
                        } else {
                            shareIntent.setAction(Intent.ACTION_SEND);
                            // A single file goes by ACTION_SEND, so src must hold at least one
                            // file or get(0) throws.
                            shareIntent.putExtra(Intent.EXTRA_STREAM, shareListUri.get(0));
                        }

                        shareIntent.setType(commonMimeType(typeStr));
                        // Starting an activity from a context that is not an Activity needs
                        // FLAG_ACTIVITY_NEW_TASK.
                        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(Intent.createChooser(shareIntent, context.getResources().getString(R.string.share)));

                    }

                });

            }
        });

        shareThread.start();
    }

    @Override
    public void stopShare() {

        if(shareThread!= null && shareThread.isAlive()) {
           shareThread.interrupt();
        }
    }


}
