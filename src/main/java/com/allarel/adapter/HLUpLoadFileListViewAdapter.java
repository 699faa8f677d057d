package com.allarel.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.allarel.R;
import com.allarel.activity.ContactActivity;
import com.allarel.view.FlowLayout;
import com.calberio.HlinkCallBack;
import com.calberio.nassdk.adapter.HLBaseFileItemAdapter;
import com.calberio.nassdk.file.FileItem;
import com.calberio.nassdk.utils.FileType;
import com.calberio.nassdk.utils.ParamsCached;
import com.calberio.nassdk.view.LoadingDialog;
import com.calberio.utils.ThreadManager;

/**
 * Destination picker of the upload screen: lists only the folders of the NAS folder it shows. A
 * folder tap adds a tab for it to the breadcrumb bar, opens it, and then reports it to the click
 * callback.
 */
public class HLUpLoadFileListViewAdapter extends HLBaseFileItemAdapter {

	private FlowLayout flowLayout;
	private HlinkCallBack hcb;

	/**
	 * The DIR filter keeps the folders of each level and does not descend into them. The root is
	 * listed on a worker thread shortly after construction.
	 */
	public HLUpLoadFileListViewAdapter(FileItem rootFileItem, Context context, FlowLayout flowLayout) {
		super(rootFileItem, context, FileType.DIR);
		this.flowLayout = flowLayout;
	}

	public void setListFileItemOnClickCallBack(HlinkCallBack hcb) {
		this.hcb = hcb;
	}

	@Override
	public View getCoustomView(int position, View convertView, ViewGroup parent) {
		HLFileListHolder fileHolder;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.listview_item_file_list, null);
			fileHolder = new HLFileListHolder();
			fileHolder.fileIcon = (ImageView) convertView.findViewById(R.id.file_icon);
			fileHolder.fileName = (TextView) convertView.findViewById(R.id.file_name);
			fileHolder.fileDate = (TextView) convertView.findViewById(R.id.file_date);
			fileHolder.fileSize = (TextView) convertView.findViewById(R.id.file_size);
			fileHolder.right_img = (ImageView) convertView.findViewById(R.id.right_img);
			fileHolder.ivDot = (ImageView) convertView.findViewById(R.id.iv_dot);
			convertView.setTag(fileHolder);
		} else {
			fileHolder = (HLFileListHolder) convertView.getTag();
		}
		FileItem fileItem = (FileItem) getList().get(position);
		fileHolder.right_img.setVisibility(View.GONE);
		fileHolder.ivDot.setVisibility(View.GONE);
		fileHolder.fileSize.setVisibility(View.GONE);
		fileHolder.fileDate.setText(transferLongToDate(Long.valueOf(fileItem.lastModified())));
		fileHolder.fileName.setText(fileItem.getName());
		return convertView;
	}

	@Override
	public ImageView getPreviewIcon(int position, View convertView, ViewGroup parent) {
		HLFileListHolder fileHolder = (HLFileListHolder) convertView.getTag();
		return fileHolder.fileIcon;
	}

	@Override
	public CheckBox getCheckBox(int position, View convertView, ViewGroup parent) {
		return (CheckBox) convertView.findViewById(R.id.file_checkbox);
	}

	@Override
	public Intent getContactIntent(FileItem contactFileItem) {
		String key = ParamsCached.putPrams(contactFileItem);
		Intent it = new Intent(context, ContactActivity.class);
		it.putExtra("fileItem", key);
		return it;
	}

	/**
	 * A picker has nothing to select, so a long press does not enter checkbox mode.
	 */
	@Override
	public boolean setNomalConvertViewOnLongClickProcess(int position, View convertView, ViewGroup parent) {
		return false;
	}

	/**
	 * Opens the tapped folder on a worker thread behind the loading dialog. The callback runs on
	 * the UI thread once the folder is current, so getFileItem() returns it there.
	 */
	@Override
	public void setNomalConvertViewOnClickProcess(int position, View convertView, ViewGroup parent) {
		final FileItem fileItem = (FileItem) getList().get(position);
		if (!fileItem.isDir()) {
			return;
		}
		if (flowLayout != null) {
			flowLayout.addTab(fileItem);
		}
		LoadingDialog.stop();
		LoadingDialog.start(context, R.string.loading).show();
		ThreadManager.exec(new Runnable() {
			@Override
			public void run() {
				setData(fileItem);
				runOnUIThread(new Runnable() {
					@Override
					public void run() {
						LoadingDialog.stop();
						if (hcb != null) {
							hcb.success(fileItem);
						}
					}
				});
			}
		});
	}
}
