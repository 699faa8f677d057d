package com.allarel.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.allarel.R;
import com.allarel.activity.ContactActivity;
import com.allarel.activity.TransferActivity;
import com.allarel.pager.FinishPager;
import com.calberio.nassdk.Disk;
import com.calberio.nassdk.adapter.HLBaseFileItemCoutomBottomAdapter;
import com.calberio.nassdk.file.FileItem;
import com.calberio.nassdk.utils.HLToastUtil;
import com.calberio.nassdk.utils.ParamsCached;
import com.calberio.utils.ThreadManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Finished downloads: the files of the local download folder, whose folders open in place. In
 * checkbox mode a header (cancel, select all, n/m) and a delete bar are shown over the list, and
 * delete removes the checked files from the phone.
 */
public class HLTransferFinishedAdapter extends HLBaseFileItemCoutomBottomAdapter {

	/**
	 * listView anchors the checkbox-mode popups. The folder is listed on a worker thread shortly
	 * after construction.
	 */
	public HLTransferFinishedAdapter(FileItem downloadFolder, Context context, View listView) {
		super(downloadFolder, context, listView);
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
		final FileItem fileItem = (FileItem) getList().get(position);
		fileHolder.right_img.setVisibility(View.GONE);
		if (fileItem.isDir()) {
			fileHolder.fileSize.setVisibility(View.GONE);
		} else {
			fileHolder.fileSize.setVisibility(View.VISIBLE);
			fileHolder.fileSize.setText(Disk.convertFileSize(fileItem.getSize()));
		}
		fileHolder.fileDate.setText(transferLongToDate(Long.valueOf(fileItem.lastModified())));
		fileHolder.fileName.setText(fileItem.getName());
		// As in the other file lists, the dot enters checkbox mode with this row's item.
		if (isCheckboxMode()) {
			fileHolder.ivDot.setVisibility(View.GONE);
		} else {
			fileHolder.ivDot.setVisibility(View.VISIBLE);
			fileHolder.ivDot.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setCheckboxModeWithObj(fileItem);
				}
			});
		}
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
	 * The delete bar. The checked files are deleted on a worker thread; then their rows go and the
	 * list leaves checkbox mode.
	 */
	@Override
	public PopupWindow initBottom() {
		View view = View.inflate(context, R.layout.transfer_bottom, null);
		PopupWindow popWindow = new PopupWindow(view, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout llDelete = (LinearLayout) view.findViewById(R.id.ll_delete);
		llDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final List<FileItem> checkedList = new ArrayList<FileItem>(getCheckedList());
				if (checkedList.isEmpty()) {
					HLToastUtil.createToast(context, R.string.delete_toast).show();
					return;
				}
				ThreadManager.exec(new Runnable() {
					@Override
					public void run() {
						for (FileItem item : checkedList) {
							item.detele();
						}
						runOnUIThread(new Runnable() {
							@Override
							public void run() {
								removeAllList(checkedList);
								setCheckboxMode(false);
								HLToastUtil.createToast(context, R.string.delete_succ).show();
							}
						});
					}
				});
			}
		});
		return popWindow;
	}

	/**
	 * On the transfer screen, the finished page's empty image follows the list.
	 */
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		if (context instanceof TransferActivity && FinishPager.ivEmpty != null) {
			FinishPager.ivEmpty.setVisibility(getCount() == 0 ? View.VISIBLE : View.GONE);
		}
	}
}
