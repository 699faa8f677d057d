/*
 * List adapter for the file browser: each row shows the name, the date and, for files, a formatted
 * size. It also shows a dot that switches the list into checkbox mode with that row's item. The
 * dot is hidden in checkbox mode or when isHideDot is set, and setHideDot reloads the list to
 * apply the change. With isContacts set, long clicks skip the base handling; with a popup window
 * given, opening a contact file dismisses that popup.
 */
package com.allarel.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.allarel.R;
import com.allarel.activity.ContactActivity;
import com.allarel.activity.CutToActivity;
import com.calberio.HlinkCallBack;
import com.calberio.nassdk.Disk;
import com.calberio.nassdk.adapter.HLBaseFileItemWithHeaderAndBottomAdapter;
import com.calberio.nassdk.file.FileItem;
import com.calberio.nassdk.utils.FileType;
import com.calberio.nassdk.utils.ParamsCached;

import java.util.List;

public class HLListViewAdapter extends HLBaseFileItemWithHeaderAndBottomAdapter {

	
	/**
	 * Set only by the constructors that take it; when true, the long-click hook returns false
	 * without calling the base handler.
	 */
	public boolean isContacts;
	public boolean isHideDot=false;
	/**
	 * Dismissed when a contact file is opened; it stays null unless it was passed to the
	 * constructor.
	 */
	private PopupWindow p;


    public HLListViewAdapter(FileItem rootFileItem, Context context, FileType fileType) {
		super(rootFileItem, context, fileType);
	}

	public HLListViewAdapter(FileItem rootFileItem, Context context,
                             View viewParent) {
		super(rootFileItem, context, viewParent);
	}
	
	public HLListViewAdapter(FileItem rootFileItem, Context context,
                             View viewParent,boolean isContacts) {
		super(rootFileItem, context, viewParent);
		this.isContacts=isContacts;
	}
	public HLListViewAdapter(FileItem rootFileItem, Context context,
                             View viewParent,boolean isContacts,PopupWindow popwindow) {
		super(rootFileItem, context, viewParent);
		this.isContacts=isContacts;
		this.p=popwindow;
	}
	public HLListViewAdapter(Context context){
		super(context);
	}

    public HLListViewAdapter(FileItem rootFileItem, Context context) {
        super(rootFileItem, context);
    }

    public HLListViewAdapter(FileItem rootFileItem, Context context,
                             View viewParent, FileType fileType) {
        super(rootFileItem, context, viewParent,fileType);
    }

    public HLListViewAdapter(List list, Context context) {
        super(list, context);
    }

    public HLListViewAdapter(List list, Context context, View viewForPopWinodow) {
        super(list, context, viewForPopWinodow);
    }

    public void setListFileItemOnClickCallBack(HlinkCallBack hcb){
		this.hcb=hcb;
	}

	HlinkCallBack hcb;
	@Override
	public View getCoustomView(int position, View convertView, ViewGroup parent) {
		 
		HLFileListHolder fileHolder = null;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.listview_item_file_list, null);
			fileHolder = new HLFileListHolder();
			fileHolder.fileIcon = (ImageView) convertView.findViewById(R.id.file_icon);
			fileHolder.fileName = (TextView) convertView.findViewById(R.id.file_name);
			fileHolder.fileDate = (TextView) convertView.findViewById(R.id.file_date);
			fileHolder.fileSize = (TextView) convertView.findViewById(R.id.file_size);
			fileHolder.right_img = (ImageView) convertView.findViewById(R.id.right_img);
		    fileHolder.ivDot=(ImageView) convertView.findViewById(R.id.iv_dot);
			convertView.setTag(fileHolder);
		} else {
			fileHolder = (HLFileListHolder) convertView.getTag();
		}
		final FileItem fileItem = (FileItem) getList().get(position);
		// The right-hand image is hidden on every bind in this list.
		fileHolder.right_img.setVisibility(View.GONE);
		// Folders show no size; files get theirs formatted by Disk.convertFileSize.
		if (fileItem.isDir()) {
			fileHolder.fileSize.setVisibility(View.GONE);
		} else {
			fileHolder.fileSize.setVisibility(View.VISIBLE);
			/**  选择文件时，显示文件的大小 */
			String formatStr = Disk.convertFileSize(fileItem.getSize());
			fileHolder.fileSize.setText(formatStr);
		}

		// The modification time is boxed with Long.valueOf and passed to transferLongToDate for
		// the date text.
		fileHolder.fileDate.setText(transferLongToDate(Long.valueOf(fileItem.lastModified())));
		fileHolder.fileName.setText(fileItem.getName());
		// The dot shows only outside checkbox mode and only while isHideDot is false.
		if (isCheckboxMode()) {
			fileHolder.ivDot.setVisibility(View.GONE);
		} else {
			if (isHideDot) {
				fileHolder.ivDot.setVisibility(View.GONE);
			}else {
				fileHolder.ivDot.setVisibility(View.VISIBLE);
				fileHolder.ivDot.setOnClickListener(new View.OnClickListener() {
				
					@Override
					public void onClick(View v) {
						// Hands the tapped row's item to setCheckboxModeWithObj.
						setCheckboxModeWithObj(fileItem);
					}
				});
			}
		}

		return convertView;
	}

	public void setHideDot(boolean hideDot) {
		this.isHideDot=hideDot;
		// Rows are rebound so the new dot visibility shows at once.
		reloadData();
	}

	@Override
	public ImageView getPreviewIcon(int position, View convertView, ViewGroup parent) {
		// Expects a view already built by getCoustomView, since the holder is read from its tag.
		HLFileListHolder fileHolder = (HLFileListHolder) convertView.getTag();
		return fileHolder.fileIcon;
	}
	
	@Override
	public CheckBox getCheckBox(int position, View convertView, ViewGroup parent) {
		CheckBox mCheckBox = (CheckBox) convertView.findViewById(R.id.file_checkbox);
		return mCheckBox;
	}


	@Override
	public Intent getContactIntent(final FileItem contactFileItem) {
		String key = ParamsCached.putPrams(contactFileItem) ;
		Intent it = new Intent(context, ContactActivity.class);
	   	it.putExtra("fileItem",key);
	   	// The dismissal is posted through runOnUIThread, and the intent is returned without
	   	// waiting for it.
	   	if(p!=null){
	   		runOnUIThread(new Runnable() {
				
				@Override
				public void run() {
				   	p.dismiss();
				}
			});
	   	}
	   	return it;
	}


	@Override
	public boolean setNomalConvertViewOnLongClickProcess(int position, final View convertView,ViewGroup parent) {
		if(isContacts)return false;
		return super.setNomalConvertViewOnLongClickProcess(position, convertView, parent);
	}

	@Override
	public Intent getCutToActivityIntent() {
		return new Intent(context,CutToActivity.class);
	}

}
