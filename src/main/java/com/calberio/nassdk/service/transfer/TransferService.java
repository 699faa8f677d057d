package com.calberio.nassdk.service.transfer;

import android.content.Context;

import com.calberio.HlinkCallBack;
import com.calberio.nassdk.callback.TaskCallBack;
import com.calberio.nassdk.file.Backup;
import com.calberio.nassdk.file.FileItem;
import com.calberio.nassdk.task.Task;

import java.util.List;

/**
 * 传输服务
 * <ul>
 * <li>上传</li>
 * <li>下载</li>
 * <li>拷贝</li>
 * <li>备份(文件,通讯录)</li>
 * <li>取消上传</li>
 * <li>取消下载</li>
 * <li>分享NAS资源从NAS中</li>
 * </ul>
 */
public interface TransferService {
	/**下载位置*/
	public static final String TRANSFER_DOWNLOAD_PATH = "/HL/";
	/**
	 * 上传文件
	 * <p>
	 * @param localfile 上传的本地文件
	 * @param destFolder 上传到NAS的目标文件夹
	 * @return Task 上传任务
	 */
	Task uploadFile(FileItem localfile,FileItem destFolder);
	
	/**
	 * 上传文件
	 * <p>
	 * @param localfile 上传的本地文件
	 * @param destFolder 上传到NAS的目标文件夹
	 * @param isSilent 设置是否为静默位置
	 * @return Task 上传任务
	 */
	public Task uploadFile(FileItem localfile, FileItem destFolder,
						   boolean isSilent, boolean isBackground);
	
	/**
	 * 上传文件
	 * <p>
	 * @param localfiles 本地上传文件集合
	 * @param destFolder 上传目标文件夹
	 * @return 上传任务集合
	 */
	List uploadFiles(List<FileItem> localfiles, FileItem destFolder);
	
	/**
	 * 下载文件
	 * <p>
	 * @param file 下载的文件或者文件夹
	 * @param localfile 下载到本地保存的文件
	 * @return Task 下载任务
	 */
	Task downloadFile(FileItem file,FileItem localfile);
	
	/**
	 * 下载
	 * @param file
	 * @param localfile
	 * @return
	 */
	Task downloadFile(FileItem file,FileItem localfile, boolean isSilent, boolean isBackground);
	
	/**
	 * 下载文件
	 * <p>
	 * @param file 下载的文件或者文件夹
	 * @param localfile 下载到本地保存的文件
	 * @param cb 任务回调函数
	 * @return Task 下载任务
	 */
	public Task downloadFile(FileItem file,FileItem localfile,TaskCallBack cb);
	
	/**
	 * 下载文件s
	 * <p>
	 * @param files 下载的文件或者文件夹集合
	 * @param destpath 下载到本地保存的位置
	 * @return 下载任务集合
	 */
	public List downloadFiles(final List<FileItem> files,FileItem destpath);
	
	/**
	 * 下载文件
	 * @param files
	 * @param destpath
	 * @param isSilent 二次下载
	 * @return
	 */
	public List downloadFiles(final List<FileItem> files,FileItem destpath, boolean isSilent, boolean isBackground);
	/**
	 * 拷贝文件从NAS
	 * <p>
	 * @param items 拷贝的文件集合
	 * @param targetitem 拷贝的目标文件夹
	 * @return 拷贝任务集合
	 */
	List copy(List items,FileItem targetitem);
	
	/**
	 * 备份文件到NAS
	 * <p>
	 * @param items 备份的文件集合
	 * @param targetitem 备份的目标文件夹
	 * @return 备份任务集合
	 */
	List backUp(List items, FileItem targetitem);
	
	/**
	 * 全部任务
	 * @return
	 */
	int getAllTasksCount();
	
	/**
	 * 获取下载任务
	 * @return
	 */
	int getDownloadTasksCount();
	
	/**
	 * 获取上传任务
	 * @return
	 */
	int getUploadTasksCount();
	
	/**
	 * 未完成任务
	 * @return
	 */
	int getunFinishedTasksCount();
	
	/**
	 * 获取全部任务列表
	 * @param cb callback call with an ArrayList of Task.
	 */
	void getAllTasks(HlinkCallBack cb);
	
	/**
	 * 获取下载任务列表
	 * @param cb callback call with an ArrayList of Task.
	 */
	void getDownloadTasks(HlinkCallBack cb);
	
	/**	
	 * 获取上传任务列表
	 * @param cb callback call with an ArrayList of Task.
	 */
	void getUploadTasks(HlinkCallBack cb);
	
	/**
	 * 开始任务
	 * <p>
	 * @param task 开始的任务
	 */
	boolean startTask(Task task);
	
	/**
	 * 启动多个任务
	 * <p>
	 * @param task 开始的任务集合
	 */
	boolean startTasks(Task[] task);
	
	/**
	 * 开始全部任务
	 */
	boolean startAllTask();
	
	/**
	 * 暂停任务
	 * <p>
	 * @param task 暂停的任务
	 */
	boolean pauseTask(Task task);
	
	/**
	 * 暂停多个任务
	 * <p>
	 * @param tasks 暂停的任务集合
	 */
	boolean pausetasks(Task[] tasks);
	
	/**
	 * 暂停全部任务
	 */
	boolean pauseAllTask();
	
	/**
	 * 移除任务
	 * <p>
	 * @param task 移除的任务
	 */
	boolean removeTask(Task task);
	
	/**
	 * 
	 * @param tasks
	 * @return
	 */
	boolean removeTasks(List<Task> tasks);
	
	/**
	 * 移除全部任务
	 */
	boolean removeAllTask();
	
	/**
	 * 分享NAS文件
	 * <p>
	 * @param fileinfos 分享的任务集合
	 * @param context 
	 * @param cb 分享任务结果回调函数
	 */
	void share(List<FileItem> fileinfos, Context context,HlinkCallBack cb);
	
	/**
	 * 备份文件
	 * <p>
	 * 支持多目录,支持分隔符*，支持文件
	 * @param backup 备份信息
	 * @return backup NAS文件
	 */
	Backup startBackup(Backup backup);
	
	/**
	 * 备份相机目录
	 * <p>
	 * @param camdir 相机目录
	 * @param targetdir 备份到NAS的目标文件夹
	 * @param backupprevious 是否备份所有图片
	 * @return backup NAS文件
	 */
	Backup startCameraBackup(FileItem camdir, FileItem targetdir,
							 boolean backupprevious);
	
	/**
	 * 备份通讯录
	 * <p>
	 * @param context
	 * @param targetdir 备份到NAS的目标文件夹
	 * @param backupprevious 是否备份所有通讯录
	 * @return backup NAS文件
	 */
	Backup startContactBackup(Context context, FileItem targetdir,
							  boolean backupprevious);
	
	
	/**
	 * 保存任务列表
	 */
	void saveTaskList();
	
	/**
	 * 停止分享
	 */
	void stopShare();
}
