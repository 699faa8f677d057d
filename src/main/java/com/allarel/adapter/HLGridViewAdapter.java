/*
 * Grid adapter for a file browser: each cell shows a file's name and icon, and the base adapter
 * drives the rest through the hooks overridden here. Cells keep an HLFileListHolder in their tag.
 * Opening a contact file goes to the contact screen with a cached key, and cut requests go to the
 * cut-to screen.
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
import com.calberio.nassdk.adapter.HLBaseFileItemWithHeaderAndBottomAdapter;
import com.calberio.nassdk.file.FileItem;
import com.calberio.nassdk.utils.FileType;
import com.calberio.nassdk.utils.ParamsCached;

import java.util.List;

public class HLGridViewAdapter extends  HLBaseFileItemWithHeaderAndBottomAdapter {
	
	public HLGridViewAdapter( FileItem rootFileItem, Context context, FileType fileType) {
		super(rootFileItem, context, fileType);
	}

	public HLGridViewAdapter( FileItem rootFileItem, Context context, View viewParent) {
		super(rootFileItem, context, viewParent);
	}

	public HLGridViewAdapter( List<FileItem> rootFileItem, Context context){
		super(rootFileItem,context);
	}

	@Override
	public View getCoustomView(int position, View convertView, ViewGroup parent) {
		FileItem fileItem = (FileItem) getList().get(position);
		HLFileListHolder fileHolder = null;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.gridview_item_file_list, null);
			fileHolder = new HLFileListHolder();
			fileHolder.fileIcon = (ImageView) convertView.findViewById(R.id.grid_file_icon);
			fileHolder.fileName = (TextView) convertView.findViewById(R.id.grid_file_name);
			convertView.setTag(fileHolder);
		} else {
			fileHolder = (HLFileListHolder) convertView.getTag();
		}

		// Only the name is bound here; the base adapter reaches the icon through getPreviewIcon.
		fileHolder.fileName.setText(fileItem.getName());


		return convertView;
	}

	@Override
	public ImageView getPreviewIcon(int position, View convertView, ViewGroup parent) {
		HLFileListHolder fileHolder = null;
		// With no view given, a fresh cell is inflated just to return its icon, and that cell
		// itself is not handed back.
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.gridview_item_file_list, null);
			fileHolder = new HLFileListHolder();
			fileHolder.fileIcon = (ImageView) convertView.findViewById(R.id.grid_file_icon);
			fileHolder.fileName = (TextView) convertView.findViewById(R.id.grid_file_name);
			convertView.setTag(fileHolder);
		} else {
			fileHolder = (HLFileListHolder) convertView.getTag();
		}
		return fileHolder.fileIcon;
	}

	@Override
	public CheckBox getCheckBox(int position, View convertView, ViewGroup parent) {
		// Looked up by id on each call, since the holder has no checkbox field.
		CheckBox mCheckBox = (CheckBox) convertView.findViewById(R.id.file_checkbox);
		return mCheckBox;
	}

	@Override
	public Intent getContactIntent(FileItem contactFileItem) {
		
		
		// Only the key returned by ParamsCached goes into the intent, under "fileItem".
		String key = ParamsCached.putPrams(contactFileItem) ;
		Intent it = new Intent(context, ContactActivity.class);
	   	it.putExtra("fileItem",key);

	   	return it;
	}

	@Override
	public Intent getCutToActivityIntent() {
		return new Intent(context,CutToActivity.class);
	}

}
