/*
 * Android service that backs up the device's contacts to a cloud folder and reports its state to
 * observers. A thread started in onCreate loads saved settings, waits for contact permission,
 * scans contacts, waits for a destination folder, then reads the newest cloud backup. A second
 * thread checks every few seconds and starts a backup when auto-backup is on and the device has
 * more contacts than the cloud copy. A backup writes contacts to a temporary file, uploads it,
 * rereads the cloud copy and saves settings. One shared BackupInfo is pushed to observers reached
 * through the binder.
 */
package com.calberio.nassdk.service.backup;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;

import com.calberio.nassdk.R;
import com.calberio.nassdk.contact.HLContact;
import com.calberio.nassdk.contact.HLContactUtils;
import com.calberio.nassdk.file.FileItem;
import com.calberio.nassdk.file.LocalFileItem;
import com.calberio.nassdk.service.transfer.TransferService;
import com.calberio.nassdk.service.transfer.TransferServiceImpl;
import com.calberio.nassdk.task.Task;
import com.calberio.nassdk.utils.HLToastUtil;
import com.calberio.utils.ThreadManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Uses HLContact as the element type. The fields below are shared by the loading thread, the
 * auto-backup loop and backup runs started by callers.
 */
public class ContactBackupServiceImpl extends Service implements ContactBackupService<HLContact> {
	TransferService transferService = TransferServiceImpl.getInstance();
	FileItem destFileItem = null;
	/**
	 * Newest cloud backup file found by the last getCloudAllContact call. The auto loop rereads
	 * the cloud when this file stops existing.
	 */
	private FileItem lastContactFileItem;

	/**
	 * Contacts from the last successful device scan. Its size becomes srcCount in updateInfo.
	 */
	List<HLContact> allContacts = new LinkedList<>();
	/**
	 * Contacts parsed from the newest cloud file, replaced under its own monitor through
	 * replaceCloudContacts.
	 */
	List<HLContact> cloudContacts = new LinkedList<>();

	Boolean autoBackup = false;
	/**
	 * Formatted time of the last completed backup, persisted by save and restored by load.
	 */
	String lastTime = "";
	// Set in onDestroy; ends the auto-backup loop.
	private volatile boolean destroyed = false;

	/**
	 * A Handler built without a Looper argument posts to the Looper of the thread that creates the
	 * service, so the permission toast appears there rather than on the worker threads that send
	 * message 0.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				HLToastUtil.createToast(ContactBackupServiceImpl.this,
						ContactBackupServiceImpl.this.getResources().getString(R.string.no_contacts_permissions))
						.show();
			}
		}

	};

	// 锁，避免相同操作同时发生
	Lock lock = new ReentrantLock();

	/**
	 * Single status object reused for every notification. Observers receive this same instance
	 * each time.
	 */
	BackupInfo info = new BackupInfo();
	Observable observale = new ContactBackupObservable();
	Binder binder = new ContactBackupBinder();

	/**
	 * On-disk form of the settings. Keep serialVersionUID unchanged, or files written earlier fail
	 * to deserialize and load deletes them.
	 */
	static class ContactBackupConfigure implements Serializable {
		private static final long serialVersionUID = 2933452274183229570L;
		Boolean autoBackup;
		String lastTime = "";
	}

	/**
	 * Restores autoBackup and lastTime from Backup/contact in the app's external files directory,
	 * and returns quietly when the directory or file is absent.
	 */
	public void load() {
		File backupDir = this.getExternalFilesDir("Backup");
		if (!backupDir.exists()) {
			return;
		} else {
			File backupFile = new File(backupDir, "contact");
			if (!backupFile.exists()) {
				return;
			}
			FileInputStream fileInputStream = null;
			ObjectInputStream objectInputStream = null;
			// Stays false on any open, read or cast failure, which makes the finally block delete
			// the file.
			boolean flag = false;
			try {
				fileInputStream = new FileInputStream(backupFile);
				objectInputStream = new ObjectInputStream(fileInputStream);
				ContactBackupConfigure configure = (ContactBackupConfigure) objectInputStream.readObject();
				this.autoBackup = configure.autoBackup;
				this.lastTime = configure.lastTime;

				flag = true;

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
					if (objectInputStream != null) {
						objectInputStream.close();
					}
					if (fileInputStream != null) {
						fileInputStream.close();
					}

				} catch (IOException e) {
					e.printStackTrace();
				}
				// 读取失败时删除损坏的配置文件
				if (!flag) {
					backupFile.delete();
				}
			}
		}

	}

	/**
	 * Writes the current autoBackup and lastTime to the same file load reads, creating the
	 * directory and file first. A failed createNewFile skips the write.
	 */
	public void save() {
		File backupDir = this.getExternalFilesDir("Backup");
		if (!backupDir.exists()) {
			backupDir.mkdirs();
		}
		File backupFile = new File(backupDir, "contact");
		if (!backupFile.exists()) {
			try {
				backupFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
		}

		ObjectOutputStream objectOutputStream = null;
		OutputStream outputStream = null;
		try {
			ContactBackupConfigure configure = new ContactBackupConfigure();
			configure.autoBackup = this.autoBackup;
			configure.lastTime = this.lastTime;

			// FileOutputStream truncates the file, so each save fully replaces the previous
			// settings.
			outputStream = new FileOutputStream(backupFile);
			objectOutputStream = new ObjectOutputStream(outputStream);
			objectOutputStream.writeObject(configure);

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (objectOutputStream != null) {
					objectOutputStream.close();
				}
				if (outputStream != null) {
					outputStream.close();
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public List<HLContact> scanAllContact() {
		List<HLContact> hlContacts = new ArrayList<HLContact>();
		ContentResolver contentResolver = getContentResolver();
		// A missing resolver yields an empty list, not null, so callers treat it as zero contacts
		// and show no permission toast.
		if (contentResolver == null) {
			return hlContacts;
		}
		// Without READ_CONTACTS this returns null. Callers show the permission
		// toast only when they get null.
		if (!hasPersiomiss()) {
			return null;
		}
		// Queries every contact row. A null cursor is also reported as null.
		Cursor cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
		if (cursor == null) {
			return null;
		} else if (cursor.moveToFirst()) {
			int contactIdIndex = cursor.getColumnIndex(ContactsContract.Contacts._ID);
			int nameIndex = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
			// During a backup this row count becomes srcCount, the denominator for progress below.
			int contactCount = cursor.getCount();
			if (info.getStatus() == BackupStatus.BACKING) {
				info.setSrcCount(contactCount);
			}
			do {
				HLContact hlContact = new HLContact();
				// 获取联系人ID
				String contactId = cursor.getString(contactIdIndex);
				hlContact.setContactId(contactId);
				// 获取联系人姓名
				String name = cursor.getString(nameIndex);
				hlContact.setName(name);

				// 查看联系人是否有电话号码,有则获取联系人电话号码
				int hasNumber = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
				// Phones come from a separate query per contact, filtered by contact id, and the
				// array is sized from that cursor's count.
				if (hasNumber > 0) {
					Cursor phone = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
							ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + contactId, null, null);
					int phoneRealCnt = phone.getCount();
					int phoneCnt = 0;
					String[] phoneNusmbers = new String[phoneRealCnt];
					if (phone.moveToFirst()) {
						do {
							String phoneNumber = phone.getString(phone.getColumnIndex("data1"));
							phoneNusmbers[phoneCnt] = phoneNumber;
							phoneCnt++;
						} while (phone.moveToNext());
					}
					phone.close();
					hlContact.setPhones(phoneNusmbers);
				}
				// Emails are queried for every contact. The loop starts before the first row, so
				// moveToNext visits each row once.
				Cursor emails = contentResolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
						ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=" + contactId, null, null);
				if (emails.getCount() > 0) {
					int emailIndex = emails.getColumnIndex("data1");
					String[] contactEmails = new String[emails.getCount()];
					int j = 0;
					while (emails.moveToNext()) {
						String email = emails.getString(emailIndex);
						contactEmails[j] = email;
						j++;
					}
					hlContact.setEmails(contactEmails);
				}
				emails.close();
				hlContacts.add(hlContact);
				info.setAuto(autoBackup);
				// While backing up, cloudCount counts scanned contacts: with srcCount 200 and 50
				// scanned, progress is 50 * 100 / 200 = 25. While loading, srcCount grows with
				// each row so observers see a running count.
				if (info.getStatus() == BackupStatus.BACKING) {
					info.setCloudCount(hlContacts.size());
					if (info.getSrcCount() > 0) {
						int progress = info.getCloudCount() * 100 / info.getSrcCount();
						info.setProgress(progress);
					}
					observale.notifyObservers(info);
				} else if (info.getStatus() == BackupStatus.LOADING) {
					info.setSrcCount(hlContacts.size());
					observale.notifyObservers(info);
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
		return hlContacts;
	}

	@SuppressLint("NewApi")
	@Override
	public boolean hasPersiomiss() {
		return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
	}

	@Override
	public synchronized List<HLContact> getCloudAllContact() {
		if (getDestFolder() == null) {
			return null;
		}

		// 取云端目录中最新修改的联系人备份文件
		lastContactFileItem = null;
		List<FileItem> fileItems = destFileItem.listFiles(false);
		// Picks the file with the greatest lastModified. On a tie, the file listed earlier is
		// kept.
		if (fileItems.size() > 0) {
			lastContactFileItem = fileItems.get(0);
		}
		for (FileItem fileItem : fileItems) {
			if (fileItem.lastModified() > lastContactFileItem.lastModified()) {
				lastContactFileItem = fileItem;
			}
		}
		if (lastContactFileItem != null) {
			// task.run executes the download on this thread, so the file is already in the
			// external cache directory when it is parsed by name.
			Task task = transferService.downloadFile(lastContactFileItem, new LocalFileItem(getExternalCacheDir()),
					false, false);
			task.run();
			String fileNmae = getExternalCacheDir().getAbsolutePath() + '/' + lastContactFileItem.getName();
			return HLContactUtils.fileToContacts(fileNmae);

		}
		return null;
	}

	private void startContactBackup() {
		ThreadManager.exec(new Runnable() {

			@Override
			public void run() {
				// tryLock makes a second backup request return at once instead of queueing while
				// one is running.
				if (lock.tryLock()) {
					try {
					info.setStatus(BackupStatus.BACKING);
					// Status must already be BACKING so that scanAllContact reports progress
					// during the scan.
					List<HLContact> contacts = scanAllContact();
					if (contacts == null) {
						handler.sendEmptyMessage(0);
						updateInfo(BackupStatus.STOPED);
						return;
					} else {
						File cacheFile = getExternalCacheDir();
						// Timestamped name under the external cache directory, in the form
						// contact_<millis>.hlc.
						String fileName = cacheFile.getAbsolutePath() + "/contact_" + System.currentTimeMillis() + ".hlc";
						HLContactUtils.contactsToFile(contacts, fileName);
						Task task = transferService.uploadFile(new LocalFileItem(fileName), getDestFolder(), false,
								false);
						// The upload runs synchronously, and the temporary file is deleted only
						// after it returns.
						task.run();
						new LocalFileItem(fileName).detele();
					}
					// Rereads the newest cloud file to refresh cloudContacts after the upload.
					List<HLContact> uploadContacts = getCloudAllContact();
					if (uploadContacts != null) {
						replaceCloudContacts(uploadContacts);
					}
					if (contacts != null) {
						allContacts.clear();
						allContacts.addAll(contacts);
					}
					// lastTime is set and saved before COMPELETED is published, so observers
					// receive the new time.
					String time = getCurrentTime();
					lastTime = time;
					save();
					updateInfo(BackupStatus.COMPELETED);
					} finally {
						lock.unlock();
					}
				}
			}
		});
	}

	/**
	 * Uses the default locale and time zone with pattern yyyy-MM-dd HH:mm:ss. A new
	 * SimpleDateFormat per call means no formatter instance is shared between threads.
	 */
	private String getCurrentTime() {
		long time = System.currentTimeMillis();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date d1 = new Date(time);
		String t = format.format(d1);
		return t;
	}

	/**
	 * Null input empties the list, so a missing or empty cloud folder shows zero cloud contacts.
	 */
	private void replaceCloudContacts(List<HLContact> contacts) {
		synchronized (cloudContacts) {
			cloudContacts.clear();
			if (contacts != null) {
				cloudContacts.addAll(contacts);
			}
		}
	}

	@Override
	public void backup() {
		startContactBackup();
	}

	/**
	 * Started once, from onCreate.
	 */
	private void autoContactBackup() {

		ThreadManager.exec(new Runnable() {
			@Override
			public void run() {
				// Runs until the service is destroyed, checking about every 5 seconds.
				while (!destroyed) {
					FileItem lastFile = lastContactFileItem;
					// If the remembered cloud file has disappeared, the cloud list is reloaded and
					// observers are told, without a change of status.
					if (lastFile != null && !lastFile.exist()) {
						List<HLContact> uploadContacts = getCloudAllContact();
						replaceCloudContacts(uploadContacts);
						updateInfo(info.getStatus());
					}
					// A backup needs the destination folder the screen sets.
					if (autoBackup && getDestFolder() != null) {
						if (hasPersiomiss()) {

							List<HLContact> uploadContacts = getCloudAllContact();
							replaceCloudContacts(uploadContacts);

							// Compares the live device count with the cloud copy: 120 on the
							// device against 118 in the cloud starts a backup. An equal or smaller
							// count does not, so deletions alone never trigger one.
							int contactsCount = HLContactUtils.getContactsCount(getContentResolver());
							if (contactsCount > cloudContacts.size()) {
								// autoBackup is read again because setAutoBackup, on another
								// thread, can clear it during the cloud download.
								if (autoBackup) {
									startContactBackup();
								}
							}

						}
					}
					// 等待下一轮检查，或被 setAutoBackup 唤醒
					synchronized (lock) {
						// wait and notify use the Lock object's intrinsic monitor, which is
						// separate from its tryLock state. setAutoBackup and onDestroy notify it
						// to cut the 5 second wait short.
						try {
							lock.wait(5000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

				}

			}
		});

	}

	/**
	 * 设置自动备份状态
	 * 
	 * @param auto
	 */
	@Override
	public void setAutoBackup(boolean auto) {
		// Only enabling wakes the loop, so the new setting is acted on at once. Disabling just
		// lets the next check skip the backup.
		autoBackup = auto;
		if (auto) {
			synchronized (lock) {
				lock.notify();
			}
		}
		updateInfo(info.getStatus());
		// Persists the flag right away, so load restores it when the service next starts.
		save();
	}

	/**
	 * 获取备份文件夹
	 * 
	 * @return 备份文件夹
	 */
	@Override
	public FileItem getDestFolder() {
		return this.destFileItem;
	}

	/**
	 * 设置备份文件夹
	 * 
	 * @param fileItem
	 */
	@Override
	public void setDestFolder(FileItem fileItem) {
		// The loading thread polls for a non-null folder every 500 ms, so setting one lets that
		// thread continue.
		destFileItem = fileItem;
	}

	@Override
	public IBinder onBind(Intent intent) {

		// Each bind returns a new binder, and each one exposes this service and the same
		// observable.
		return new ContactBackupBinder();
	}

	public class ContactBackupBinder extends Binder {
		public ContactBackupService getBackupService() {
			return ContactBackupServiceImpl.this;
		}

		public Observable getBackupServiceObservable() {
			return observale;
		}
	}

	/**
	 * java.util.Observable notifies only after setChanged, so notifyObservers sets it on every
	 * call. With no observers, nothing is sent.
	 */
	public class ContactBackupObservable extends Observable {
		@Override
		public void addObserver(Observer observer) {
			super.addObserver(observer);
			// A finished backup is reset to IDLE when an observer attaches, and the current info
			// is pushed at once instead of waiting for the next update.
			if (info.getStatus() == BackupStatus.COMPELETED) {
				info.setStatus(BackupStatus.IDLE);
			}
			notifyObservers(info);

		}

		@Override
		public void notifyObservers(Object data) {
			if (countObservers() > 0) {
				setChanged();
				super.notifyObservers(data);
			}
		}
	}

	/**
	 * Replaces the scan-time counts with list sizes: srcCount becomes the device contact count and
	 * cloudCount the cloud contact count.
	 */
	private void updateInfo(BackupStatus status) {
		info.setAuto(this.autoBackup);
		info.setStatus(status);
		info.setSrcCount(allContacts.size());
		info.setCloudCount(cloudContacts.size());
		info.setLastTime(lastTime);
		observale.notifyObservers(info);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		ThreadManager.exec(new Runnable() {
			@Override
			public void run() {
				info.setStatus(BackupStatus.LOADING);
				load();

				// Observers get the LOADING info every 500 ms until permission is granted, and
				// this thread blocks until then.
				while (!hasPersiomiss()) {
					observale.notifyObservers(info);
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				List<HLContact> contacts = scanAllContact();
				// Null here means the cursor query failed. The thread ends with STOPED and never
				// reads the cloud.
				if (contacts == null) {
					handler.sendEmptyMessage(0);
					updateInfo(BackupStatus.STOPED);
					return;
				} else {
					allContacts.clear();
					allContacts.addAll(contacts);
				}
				while (getDestFolder() == null) {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				List<HLContact> uploadedContacts = getCloudAllContact();
				replaceCloudContacts(uploadedContacts);
				// IDLE is published only after both lists are filled.
				updateInfo(BackupStatus.IDLE);
			}
		});

		// The auto loop starts right away, alongside loading, and starts no backup until a folder
		// is set.
		autoContactBackup();
	}

	@Override
	public void onDestroy() {
		// Setting the flag and then notifying lets the auto loop exit without waiting out its 5
		// second pause.
		destroyed = true;
		synchronized (lock) {
			lock.notify();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		return super.onStartCommand(intent, flags, startId);
	}

}
