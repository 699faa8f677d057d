/*
 * Hosts one upload screen chosen by the file type passed in the launching intent. onCreate checks
 * storage permission, reads the "fileType" extra and fetches the optional FileItem cached under
 * the "paramsKey" extra. Each onResume maps the type to a tag and replaces the content of
 * R.id.ll_upload with a new fragment stored under that tag. getCurrentFragment and the back-key
 * handling then look that fragment up.
 */
package com.allarel.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.Window;

import com.allarel.R;
import com.allarel.fragment.MusicUploadFragment;
import com.allarel.fragment.PhotoUploadFragment;
import com.allarel.fragment.base.BaseFragment;
import com.calberio.nassdk.file.FileItem;
import com.calberio.nassdk.utils.CheckPermissionsUtils;
import com.calberio.nassdk.utils.FileType;
import com.calberio.nassdk.utils.ParamsCached;

import java.util.HashMap;
import java.util.Map;

public class UploadActivity extends FragmentActivity {

	public boolean isFenLei = false;
	private FragmentManager fm;
	/**
	 * Keyed by fragment tag; each onResume overwrites the entry with the newly created fragment,
	 * so lookups return the latest instance.
	 */
	private Map<String, BaseFragment> mFragmentPagers = new HashMap<String, BaseFragment>();
	private FileItem fileItem;
	private FileType fileType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_upload);
		CheckPermissionsUtils.verifyStoragePermissions(this);
		Intent intent = getIntent();
		fileType = (FileType) intent.getSerializableExtra("fileType");
		String key = intent.getStringExtra("paramsKey");
		// Stays null when nothing is cached under the key, and getFileItem then returns null.
		Object object = ParamsCached.getParams(key);
		if(object != null){
			fileItem = (FileItem) object;
		}
	}
	
	public FileItem getFileItem(){
		return fileItem;
	}
	
	public Fragment getCurrentFragment(){
		return mFragmentPagers.get(getUploadFragmentTag(fileType));
	}

	@Override
	protected void onResume() {
		super.onResume();
		String tag = getUploadFragmentTag(fileType);
		showUploadFragment(tag, fileType);
	}
	
	/**
	 * Besides returning the tag, this writes the shared tag field. A type not matched below leaves
	 * the field as set by the previous call or by setTag and returns that value. Example:
	 * AUDIO_FILE gives "music", while TEXT_FILE and APPLICATION_FILE both give "document".
	 */
	private String getUploadFragmentTag(FileType fileType){
		if (null == fileType) {
			return "file";
		}
		if (fileType == FileType.IMG_FILE) {
			tag = "photo";
		} else if (fileType == FileType.MEDIA_FILE) {
			tag = "video";
		} else if (fileType == FileType.AUDIO_FILE) {
			tag = "music";
		} else if (fileType == null) {
			tag = "file";
		} else if (fileType == FileType.ZIP_FILE) {
			tag = "zip";
		} else if (fileType == FileType.TEXT_FILE||fileType==FileType.APPLICATION_FILE) {
			tag = "document";
		}
		return tag;
		
	}

	public void setTag(String msg) {
		tag = msg;
	}

	private String tag;

	/**
	 * Every tag except "photo" uses MusicUploadFragment with the file type, and "file" passes null
	 * instead. A new fragment is created on every call, so state held by the previous one is not
	 * carried over.
	 */
	private void showUploadFragment(String msg, FileType fileType) {
		fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
			if (msg.equals("photo")) {
				PhotoUploadFragment photoFragment = new PhotoUploadFragment();
				ft.replace(R.id.ll_upload, photoFragment, "photo");
				mFragmentPagers.put("photo", photoFragment);
			} else if (msg.equals("music")) {
				MusicUploadFragment musicFragment = new MusicUploadFragment(
						fileType);
				ft.replace(R.id.ll_upload, musicFragment, "music");
				mFragmentPagers.put("music", musicFragment);
			} else if (msg.equals("video") ) {
				MusicUploadFragment videoFragment = new MusicUploadFragment(
						fileType);
				ft.replace(R.id.ll_upload, videoFragment, "video");
				mFragmentPagers.put("video", videoFragment);
			} else if (msg.equals("document")) {
				MusicUploadFragment documentFragment = new MusicUploadFragment(
						fileType);
				ft.replace(R.id.ll_upload, documentFragment, "document");
				mFragmentPagers.put("document", documentFragment);
			} else if (msg.equals("zip")){
				MusicUploadFragment zipFragment = new MusicUploadFragment(
						fileType);
				ft.replace(R.id.ll_upload, zipFragment,"zip");
				mFragmentPagers.put("zip", zipFragment);
			} else if (msg.equals("file")){
				MusicUploadFragment fileFragment = new MusicUploadFragment(
						null);
				ft.replace(R.id.ll_upload, fileFragment,"file");
				mFragmentPagers.put("file", fileFragment);
			}
		// commitAllowingStateLoss lets the replace go through even after instance state has been
		// saved, at the cost that it may not be restored if the activity is recreated.
		ft.commitAllowingStateLoss();
	}

	public void Back() {
		finish();
	}
	
	public Fragment getFileFragment(){
		MusicUploadFragment fileFragment = (MusicUploadFragment)mFragmentPagers.get("file");
		return fileFragment;
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed here (returns true). On the "file" fragment the activity closes
		// only when that fragment's onKeyDown returns true; otherwise the fragment keeps the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Fragment currentPager = getCurrentFragment();
			if (currentPager instanceof MusicUploadFragment&& currentPager.equals(getFileFragment())) {
				// 如果当前页可以响应返回键，执行
				boolean onKeyDown = ((MusicUploadFragment) currentPager).onKeyDown(keyCode, event);
				if (onKeyDown) {
					finish();
				}
			} else if (!(currentPager instanceof PhotoUploadFragment&& currentPager.equals(getFileFragment()))) {
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
