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
import com.allarel.fragment.MusicUploadFragment;
import com.calberio.nassdk.Disk;
import com.calberio.nassdk.adapter.HLBaseFileItemAdapter;
import com.calberio.nassdk.file.FileItem;
import com.calberio.nassdk.utils.ParamsCached;

import java.util.List;

/**
 * The checkable list of local files on the upload screen. It starts from the list it is given; a
 * folder tap outside checkbox mode opens that folder in place.
 */
public class HLUploadFileItemListViewAdapter extends HLBaseFileItemAdapter {

	/**
	 * Mirrors isCheckboxMode(); MusicUploadFragment reads the field.
	 */
	public boolean isCheckboxMode;

	public HLUploadFileItemListViewAdapter(List<FileItem> list, Context context) {
		super(list, context);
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
		if (fileItem.isDir()) {
			fileHolder.fileSize.setVisibility(View.GONE);
		} else {
			fileHolder.fileSize.setVisibility(View.VISIBLE);
			fileHolder.fileSize.setText(Disk.convertFileSize(fileItem.getSize()));
		}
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

	@Override
	public void setCheckboxMode(boolean checkBoxMode) {
		super.setCheckboxMode(checkBoxMode);
		onCheckboxModeChanged();
	}

	@Override
	public void setCheckboxModeWithObj(Object obj) {
		super.setCheckboxModeWithObj(obj);
		onCheckboxModeChanged();
	}

	/**
	 * Keeps the field in step, and shows the upload screen's select-all and cancel buttons, with
	 * the edit label, for the mode the list is in.
	 */
	private void onCheckboxModeChanged() {
		isCheckboxMode = isCheckboxMode();
		int visibility = isCheckboxMode ? View.VISIBLE : View.INVISIBLE;
		if (MusicUploadFragment.llAll != null) {
			MusicUploadFragment.llAll.setVisibility(visibility);
		}
		if (MusicUploadFragment.llCancel != null) {
			MusicUploadFragment.llCancel.setVisibility(visibility);
		}
		if (MusicUploadFragment.tvEdit != null) {
			MusicUploadFragment.tvEdit.setText(isCheckboxMode ? R.string.cancel : R.string.select);
		}
	}

	/**
	 * A list-built adapter has no folder to list again, so its rows are only redrawn. Once a folder
	 * was opened, that folder is listed again.
	 */
	@Override
	public void refresh() {
		if (getFileItem() == null) {
			reloadData();
			return;
		}
		super.refresh();
	}
}
