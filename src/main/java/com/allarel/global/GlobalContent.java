/*
 * Process-wide facade whose instance methods forward settings, device lists, sort order, download
 * paths and backup control to a SingletonSetting, returning its results unchanged. getInstance
 * creates the single instance on its first call and only then fills the static settings reference.
 * Every call here, the static backup methods included, therefore depends on getInstance having run
 * at least once; before that, settings is null and any forwarded call throws NullPointerException.
 */
package com.allarel.global;

import android.content.Context;

import com.calberio.device.api.Device;
import com.calberio.nassdk.NasDevice;
import com.calberio.nassdk.SingletonSetting;
import com.calberio.nassdk.file.Backup;
import com.calberio.nassdk.file.FileItem;
import com.calberio.nassdk.utils.SortType;

import java.util.List;

import org.json.JSONArray;

public class GlobalContent {

	private static GlobalContent globalContent;
	/**
	 * Static and shared with the static methods below; set only inside getInstance.
	 */
	private static SingletonSetting settings;
	
	private NasDevice currentDevice;
	
	
	public boolean isRemote(){
		return settings.isRemote();
	}
	
	public void saveDeivces(JSONArray jsonDevices) {
		settings.saveDeivces(jsonDevices);		
	}
	
	public void saveDeivces(List<Device> devList) {
		settings.saveDeivces(devList);
		
	}
	
	public List<Device> getDevice(){
		return settings.getDevice();
	}
	
	/**
	 * Check-then-create: the first call builds the instance and fetches the setting singleton, and
	 * later calls return the cached instance without touching settings again.
	 */
	public static GlobalContent getInstance(){
		if(globalContent != null){
			return globalContent;
		}
		
		globalContent = new GlobalContent();
		
		settings = SingletonSetting.getInstance();
		
		
		return globalContent;
	}
	
	
	public boolean isAutoDelete() {
		return settings.isAutoDelete();
	}
	
	public void setAutoDelete(boolean isAutoDelete) {
		settings.setAutoDelete(isAutoDelete);	
	}

	
	public boolean isPreview() {
		return settings.isPreview();
	}
	
	public void setPreview(boolean preiview) {
		settings.setPreview(preiview);
	}
	
	public NasDevice getCurrentDevice() {
		return settings.getCurrentDevice();
	}
	
	public void setCurrentDevice(NasDevice currentDevice) {
		settings.setCurrentDevice(currentDevice);
	}

	
	public void setAutoPhotoBackup(boolean isAutoPhotoBackup) {
		settings.setAutoPhotoBackup(isAutoPhotoBackup);

	}
	
	public void setAutoFolderBackup(boolean isAutoFolderBackup) {
		settings.setAutoFolderBackup(isAutoFolderBackup);
	}
	
	public void setAutoContactBackup(boolean isAutoContactBackup) {
		settings.setAutoContactBackup(isAutoContactBackup);	
	}

	public FileItem getDownloadFolderFileItem() {
		return settings.getDownloadFolderFileItem();
	}
	
	
	public String getDownloadFolderPath() {
		return settings.getDownloadFolderPath();
	}
	
	public boolean setDownloadFolderPath(String downloadFolderPath) {
		return settings.setDownloadFolderPath(downloadFolderPath);
	}
	
	
	//file
	public void setSortType(int sortOrder, boolean sortByDesc) {
		settings.setSortType(sortOrder, sortByDesc);
	}
	
	public void setSortType(SortType sortType) {
		settings.setSortType(sortType);
	}
	
	public SortType getSortType() {
		return settings.getSortType();
	}
	
	public boolean isSortByDesc() {
		return settings.isSortByDesc();
	}
	
	public FileItem getRootMoblieFileItem() {
		return settings.getRootMoblieFileItem();
	}

	public FileItem getLoaclPhotoFolderPath() {
		return settings.getLoaclPhotoFolderPath();
	}
	/**
	 * The context is passed straight through, and the list is whatever the setting object builds
	 * for it.
	 */
	public List<FileItem> getMountedCards(Context ctx){
		return settings.getMountedCards(ctx);
	}


	public boolean isAutoPhotoBackup() {
		return settings.isAutoPhotoBackup();
	}
	
	public boolean isAutoFolderBackup() {
		return settings.isAutoFolderBackup();
	}

	public boolean isAutoContactBackup() {
		return settings.isAutoContactBackup();
	}
	
	/**
	 * Returns the Backup that the setting object starts, with the force flag passed through
	 * unchanged.
	 */
	public Backup startContactsBackup(Context context, boolean force) {
		return settings.startContactsBackup(context, force);
	}
	
	/**
	 * Static like the other backup setters, yet it still reads the settings field, so it works
	 * only after getInstance has been called.
	 */
	public static void setCameraBackup(Backup cameraBackup) {
		settings.setCameraBackup(cameraBackup);
	}	
	
	public Backup startCameraBackup(boolean force) {
		return settings.startCameraBackup(force);
	}

	public static void setContactsBackup(Backup contactsBackup) {
		settings.setContactsBackup(contactsBackup);
	}
	
	public static Backup getFolderBackup() {
		return settings.getFolderBackup();
	}
	
	public static void setFolderBackup(Backup folderBackup) {
		settings.setFolderBackup(folderBackup);
	}


	public FileItem getPhotoAlbumFileItem() {
		return settings.getPhotoAlbumFileItem();
	}


	public FileItem getTakePhotoFileItem() {
		return settings.getTakePhotoFileItem();
	}
	
}
