/*
 * Adapter for a folder list paired with a `FlowLayout` navigation bar. It draws each file row with
 * name, date and a size for files, and keeps the bar visible only outside checkbox mode. Tapping a
 * folder adds that folder as a tab in the bar and reports it through the optional callback, both
 * posted to the UI thread, before the base class handles the click. A row's dot, when shown,
 * switches the adapter into checkbox mode with that row's item. Cut-to and contact intents carry
 * `ParamsCached` keys instead of objects.
 */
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
import com.allarel.activity.CutToActivity;
import com.allarel.view.FlowLayout;
import com.calberio.HlinkCallBack;
import com.calberio.nassdk.Disk;
import com.calberio.nassdk.adapter.HLBaseFileItemWithHeaderAndBottomAdapter;
import com.calberio.nassdk.file.FileItem;
import com.calberio.nassdk.utils.FileType;
import com.calberio.nassdk.utils.ParamsCached;

import java.util.ArrayList;
import java.util.List;

public class HLListViewFileListWithNavigationAdapter extends HLBaseFileItemWithHeaderAndBottomAdapter {

	/**
	 * Set through `setListFileItemOnClickCallBack`. When it is non-null, `success` is called with
	 * each folder the user taps. When it is null, no callback is made.
	 */
	HlinkCallBack hcb;

	public HLListViewFileListWithNavigationAdapter(Context context) {
		super(context);
	}

	public HLListViewFileListWithNavigationAdapter(FileItem rootFileItem, Context context, View parentViewforPopWindow, View view) {
		super(rootFileItem, context, parentViewforPopWindow);
		this.view = (FlowLayout) view;
	}

	public HLListViewFileListWithNavigationAdapter(FileItem rootFileItem, Context context, View ParentView, FileType fileType) {
		super(rootFileItem, context, ParentView, fileType);
	}

	public HLListViewFileListWithNavigationAdapter(FileItem rootFileItem, Context context, FileType fileType) {
		super(rootFileItem, context, fileType);
	}

	public HLListViewFileListWithNavigationAdapter(FileItem rootFileItem, Context context) {
		super(rootFileItem, context);
	}

	public HLListViewFileListWithNavigationAdapter(List<FileItem> list, Context context) {
		super(list, context);
	}

	/**
	 * Set only by the two constructors that take a trailing `View`; the cast throws if that view
	 * is not a `FlowLayout`. Otherwise it is null and every navigation step is skipped.
	 */
	private FlowLayout view;

	public HLListViewFileListWithNavigationAdapter(List<FileItem> rootFileItems, Context context, View parentViewforPopWindow, View view) {
		super(rootFileItems, context, parentViewforPopWindow);
		this.view = (FlowLayout) view;
	}

	public void setListFileItemOnClickCallBack(HlinkCallBack hcb) {
		this.hcb = hcb;
	}

	@Override
	public View getCoustomView(int position, View convertView, ViewGroup parent) {
		final HLFileListHolder fileHolder;
		// The holder pattern inflates once and caches child lookups in the tag, and
		// `getPreviewIcon` reads that holder back later. Size visibility is set in both branches
		// because rows are recycled.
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
			String formatStr = Disk.convertFileSize(fileItem.getSize());
			fileHolder.fileSize.setText(formatStr);
		}
		fileHolder.fileDate.setText(transferLongToDate((Long) (fileItem.lastModified())));
		fileHolder.fileName.setText(fileItem.getName());
		// Each bind brings the navigation bar in line with the mode, so entering or leaving
		// checkbox mode hides or shows it on the next redraw.
		if (view != null) {
			if (isCheckboxMode()) {
				view.setVisibility(View.GONE);
			} else {
				view.setVisibility(View.VISIBLE);
			}
		}

		// Checkbox mode always hides the dot. Otherwise `isHideDot` decides. The listener is
		// rebound each time so it captures the item now in this row.
		if (isCheckboxMode()) {
			fileHolder.ivDot.setVisibility(View.GONE);
		} else {
			if (isHideDot) {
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

		}
		return convertView;
	}

	private boolean isHideDot = false;

	public void setHideDot(boolean isHideDot) {
		this.isHideDot = isHideDot;
		// Reloading redraws visible rows so the new dot setting takes effect at once.
		reloadData();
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
	public void setNomalConvertViewOnClickProcess(final int position, View convertView, ViewGroup parent) {
		// Only folders take the extra steps. The tab is posted first and then the callback, so a
		// callback that reads the bar runs after the tab is added, as long as `runOnUIThread`
		// keeps post order. Files go straight to the base handling.
		final FileItem fileItem = (FileItem) getList().get(position);
		if (fileItem.isDir()) {
			runOnUIThread(new Runnable() {

				@Override
				public void run() {
					if (view != null) {
						view.addTab(fileItem);
					}
				}
			});
			if (hcb != null) {
				runOnUIThread(new Runnable() {

					@Override
					public void run() {
						hcb.success(fileItem);
					}
				});
			}
		}
		super.setNomalConvertViewOnClickProcess(position, convertView, parent);

	}

	@Override
	public Intent getCutToActivityIntent() {
		// The checked items are copied into a new list, cached, and only the cache key is sent
		// under "checkList". Unlike the search adapter, no activity key is added.
		Intent intent = new Intent(context, CutToActivity.class);
		List<FileItem> cList = new ArrayList<FileItem>();
		cList.addAll(getCheckedList());
		String prams = ParamsCached.putPrams(cList);
		intent.putExtra("checkList", prams);
		return intent;
	}
}
