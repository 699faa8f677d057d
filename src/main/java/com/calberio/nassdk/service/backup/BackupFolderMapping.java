/*
 * Pairs a source folder with its backup destination and works out which image and media files
 * still need copying. getIncreasedItems compares the two listings by file name and size and caches
 * the result. refresh relists both folders and clears that cache so the next call recomputes it.
 */
package com.calberio.nassdk.service.backup;

import com.calberio.nassdk.file.FileItem;
import com.calberio.nassdk.utils.FileType;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class BackupFolderMapping {
	FileItem srcFolder;
	FileItem destFolder;
	List<FileItem> increasedItems = new LinkedList<>();
	/**
	 * Volatile so the first check, made outside the lock, sees a result another thread finished
	 * building.
	 */
	volatile boolean cached = false;

	public BackupFolderMapping(FileItem srcFolder, FileItem destFolder) {
		super();
		this.srcFolder = srcFolder;
		this.destFolder = destFolder;
	}

	public FileItem getSrcFolder() {
		return srcFolder;
	}

	public FileItem getDestFolder() {
		return destFolder;
	}

	public List<FileItem> getLocalItems() {
		List<FileItem> localItems = srcFolder.listFiles(new FileType[] { FileType.IMG_FILE, FileType.MEDIA_FILE });

		return localItems;
	}

	public List<FileItem> getCloudItems() {
		List<FileItem> cloudItems = destFolder.listFiles(new FileType[] { FileType.IMG_FILE, FileType.MEDIA_FILE });
		return cloudItems;

	}

	public List<FileItem> getIncreasedItems() {
		if (!cached) {
			// The list itself is the monitor, and the second check stops two threads from both
			// filling it.
			synchronized (increasedItems) {
				if (cached) {
					return increasedItems;
				}
				// With no existing destination, every local image or media file counts as new, and
				// this result is not cached.
				if (destFolder == null || !destFolder.exist()) {
					return getLocalItems();
				}
				List<FileItem> cloudItems = getCloudItems();
				Map<String, FileItem> cItemsMap = new HashMap<>(cloudItems.size());
				for (FileItem fileItem : cloudItems) {
					cItemsMap.put(fileItem.getName(), fileItem);
				}
				List<FileItem> localItems = getLocalItems();
				for (FileItem fileItem : localItems) {
					FileItem cloudItem = cItemsMap.get(fileItem.getName());
					// A file is new if no cloud file has its name or the sizes differ: local a.jpg
					// of 2048 bytes against cloud a.jpg of 1024 bytes is copied again.
					if (cloudItem == null || cloudItem.getSize() != fileItem.getSize()) {
						increasedItems.add(fileItem);
					}
				}
				cached = true;
			}
		}
		return increasedItems;
	}

	/**
	 * 刷新文件信息,包括本地和云端，最后清空增量文件缓存
	 */
	public void refresh() {
		srcFolder.listFiles(false);
		if (destFolder != null) destFolder.listFiles(false);
		synchronized (increasedItems) {
			increasedItems.clear();
			cached = false;
		}

	}

}
