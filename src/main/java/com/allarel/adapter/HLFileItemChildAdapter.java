/*
 * Shows the pictures of one album as grid cells, each with a preview image and a checkbox, and a
 * tap on the image toggles that picture's selection. getView reuses a cell's holder through the
 * view tag, resets recycled cells to a placeholder, asks the play service to load the preview, and
 * then copies the base adapter's checked state onto the checkbox. The tap handler plays a short
 * scale animation on the checkbox and keeps the checkbox and the base adapter's checked items in
 * step.
 */
package com.allarel.adapter;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.allarel.R;
import com.allarel.view.MyImageView;
import com.calberio.nassdk.adapter.HLBaseFileItemAdapter;
import com.calberio.nassdk.file.FileItem;
import com.calberio.nassdk.service.play.PlayService;
import com.calberio.nassdk.service.play.PlayServiceImpl;

import java.util.List;

/**
 * 相册子项适配器
 */
public class HLFileItemChildAdapter extends HLBaseFileItemAdapter {

	/**
	 * Every cell's measure listener writes here, so it holds the size reported by whichever image
	 * was measured most recently.
	 */
	private Point mPoint = new Point(0, 0);
	PlayService playService;
	public HLFileItemChildAdapter(List<FileItem> list, Context context) {
		super(list, context);
		playService=PlayServiceImpl.getInstance();
	}



	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {


		final FileItem fileItem = (FileItem) getList().get(position);

		final ChildAdapter.ViewHolder holder;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.grid_child_item, null);
			holder = new ChildAdapter.ViewHolder();
			holder.mImageView = (MyImageView) convertView
					.findViewById(R.id.child_image);
			holder.mCheckBox = (CheckBox) convertView
					.findViewById(R.id.child_checkbox);
			/**
			 * 监听图片的宽高
			 */
			holder.mImageView.setOnMeasureListener(new MyImageView.OnMeasureListener() {
				@Override
				public void onMeasureSize(int width, int height) {
					mPoint.set(width, height);
				}
			});
			convertView.setTag(holder);
		} else {
			// A recycled cell still shows its previous picture, and the placeholder covers it
			// until the new preview arrives.
			holder = (ChildAdapter.ViewHolder) convertView.getTag();
			/**
			 * 先给一个默认图片
			 */
			holder.mImageView.setImageResource(R.mipmap.ic_picture_load);
		}

		playService.getImagePreview(context,fileItem,holder.mImageView);
		/**
		 * 设置勾勾的选中状态
		 */
		if (isChecked(fileItem)) {
			// The state is set both ways because a recycled cell may still carry the checkbox
			// state of another picture.
			holder.mCheckBox.setChecked(true);
		} else {
			holder.mCheckBox.setChecked(false);
		}
		holder.mImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				/**
				 * 执行动画
				 */
				addAnimation(holder.mCheckBox);
				/**
				 * 已经选择过该图片
				 */
				if (holder.mCheckBox.isChecked()) {
					// The toggle reads the checkbox, not the base adapter, so the two must agree;
					// each bind in getView brings them back in line.
					holder.mCheckBox.setChecked(false);
					removeCheckedItem(fileItem);
				} else {
					holder.mCheckBox.setChecked(true);
					addCheckedItem(fileItem);
				}
			}
		});
		return convertView;
	}

	/**
	 * 为checkbox添加一个动画
	 * 
	 * @param view
	 */
	private void addAnimation(View view) {
		// Fourteen scale keyframes: the box starts at half size, overshoots to 1.3, then settles
		// back to 1.0.
		float[] vaules = new float[] { 0.5f, 0.6f, 0.7f, 0.8f, 0.9f, 1.0f,
				1.1f, 1.2f, 1.3f, 1.25f, 1.2f, 1.15f, 1.1f, 1.0f };
		AnimatorSet set = new AnimatorSet();
		set.playTogether(ObjectAnimator.ofFloat(view, "scaleX", vaules),
				ObjectAnimator.ofFloat(view, "scaleY", vaules));
		// All 14 keyframes play within 150 ms, so each step lasts about 11 ms.
		set.setDuration(150);
		set.start();
	}

	/**
	 * Cells are built in getView here, so these base adapter hooks return null.
	 */
	@Override
	public View getCoustomView(int position, View convertView, ViewGroup parent) {
		return null;
	}

	@Override
	public ImageView getPreviewIcon(int position, View convertView, ViewGroup parent) {
		return null;
	}

	@Override
	public CheckBox getCheckBox(int position, View convertView, ViewGroup parent) {
		return null;
	}

	@Override
	public Intent getContactIntent(FileItem contactFileItem) {
		return null;
	}
}
