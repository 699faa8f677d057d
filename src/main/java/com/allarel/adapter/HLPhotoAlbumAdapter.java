/*
 * Adapter for choosing photo albums to back up, kept in checkbox mode from construction. Each row
 * shows an album's name, a preview taken from its first child when that child is an image, and new
 * and total counts. The counts are read on a `ThreadManager` thread and applied back on the UI
 * thread. The bottom popup's backup button, captured in `initBottom`, is restyled whenever a row
 * binds or a checkbox changes, depending on whether anything is checked. `initBottom` must
 * therefore run before any row is drawn or a click listener is set, since `tvBackup` is null until
 * then.
 */
package com.allarel.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.allarel.R;
import com.allarel.view.MyImageView;
import com.calberio.nassdk.adapter.HLBaseFileItemCoutomBottomAdapter;
import com.calberio.nassdk.file.FileItem;
import com.calberio.nassdk.service.backup.PhotoBackUpFileItemBean;
import com.calberio.nassdk.service.play.PlayService;
import com.calberio.nassdk.service.play.PlayServiceImpl;
import com.calberio.nassdk.utils.FileType;
import com.calberio.utils.ThreadManager;

import java.util.List;

public class HLPhotoAlbumAdapter extends HLBaseFileItemCoutomBottomAdapter {

	public HLPhotoAlbumAdapter(List list, Context context, View parentViewForPopWindow, boolean isFirstBackup, int increaseCount) {
		super(list, context, parentViewForPopWindow);
		// Turning checkbox mode on here means every row is drawn with its checkbox from the first
		// bind.
		setCheckboxMode(true);
	}

	/**
	 * Assigned only in `initBottom`. Every method that touches it needs that call to have happened
	 * first.
	 */
	private TextView tvBackup;

	public void setonBackUpClickListener(View.OnClickListener onClickListener) {
		tvBackup.setOnClickListener(onClickListener);
	}

	/**
	 * Shared by all rows: each measure of any row's image view overwrites it, so it holds the most
	 * recent size measured.
	 */
	private Point mPoint = new Point(0, 0);
	PlayService playService = PlayServiceImpl.getInstance();

	@Override
	public View getCoustomView(int position, View convertView, ViewGroup parent) {
		// Bind time is printed to standard output at the start and as an elapsed value at the end.
		long startTime = System.currentTimeMillis();
		System.out.println("backup adapter getCoustomView start time ->" + startTime);
		ViewHolder viewHolder;
		// Items must be `PhotoBackUpFileItemBean`s or the cast throws. The bean's local file item
		// is the album folder shown in the row.
		final PhotoBackUpFileItemBean pBackupMpbean = (PhotoBackUpFileItemBean) getItem(position);
		final FileItem fileItem = pBackupMpbean.getLocalFileItem();
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = View.inflate(context, R.layout.list_view_album_item, null);
			viewHolder.mImageView = (MyImageView) convertView.findViewById(R.id.iv_icon);
			viewHolder.checkBoxView = (CheckBox) convertView.findViewById(R.id.file_checkbox);
			viewHolder.mNewsCount = (TextView) convertView.findViewById(R.id.tv_news);
			viewHolder.mTotalsCount = (TextView) convertView.findViewById(R.id.tv_total);
			viewHolder.mTextViewName = (TextView) convertView.findViewById(R.id.tv_name);
			viewHolder.mDot = (ImageView) convertView.findViewById(R.id.iv_dot);
			viewHolder.mImageView.setOnMeasureListener(new MyImageView.OnMeasureListener() {

				@Override
				public void onMeasureSize(int width, int height) {
					mPoint.set(width, height);
				}
			});
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
			// A recycled row first gets the placeholder image, so the previous album's thumbnail
			// does not stay visible when this album has no image preview.
			viewHolder.mImageView.setImageResource(R.mipmap.ic_picture_load);
		}
		viewHolder.mTextViewName.setText(fileItem.getName());

		// The loading text and the hidden new-count stand in until the background counts arrive.
		viewHolder.mTotalsCount.setText(context.getResources().getString(R.string.loading));
		viewHolder.mNewsCount.setVisibility(View.GONE);

		final ViewHolder holder = viewHolder;
		// The tag marks which bean this row currently shows. The check at 456 compares by
		// identity. For example, if a row bound to album A is recycled for album B before A's
		// counts return, the tag is B and A's result is dropped.
		holder.mTotalsCount.setTag(pBackupMpbean);
		ThreadManager.exec(new Runnable() {

			@Override
			public void run() {
				// Both list sizes are read on the worker thread. Only the view updates are posted
				// to the UI thread.
				final int increatedSize = pBackupMpbean.getLocalIncreasedFileItems().size();
				final int totalSize = pBackupMpbean.getLocalFileItems().size();
				Log.i("backup", "file -> " + pBackupMpbean.getLocalFileItem().getPath() + ",increatedSize -> " + increatedSize + ",total size -> "
						+ totalSize);
				runOnUIThread(new Runnable() {

					@Override
					public void run() {
						if (holder.mTotalsCount.getTag() != pBackupMpbean) {
							return;
						}
						holder.mNewsCount.setVisibility(View.VISIBLE);
						holder.mNewsCount.setText(context.getResources().getString(R.string.news_count) + increatedSize);
						holder.mTotalsCount.setText(context.getResources().getString(R.string.total_count) + totalSize);
					}
				});
			}
		});

		// Album rows never show the dot.
		viewHolder.mDot.setVisibility(View.GONE);
		List<FileItem> fileItems = fileItem.listFiles();
		// Only the first child is considered. If it is a folder or not an image, no preview is
		// requested and the row keeps its current image.
		if (fileItems.size() > 0) {
			FileItem fileItem2 = (FileItem) fileItem.listFiles().get(0);
			if (!fileItem2.isDir() && fileItem2.getFileType() == FileType.IMG_FILE) {
				playService.getImagePreview(context, fileItem2, viewHolder.mImageView);

			}
		}

		long endTime = System.currentTimeMillis();
		System.out.println("backup adapter getCoustomView end time ->" + (endTime - startTime));
		// With nothing checked, the button uses the `radius_square2` background with black text.
		// Otherwise it uses `radius_square_button` with white text. Doing this on every bind keeps
		// the button in step after a reload.
		if (getCheckedList().isEmpty()) {
			tvBackup.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.radius_square2));
			tvBackup.setTextColor(context.getResources().getColor(R.color.black));
		} else {
			tvBackup.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.radius_square_button));
			tvBackup.setTextColor(context.getResources().getColor(R.color.white));
		}
		return convertView;
	}

	@Override
	public ImageView getPreviewIcon(int position, View convertView, ViewGroup parent) {

		return null;
	}

	@Override
	public CheckBox getCheckBox(int position, View convertView, ViewGroup parent) {
		return (CheckBox) convertView.findViewById(R.id.file_checkbox);
	}

	@Override
	public void setCheckBoxModeListener(final int position, View convertView, ViewGroup parent) {
		// After the base setup, the box is made non-clickable so it does not take taps itself; its
		// state comes from `isChecked` below.
		super.setCheckBoxModeListener(position, convertView, parent);
		Object obj = getList().get(position);
		CheckBox checkBox = getCheckBox(position, convertView, parent);
		checkBox.setClickable(false);
		// The listener is attached before `setChecked`, so any state change made just below also
		// restyles the backup button. When the checked list becomes empty, the button text also
		// goes back to `backup_the`.
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (getCheckedList().isEmpty()) {
					tvBackup.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.radius_square2));
					tvBackup.setTextColor(context.getResources().getColor(R.color.black));
				} else {
					tvBackup.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.radius_square_button));
					tvBackup.setTextColor(context.getResources().getColor(R.color.white));
				}
				if (getCheckedList().isEmpty()) {
					tvBackup.setText(context.getResources().getString(R.string.backup_the));
				}

			}
		});
		if (isChecked(obj)) {
			checkBox.setChecked(true);
		} else {
			checkBox.setChecked(false);
		}
	}

	@Override
	public Intent getContactIntent(FileItem contactFileItem) {
		return null;
	}

	@Override
	public PopupWindow initBottom() {
		View view = View.inflate(context, R.layout.file_bottom_coutom_layout, null);
		// The popup spans the full width and wraps its height. Its backup `TextView` is kept in
		// `tvBackup` for styling and click handling.
		PopupWindow popWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		tvBackup = (TextView) view.findViewById(R.id.tv_backup_pop);
		return popWindow;
	}

	public static class ViewHolder {
		public CheckBox checkBoxView;
		public MyImageView mImageView;
		public TextView mNewsCount;
		public TextView mTotalsCount;
		public TextView mTextViewName;
		public ImageView mDot;

	}

	public int increaseConut = 0;
	private boolean isFirstBackup;
}
