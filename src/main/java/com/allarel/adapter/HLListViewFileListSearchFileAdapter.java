/*
 * Adapter for a pull-to-refresh list of search results that draws each file row and builds the
 * intents used to leave the result list. A row shows name, modified date and, for files only, a
 * formatted size, and it reuses the row view through a holder kept in the view tag. Outside
 * checkbox mode a row may show a dot; tapping the dot switches the adapter into checkbox mode with
 * that row's item. Cut-to and contact intents carry `ParamsCached` keys rather than the objects
 * themselves. `refresh` asks the stored list to show its refreshing state on the UI thread.
 */
package com.allarel.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.allarel.R;
import com.allarel.activity.ContactActivity;
import com.allarel.activity.CutToActivity;
import com.allarel.activity.SearchActivity;
import com.calberio.HlinkCallBack;
import com.calberio.nassdk.Disk;
import com.calberio.nassdk.adapter.HLBaseFileItemWithHeaderAndBottomAdapter;
import com.calberio.nassdk.file.FileItem;
import com.calberio.nassdk.utils.FileType;
import com.calberio.nassdk.utils.ParamsCached;

import java.util.ArrayList;
import java.util.List;

public class HLListViewFileListSearchFileAdapter extends HLBaseFileItemWithHeaderAndBottomAdapter {

	HlinkCallBack hcb;

	public HLListViewFileListSearchFileAdapter(Context context) {
		super(context);
		this.context = context;
	}

	public HLListViewFileListSearchFileAdapter(FileItem rootFileItem, Context context, View parentViewforPopWindow, View view) {
		super(rootFileItem, context, parentViewforPopWindow);
		this.context = context;
	}

	public HLListViewFileListSearchFileAdapter(FileItem rootFileItem, Context context, View ParentView, FileType fileType) {
		super(rootFileItem, context, ParentView, fileType);
		this.context = context;
	}

	public HLListViewFileListSearchFileAdapter(FileItem rootFileItem, Context context, FileType fileType) {
		super(rootFileItem, context, fileType);
		this.context = context;
	}

	public HLListViewFileListSearchFileAdapter(FileItem rootFileItem, Context context) {
		super(rootFileItem, context);
		this.context = context;
	}

	public HLListViewFileListSearchFileAdapter(List<FileItem> list, Context context) {
		super(list, context);
		this.context = context;
	}

	/**
	 * Every constructor sets this. It is used to inflate rows and to build intents, and
	 * `getCutToActivityIntent` needs it to be a `SearchActivity`.
	 */
	private Context context;
	/**
	 * Only the `List` plus two `View`s constructor sets this. With any other constructor it stays
	 * null and `refresh` does nothing.
	 */
	private PullToRefreshListView listview;

	/**
	 * Only this constructor stores the pull-to-refresh list. The view argument must be
	 * a PullToRefreshListView or the cast throws.
	 */
	public HLListViewFileListSearchFileAdapter(List<FileItem> rootFileItems, Context context, View parentViewforPopWindow, View view) {
		super(rootFileItems, context, parentViewforPopWindow);
		this.context = context;
		listview = (PullToRefreshListView) view;
	}

	public void setListFileItemOnClickCallBack(HlinkCallBack hcb) {
		this.hcb = hcb;
	}

	@Override
	public View getCoustomView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated and its child lookups are cached in an `HLFileListHolder` stored
		// as the tag. A recycled row reads that holder back, so the tag must always hold this
		// type. `getPreviewIcon` relies on it too.
		final HLFileListHolder fileHolder;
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
		// Recycled rows keep whatever state they last had, so each visibility below is set on
		// every bind rather than only when it changes.
		fileHolder.right_img.setVisibility(View.GONE);
		// Folders have no meaningful size, so the size view is hidden for them and shown again for
		// files.
		if (fileItem.isDir()) {
			fileHolder.fileSize.setVisibility(View.GONE);
		} else {
			fileHolder.fileSize.setVisibility(View.VISIBLE);
			String formatStr = Disk.convertFileSize(fileItem.getSize());
			fileHolder.fileSize.setText(formatStr);
		}
		// The cast boxes `lastModified()` into a `Long` for `transferLongToDate`.
		fileHolder.fileDate.setText(transferLongToDate((Long) (fileItem.lastModified())));
		fileHolder.fileName.setText(fileItem.getName());
		// Checkbox mode always hides the dot. Otherwise `isHideDot` decides. The click listener is
		// replaced on each bind so it refers to the item currently in this row.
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

	/**
	 * Defaults to showing dots. It is changed only through `setHideDot`.
	 */
	private boolean isHideDot = false;

	public void setHideDot(boolean isHideDot) {
		this.isHideDot = isHideDot;
		// Reloading makes already visible rows bind again under the new dot setting.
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
		// `putPrams` returns a key string, and only that key goes in the intent under "fileItem".
		// The receiving screen must look the item up with it.
		String key = ParamsCached.putPrams(contactFileItem);
		Intent it = new Intent(context, ContactActivity.class);
		it.putExtra("fileItem", key);
		return it;
	}

	@Override
	public void setNomalConvertViewOnClickProcess(int position, View convertView, ViewGroup parent) {
		super.setNomalConvertViewOnClickProcess(position, convertView, parent);
	}

	@Override
	public Intent getCutToActivityIntent() {
		Intent intent = new Intent(context, CutToActivity.class);
		// The checked items are copied into a new list before caching, so later changes to the
		// adapter's checked list do not change what was handed over.
		List<FileItem> cList = new ArrayList<FileItem>();
		cList.addAll(getCheckedList());
		String prams = ParamsCached.putPrams(cList);
		intent.putExtra("checkList", prams);
		// The cast throws a `ClassCastException` unless the adapter was built with a
		// `SearchActivity` context. The activity itself is cached and passed as a key under
		// "search_activity".
		String searchActivity = ParamsCached.putPrams((SearchActivity) context);
		intent.putExtra("search_activity", searchActivity);
		return intent;
	}

	@Override
	public void refresh() {
		// `setRefreshing` touches a view, so it is posted to the UI thread. The null check covers
		// adapters built without a list view.
		runOnUIThread(new Runnable() {

			@Override
			public void run() {
				if (listview != null) {
					listview.setRefreshing();
				}

			}
		});
	}
}
