/*
 * Backs up the device's contacts by writing all of them to a file in the app cache folder and
 * handing that file to the transfer service for upload to a remote folder. run first counts the
 * local contacts and the entries in the newest remote backup, which is downloaded into the same
 * cache folder to be read. It then loops, backing up when the job is automatic or started by hand.
 * Automatic passes skip when local contacts do not outnumber that remote count.
 */
package com.calberio.nassdk.file;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Environment;

import com.calberio.nassdk.contact.HLContact;
import com.calberio.nassdk.contact.HLContactUtils;
import com.calberio.nassdk.service.transfer.TransferServiceImpl;
import com.calberio.nassdk.task.Task;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * 备份联系人任务 1.线程启动时 备份状态为准备
 * 2.记在本地库联系人数量和远程备份库最新备份记录的联系人数量（每次备份都是保存一个全量模式的联系人副本到文件中，根据最新一次备份联系人文件的记录条数和当前手机存的联系人的数量，得到最新的增量联系人记录条数）
 * 3.如果不是自动备份，也没有手动备份，将不进行备份操作；自动备份时本地联系人没有增加条数也不进行备份
 * 4.备份逻辑：将本地联系人序列化到hlc文件，然后通过TransferService将文件备份到远程备份库
 *
 */
public class ContactsBackup extends Backup {
	Context ctx;
	ContentResolver contentResolver;
	private FileItem destFileItem;
	/**
	 * The constructor replaces this with the context's cache folder, where downloaded backups and
	 * newly written contact files both land.
	 */
	String folderPath = Environment.getDownloadCacheDirectory().getAbsolutePath() + "/";

	public ContactsBackup(Context ctx, FileItem remoteBackupFolder, boolean autoBackup) {
		folderPath = ctx.getCacheDir().getAbsolutePath() + "/";
		remoteFolderItem = remoteBackupFolder;
		this.transferService = TransferServiceImpl.getInstance();
		this.contentResolver = ctx.getContentResolver();
		setAutoBackup(autoBackup);
	}

	/**
	 * 获取远程备份库联系人数量和本地库项目数量
	 *
	 * @param useCache
	 *            true 使用缓存 false 不使用缓存
	 */
	private void getAllCount(boolean useCache) {
		localCount = getContactsCount();
		remoteCount = getRemoteBackupCount(useCache);
	}

	/**
	 * 获取手机联系人数量
	 * 
	 * @return 手机联系人数量 int
	 */
	private int getContactsCount() {
		List<HLContact> hlContact = HLContactUtils.getAllContacts(contentResolver);
		return hlContact.size();
	}

	/**
	 * 获取手机联系人新增的数量，根据远程备份库最新备份的联系人的文件记录的条数和当前手机存的联系人的条数得到最新一次的新增数量
	 * 
	 * @return 返回新增的数量，不大于0时返回0，必须先调用过getAllCount这个方法，才能得到一个近实时的新增数量
	 */
	private int getContactsIncreasedCount() {
		// The raw difference is stored and only the return value is clamped: local 120 and remote
		// 100 give 20, while local 90 and remote 100 store -10 and return 0.
		incresedCount = localCount - remoteCount;
		return incresedCount > 0 ? incresedCount : 0;
	}

	/**
	 * 获取远程备份Item中最后一次备份的记录文件项
	 * 
	 * @param useCache
	 *            是否使用缓存
	 * @return 最后一次备份的远程文件项 FileItem
	 */
	private FileItem getLastContactsFileItem(boolean useCache) {
		List<FileItem> fileItems = remoteFolderItem.listFiles(useCache);
		FileItem lastItem;
		if (fileItems.size() > 0) {
			lastItem = null;
			for (int i = 0; i < fileItems.size(); i++) {
				// Keeps the file with the latest modification time and skips subfolders, so a
				// listing that holds only folders yields null, as an empty one does.
				if (fileItems.get(i).isFile() && (lastItem == null || lastItem.lastModified() < (fileItems.get(i).lastModified()))) {
					lastItem = fileItems.get(i);
				}
			}
		} else {
			return null;
		}
		return lastItem;
	}

	/**
	 * 获取最后一次备份远程联系人数量，如果不使用缓存就用下载下来的方式获取
	 * 
	 * @param useCache
	 *            是否使用缓存
	 * @return 最后一次备份联系人数量 int
	 */
	private int getRemoteBackupCount(boolean useCache) {
		FileItem fileItem;
		// The cached branch reads the newest file already in the cache folder and applies only
		// once a file has been chosen before; if that folder is empty, the previous remoteCount is
		// returned unchanged.
		if (useCache && destFileItem != null) {
			LocalFileItem localFileItem = new LocalFileItem(folderPath);
			List<FileItem> fileItems = localFileItem.listFiles(false);
			if (fileItems.size() > 0) {
				destFileItem = fileItems.get(0);
				for (int i = 1; i < fileItems.size(); i++) {
					if (destFileItem.lastModified() < (fileItems.get(i).lastModified())) {
						destFileItem = fileItems.get(i);
					}
				}
				List<HLContact> hlContact = HLContactUtils.fileToContacts(destFileItem.getPath());
				remoteCount = hlContact.size();
				getContactsIncreasedCount();
				return remoteCount;
			}
		} else {
			// 删除cache目录里面的缓存文件
			LocalFileItem localFileItem1 = new LocalFileItem(folderPath);
			// Emptied first so that the newest file listed after the download is the one just
			// fetched.
			localFileItem1.detele(null);
			// 获取远程库最后一次备份项
			fileItem = getLastContactsFileItem(useCache);
			FileItem localFolderItem = new LocalFileItem(folderPath);
			if (fileItem == null) {
				getContactsIncreasedCount();
				return 0;
			}
			Task task = transferService.downloadFile(fileItem, localFolderItem, false, false);
			// The cache folder is listed right after this call, so the count reflects the download
			// only if the task has finished by the time it returns.
			task.startTask(true);
			localFileItem1 = new LocalFileItem(folderPath);
			List<FileItem> fileItems = localFileItem1.listFiles(false);
			if (fileItems.size() > 0) {
				destFileItem = fileItems.get(0);
				for (int i = 1; i < fileItems.size(); i++) {
					if (destFileItem.lastModified() < fileItems.get(i).lastModified()) {
						destFileItem = fileItems.get(i);
					}
				}
				List<HLContact> hlContact = HLContactUtils.fileToContacts(destFileItem.getPath());
				remoteCount = hlContact.size();
				getContactsIncreasedCount();
			}
		}
		getContactsIncreasedCount();
		return remoteCount;
	}

	/**
	 * 备份新增联系人。isStartBackup 为手动备份标志位，非手动备份时先调用getAllCount查询增量联系人，
	 * 没有新增联系人则不备份。备份时将全量联系人序列化到文件中，然后保存到远程备份库的联系人目录中
	 * 
	 */
	private void backupNewContacts() {
		// A manual start skips the count check and always backs up.
		if (!isStartBackup) {
			getAllCount(true);
			// Reads the unclamped field, so an equal or negative difference both skip the upload.
			if (incresedCount <= 0) {
				setbackupState(HLBackup.BackUpStatus.idle);
				return;
			}
		}

		setbackupState(HLBackup.BackUpStatus.Running);
		List<HLContact> hlContact = HLContactUtils.getAllContacts(contentResolver);
		// A timestamped name keeps each run's full copy as a separate file; the newest by
		// modification time is the one counted next.
		String path = folderPath + "/contact_" + System.currentTimeMillis() + ".hlc";
		HLContactUtils.contactsToFile(hlContact, path);
		List<FileItem> fileItems = new ArrayList<FileItem>();
		FileItem fileItem = new LocalFileItem(path);
		fileItems.add(fileItem);
		Task task = (Task) transferService.backUp(fileItems, remoteFolderItem).get(0);

	}

	@Override
	public void run() {
		setbackupState(HLBackup.BackUpStatus.Prepare);
		getAllCount(false);
		setbackupState(HLBackup.BackUpStatus.idle);
		// Polls every 3 seconds while holding this object's monitor, until the thread is
		// interrupted.
		while (true) {
			synchronized (this) {
				if (isAutoBackup() || isStartBackup) {
					backupNewContacts();
					// Cleared after each pass, so one manual start triggers one backup.
					isStartBackup = false;
				}
				try {
					Thread.sleep(3 * 1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
					// Restores the interrupt flag before ending the thread.
					Thread.currentThread().interrupt();
					return;
				}
			}
		}

	}

	@Override
	public FileItem getSrcFileItem() {
		return null;
	}

	@Override
	public FileItem getRemoteFileItem() {
		return remoteFolderItem;
	}

}
