package com.calberio.nassdk;

import android.os.Build;

import com.calberio.nassdk.file.FileItem;
import com.calberio.nassdk.file.RemoteFileItem;
import com.calberio.nassdk.file.SMBFileItem;
import com.calberio.utils.ThreadManager;

public class Disk {
	public static final String TAKE_PHOTO_SAVE_PATH = "HLCamera/";
	/**
	 * Build.MODEL gives each phone model its own backup folder; the value is fixed when the class
	 * loads.
	 */
	public static final String PHOTO_PATH = "/Backup/" + Build.MODEL + "/Photo/";
	public static final String CONTACT_PATH = "/Backup/" + Build.MODEL + "/Contacts/";
	private long totalSize;
	private long freeSize;
	private long usedSize;
	private String name;
	private String fileSystem;
	private NasDevice nas;
	FileItem fileItem = null;
	private FileItem backupPhotoItem;
	private FileItem backupContactItem;
    private String basePath;


	public Disk(String name, long totalSize, long freeSize, long usedSize, String fileSystem, NasDevice nas) {
		// substring(4) drops only the leading "/dev", so "/dev/sda1" becomes "/sda1".
		if (name.startsWith("/dev")) {
			this.name = name.substring(4);
		} else {
			this.name = name;
		}
		this.totalSize = totalSize;
		this.freeSize = freeSize;
		this.usedSize = usedSize;
		this.fileSystem = fileSystem;
		this.nas = nas;
		String temp = name;
		if (temp.startsWith("/dev")) {
			temp = temp.replace("/dev", "");
		}
        if(nas.isRemote()){
            basePath = temp+"/";
        }else {
            basePath = "smb://" + nas.getHost() + temp + "/";
        }
	}

	public String getFileSystem() {
		return fileSystem;
	}
	/**
	 * With sync true, the item is built on the caller's thread and returned. Otherwise
	 * ThreadManager runs the build later, and the method returns whatever fileItem holds now,
	 * which may still be null.
	 */
	private FileItem getDiskRootFileItem(boolean sync) {
		if (basePath == null) return null;
		Runnable getFileItemRunnable = new Runnable() {
			@Override
			public void run() {
				if (nas.isRemote()) {
					fileItem = new RemoteFileItem(basePath, true, nas);
				} else {
					if ("guest".equals(SingletonSetting.getInstance().getUserName())){
						if (basePath.endsWith("/")){
							basePath = basePath.substring(0, basePath.length() - 1);
						}
						basePath += "_guest/";
						fileItem = new SMBFileItem(basePath, nas.getHost(), SingletonSetting.getInstance().getUserName(), "guest");
					} else {
						fileItem = new SMBFileItem(basePath, nas.getHost(), SingletonSetting.getInstance().getUserName(), SingletonSetting.getInstance().getPassWord());
					}
				}
			}
		};
		if (sync) {
			getFileItemRunnable.run();
		} else {
			ThreadManager.exec(getFileItemRunnable);
		}
		return fileItem;
	}
	public FileItem getDiskRootFileItem() {
		// The first call builds the root item synchronously; later calls return the cached item.
		if (fileItem == null) {
			fileItem = getDiskRootFileItem(true);
		}
		return fileItem;
	}
	public NasDevice getNas() {
		return nas;
	}
	public long getUsedSize() {
		return usedSize;
	}
	/**
	 * A remote device's folder is reached through the relay, a LAN device's through Samba.
	 */
	private FileItem getFolderItem(String path) {
		if (nas.isRemote()) {
			return new RemoteFileItem(path, true, nas);
		}
		return new SMBFileItem(path, nas.getHost(), SingletonSetting.getInstance().getUserName(), SingletonSetting.getInstance().getPassWord());
	}
	private FileItem getBackupItem(String path) {
		return getFolderItem(basePath + path);
	}
	public FileItem getBackupContactsItem() {
		if(backupContactItem == null) {
			backupContactItem = getBackupItem(CONTACT_PATH);
		}
		// The existence check and folder creation run in the background, so the returned item may
		// not exist on the NAS yet.
		ThreadManager.exec(new Runnable() {
			@Override
			public void run() {
				if (!backupContactItem.exist()) {
					backupContactItem.mkDirs();
				}
			}
		});
		return backupContactItem;
	}
	public FileItem getTakePhotoSavePath() {
		FileItem backupPhotoPath = getBackupPhotoPath();
		// getBackupPhotoPath has already created the photo backup folder synchronously, and the
		// HLCamera folder is then created inside it.
		FileItem takePhotoFolder = getFolderItem(backupPhotoPath.getPath() + TAKE_PHOTO_SAVE_PATH);

		if (!takePhotoFolder.exist()) {
			takePhotoFolder.mkDirs();
		}
		return takePhotoFolder;
	}
	public FileItem getBackupPhotoPath() {
		if (backupPhotoItem == null) {
			backupPhotoItem = getBackupItem(PHOTO_PATH);
		}
		if (!backupPhotoItem.exist()) {
			backupPhotoItem.mkDirs();
		}
		return backupPhotoItem;
	}
	public void setBackupPhotoPath(FileItem backupPhotoPath) {
		this.backupPhotoItem = backupPhotoPath;
	}
	public void setBackupContactPath(FileItem backupContactPath) {
		this.backupContactItem = backupContactPath;
	}
	public int getProgress() {
		if(totalSize > 0) {
			// The percentage is truncated: used 250 of 1000 gives 25. A total of zero or less
			// returns 0, which avoids dividing by zero.
			return (int) (usedSize * 100 / totalSize);
		}
		return 0;
	}
	public String getTotalHumanSize() {
		// The stored sizes are treated as kilobytes, so 2048 becomes 2097152 bytes, which prints
		// as "2.00 MB".
		return convertFileSize(totalSize * 1024);
	}
	public String getUsedHumanSize() {
		return convertFileSize(usedSize * 1024);
	}
	public String getFreeHumanSize() {
		return convertFileSize(freeSize * 1024);
	}
	
	public static String convertFileSize(long size) {
		long kb = 1024;
		long mb = kb * 1024;
		long gb = mb * 1024;
		// Uses the largest unit the size reaches, with two decimals in the default locale. For
		// example, 1536 gives "1.50 KB", and anything under 1024 prints as bytes, such as "512.00
		// B".
		if (size >= gb) {
			return String.format("%.2f GB", (float) size / gb);
		} else if (size >= mb) {
			float f = (float) size / mb;
			return String.format(f > 100 ? "%.2f MB" : "%.2f MB", f);
		} else if (size >= kb) {
			float f = (float) size / kb;
			return String.format(f > 100 ? "%.2f KB" : "%.2f KB", f);
		} else {
            return String.format("%.2f B", (float) size);
        }
	}
	public String getName() {
		return name;
	}
	public long getTotalSize() {
		return totalSize;
	}
	public long getFreeSize() {
		return freeSize;
	}
	@Override
	public String toString() {
		return "Disk [name=" + name + ", totalSize=" + totalSize + ", freeSize=" + freeSize + "]";
	}
}
