/*
 * Lets the user pick a mounted disk on the current NAS as the target for moving or copying a set
 * of files. onCreate takes the file list, the copy flag and a SearchActivity from the intent and
 * ParamsCached, then shows a loading dialog. onResume asks the current device for its mounted
 * disks. The callback posts what 1 with the disk list, or what 2 on error or exception, to
 * handler. handler closes the dialog and fills the list. Tapping a disk row stores the disk, the
 * file list, this activity and the search activity in ParamsCached and opens
 * SelectDirectoryActivity with their keys and the copy flag.
 */
package com.allarel.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.allarel.R;
import com.calberio.HlinkCallBack;
import com.calberio.device.api.Device;
import com.calberio.nassdk.Disk;
import com.calberio.nassdk.NasDevice;
import com.calberio.nassdk.SingletonSetting;
import com.calberio.nassdk.adapter.HLBaseAdapter;
import com.calberio.nassdk.file.FileItem;
import com.calberio.nassdk.utils.ParamsCached;
import com.calberio.nassdk.view.LoadingDialog;

import java.util.List;

public class CutToActivity extends BaseActivity {

	private ListView lvDevice;
	private ImageView ivBack;
	/**
	 * Files to move or copy, forwarded unchanged to SelectDirectoryActivity.
	 */
	private List<FileItem> fileItemList;
	/**
	 * Read from the "copyto" extra with a default of false, and forwarded as "copyd".
	 */
	private boolean isCopy;
	/**
	 * Not used on this screen; it is only forwarded through ParamsCached to the next screen.
	 */
	private SearchActivity searchActivity;

	private Handler handler = new Handler() {

		@SuppressWarnings("unchecked")
		public void handleMessage(android.os.Message msg) {
			// what 1 carries a List<Disk> in obj; what 2 has no payload and only closes the
			// dialog.
			if (msg.what == 1) {
				LoadingDialog.stop();
				List<Disk> listDiskInfo = (List<Disk>) msg.obj;
				lvDevice.setAdapter(new SelectRootDeviceAdapter(listDiskInfo, CutToActivity.this));
			} else if (msg.what == 2) {
				LoadingDialog.stop();
			}
		};
	};
	private Device dev = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cut_to);
		initView();
		String checkList = getIntent().getStringExtra("checkList");
		fileItemList = (List<FileItem>) ParamsCached.getParams(checkList);

		isCopy = getIntent().getBooleanExtra("copyto", false);

		String search_activity = getIntent().getStringExtra("search_activity");
		searchActivity = (SearchActivity) ParamsCached.getParams(search_activity);
		// Stop is called before start, so a dialog still open through LoadingDialog is ended
		// before this one shows.
		LoadingDialog.stop();
		LoadingDialog.start(CutToActivity.this, R.string.loading).show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, including a return from SelectDirectoryActivity. The dialog is
		// started only in onCreate, so later reloads happen without it.
		NasDevice nas = SingletonSetting.getInstance().getCurrentDevice();
		// With no current device, only the dialog is closed and the list stays empty.
		if (nas != null) {
			nas.getMountedDisk(new HlinkCallBack() {

				@Override
				public void success(Object arg0) {
					Message msg = handler.obtainMessage(1, arg0);
					handler.sendMessage(msg);
				}

				@Override
				public void exception(Exception arg0) {
					handler.sendEmptyMessage(2);
				}

				@Override
				public void error(Object arg0) {
					handler.sendEmptyMessage(2);
				}
			}, false);
		} else {
			LoadingDialog.stop();
		}
	}

	private void initView() {
		ivBack = (ImageView) findViewById(R.id.iv_back);
		lvDevice = (ListView) findViewById(R.id.lv_device);
		ivBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}

	/**
	 * An inner class, not a static one, because the row click reads fileItemList, isCopy and
	 * searchActivity from the activity.
	 */
	class SelectRootDeviceAdapter extends HLBaseAdapter {
		@SuppressWarnings("rawtypes")
		public SelectRootDeviceAdapter(List disks, Context context) {
			super(disks, context);
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Disk disk = (Disk) getList().get(position);
			ViewHolder mHolder;
			// A new row is inflated only when there is no recycled view. A recycled row gets its
			// holder back from the tag, and all of its fields are reset below.
			if (convertView == null) {
				convertView = View.inflate(CutToActivity.this, R.layout.root_device_item, null);
				mHolder = new ViewHolder();
				mHolder.rlDevice = (RelativeLayout) convertView.findViewById(R.id.rl_device);
				mHolder.tvDeviceSize = (TextView) convertView.findViewById(R.id.tv_device_size);
				mHolder.tvDeviceName = (TextView) convertView.findViewById(R.id.tv_device_name);
				mHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.pro_progressbar);
				mHolder.checkBox = (CheckBox) convertView.findViewById(R.id.file_checkbox);
				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}

			mHolder.progressBar.setProgress(disk.getProgress());
			mHolder.tvDeviceName.setText(disk.getName());
			mHolder.tvDeviceSize.setText(disk.getUsedHumanSize() + "/" + disk.getTotalHumanSize());
			// The checkbox is hidden because a tap on the whole row is the selection.
			mHolder.checkBox.setVisibility(View.GONE);
			convertView.setOnClickListener(new View.OnClickListener() {

				public void onClick(View arg0) {
					Intent intent = new Intent(CutToActivity.this, SelectDirectoryActivity.class);
					// Each putPrams call returns a key string. The objects travel by these keys
					// instead of in the intent itself, and this activity is passed as well so the
					// next screen can reach it.
					String disks = ParamsCached.putPrams(disk);
					intent.putExtra("disk", disks);
					String prams = ParamsCached.putPrams(fileItemList);
					intent.putExtra("clist", prams);
					String cutActivity = ParamsCached.putPrams(CutToActivity.this);
					intent.putExtra("cutactivity", cutActivity);
					String search = ParamsCached.putPrams(searchActivity);
					intent.putExtra("searchActivity", search);

					intent.putExtra("copyd", isCopy);
					startActivity(intent);
				}
			});

			return convertView;
		}
	}

	private static class ViewHolder {
		private RelativeLayout rlDevice;
		private TextView tvDeviceName, tvDeviceSize;
		private ProgressBar progressBar;
		private CheckBox checkBox;
	}

	/**
	 * Back always finishes the screen and is kept from the default handling. Other keys get the
	 * default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the dialog in case the disk query never answered before the screen was destroyed.
		LoadingDialog.stop();
	}

}
