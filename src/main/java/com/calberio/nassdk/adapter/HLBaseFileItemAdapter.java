/*
 * Base list adapter for browsing a tree of FileItem objects. It binds each row and routes taps to
 * folder navigation, contact, image, audio or other playback, and it offers sorting, name search
 * and paged loading. Subclasses supply the row view, preview icon, checkbox and contact intent,
 * and getView attaches either checkbox-mode or normal click handlers each time a row is bound.
 * Folder content comes from fileItem, the current folder, through getFileItems and filterFiles:
 * they read a listing, can filter it by fileType across subfolders in pages of LoadDefaultCount,
 * and sort it. A ReentrantLock taken with tryLock lets only one listing operation run at a time,
 * so a call made meanwhile does nothing or yields an empty result instead of waiting.
 */
package com.calberio.nassdk.adapter;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;

import com.calberio.nassdk.R;
import com.calberio.nassdk.SingletonSetting;
import com.calberio.nassdk.activity.ShowPhotoViewPagerActivity;
import com.calberio.nassdk.callback.ActionCallBack;
import com.calberio.nassdk.callback.PlayCallBack;
import com.calberio.nassdk.file.FileItem;
import com.calberio.nassdk.service.play.PlayService;
import com.calberio.nassdk.service.play.PlayServiceImpl;
import com.calberio.nassdk.service.transfer.TransferService;
import com.calberio.nassdk.service.transfer.TransferServiceImpl;
import com.calberio.nassdk.utils.Cn2Spell;
import com.calberio.nassdk.utils.DensityUtil;
import com.calberio.nassdk.utils.FileType;
import com.calberio.nassdk.utils.HLToastUtil;
import com.calberio.nassdk.utils.NetStateUtils;
import com.calberio.nassdk.utils.ParamsCached;
import com.calberio.nassdk.utils.SortType;
import com.calberio.nassdk.view.LoadingDialog;
import com.calberio.utils.ThreadManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public abstract class HLBaseFileItemAdapter extends HLBaseAdapter{
	/**
	 * Page size for typed-filter loads: refresh and setData read this many matches first, and
	 * loadMore appends up to this many more.
	 */
	public static final int LoadDefaultCount = 30;
	public FileType fileType;
	/**
	 * Current sort type, applied by setSortType, search and getFileItems; refreshUseCache uses
	 * FROM_A_TO_Z instead.
	 */
	public SortType sort = SortType.FROM_A_TO_Z;
	/**
	 * Despite the name, sortLists stores its ascending flag here, so true means ascending; the
	 * comparators read it while sorting.
	 */
	public boolean sortByDesc;
	public boolean isSearchMode = false;
	/**
	 * Folder whose contents are shown; null until a FileItem constructor or setFileItem sets it,
	 * and replaced by backToParent and setData.
	 */
	private FileItem fileItem;
	public PlayService playService = PlayServiceImpl.getInstance();
	public TransferService transferService = TransferServiceImpl.getInstance();
	public int tOffset = 0;
	public int tCount = 0;
	public int offset = 0;
	/**
	 * Serializes listing and loading; every user takes it with tryLock, so concurrent callers skip
	 * the work rather than block.
	 */
	Lock lock = new ReentrantLock();
	private PopupWindow netstateToastPopwindow;
	public HLBaseFileItemAdapter(Context context) {
		super(context);
	}
	
	public HLBaseFileItemAdapter(List list,Context context) {
		super(list, context);
	}
	
	public HLBaseFileItemAdapter(List list,Context context,FileType fileType) {
		this(list,context);
		setList(list);
		this.fileType=fileType;
	}

	/**
	 * A null fileType makes later loads return the folder's full, unfiltered listing.
	 */
	public HLBaseFileItemAdapter(FileItem fileItem,  Context context,boolean isLoadData) {
		this(fileItem, context, null, isLoadData);
	}
	
	public HLBaseFileItemAdapter(FileItem fileItem,  Context context, FileType fileType) {
		this(fileItem, context, fileType, true);
	}
	
	/**
	 * Returns early with no folder when either argument is null; otherwise the first page loads on
	 * a ThreadManager worker after a 500 ms sleep.
	 */
	public HLBaseFileItemAdapter(final FileItem fileItem, Context context, final FileType fileType, boolean isLoadData) {
		super(null, context);
		if (fileItem == null || context == null) {
			return;
		}
		this.fileItem = fileItem;
		this.fileType=fileType;
		if (isLoadData) {
			ThreadManager.exec(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					refresh();
				}
			});
		}
	}
	
	/**
	 * 启动图片预览页面
	 * @param list
	 * @param postion
	 * @return
	 */
	public Intent getImagesViewIntent(List list,int postion){
		// The list and position are not put in the Intent itself: ParamsCached stores them, and
		// the returned keys travel as extras key and key2 for ShowPhotoViewPagerActivity to look
		// up.
		Intent intent = new Intent(context, ShowPhotoViewPagerActivity.class);
		String key=ParamsCached.putPrams(list);
		String key2=ParamsCached.putPrams(postion);
		intent.putExtra("key2",key2);
		intent.putExtra("key", key);
		return intent;
	}
	
	/**
	 * Called from the checkbox's change listener: animates the box and adds or removes the row's
	 * object in the checked set to match the new state.
	 */
	public void setCheckBoxModeCheckboxProcess(final int position,final View convertView, final ViewGroup parent,boolean isChecked) {
		Object obj = getList().get(position);
		CheckBox cb=getCheckBox(position, convertView, parent);
		if(isChecked ){
			addAnimation(cb);
			addCheckedItem(obj);
		}else {
			addAnimation(cb);
			removeCheckedItem(obj);
		}
	}

	/**
	 * Called when the row itself is tapped in checkbox mode: flips the object's checked state,
	 * then sets the box to match, which also fires the change listener bound in
	 * setCheckBoxModeListener.
	 */
	public void setCheckBoxModeConvertViewProcess(final int position,final View convertView, final ViewGroup parent) {
		Object obj = getList().get(position);
		CheckBox cb=getCheckBox(position, convertView, parent);
		if(!isChecked(obj)){
			addCheckedItem(obj);
			addAnimation(cb);
			cb.setChecked(true);
		}else {
			removeCheckedItem(obj);
			addAnimation(cb);
			cb.setChecked(false);
		}
	}

	public void setCheckBoxModeListener( final int position,final View convertView, final ViewGroup parent) {
		// A position equal to the list size has no item, so it returns before get would throw.
		if(getList().size()==position)return;
		Object obj = getList().get(position);
		CheckBox cb = getCheckBox(position, convertView, parent);
		if(cb != null){
		  cb.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
					 setCheckBoxModeCheckboxProcess(position, convertView, parent, isChecked);
				}
			} );
		}
		
		convertView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				setCheckBoxModeConvertViewProcess(position, convertView, parent);
			}
		});
		// Restores the box from the checked set because a recycled row view still carries the
		// previous row's checkbox state.
		if(isChecked(obj)){
		    cb.setChecked(true);
		}else{
			cb.setChecked(false);
		}
	}
	
	/**
	 * A long press switches the adapter into checkbox mode starting from this row's object;
	 * returning false leaves the long click unconsumed.
	 */
	public boolean setNomalConvertViewOnLongClickProcess(int position,View convertView, ViewGroup parent) {
		Object obj = getList().get(position);
		 setCheckboxModeWithObj(obj);
		return false;
	}
	
	public void setNomalConvertViewOnClickProcess(int position, View convertView, ViewGroup parent){
		final FileItem fileItem = (FileItem) getList().get(position);
		if (fileItem == null) {
			HLToastUtil.createToast(context, context.getResources().getString(R.string.not_fileitem));
			return;
		}
		// Folders load on a worker thread behind a loading dialog; any dialog already showing is
		// stopped first, and the new one is stopped on the UI thread once setData returns.
		if (fileItem.isDir()) {
			LoadingDialog.stop();
			LoadingDialog.start(context, R.string.loading).show();
			ThreadManager.exec(new Runnable() {
				public void run() {
					setData(fileItem);
					runOnUIThread(new Runnable() {
						public void run() {
							LoadingDialog.stop();
						}
					});
				}
			});
		}else if(fileItem.getName().endsWith(".hlc")){
			//联系人格式
			 context.startActivity(getContactIntent(fileItem));
		}else if(fileItem.getFileType() == FileType.IMG_FILE){
			//预览图片
			context.startActivity(getImagesViewIntent(getList(),position));
		}else if(fileItem.getFileType() == FileType.AUDIO_FILE){
			// Network rule from NetStateUtils.getAPNType: type 0 shows the current_net_is_no toast
			// and stops, type 1 plays at once, and any other type plays at once unless the
			// wifi-environment setting is on, in which case a confirmation popup asks first.
			if(NetStateUtils.getAPNType(context)  != 1 && NetStateUtils.getAPNType(context) != 0){
				boolean isWifiEnvironment = SingletonSetting.getInstance().isWifiEnvironment();
				if(!isWifiEnvironment){
					//判断是否在wifi环境下播放
					playService.playAudios(context, getList(),position,null);
				}else{
					showNetStateToastPopwindow(convertView, context, getList(), position, null, fileItem,true);
				}
			}else{
				if(NetStateUtils.getAPNType(context) == 0){
					HLToastUtil.createToast(context, R.string.current_net_is_no).show();
					return;
				}else{
					playService.playAudios(context, getList(),position,null);
				}
			}
		}else{
			// 播放音视频
			if(NetStateUtils.getAPNType(context) != 1 && NetStateUtils.getAPNType(context) != 0){
				// Same network rule as the audio branch, but here playback covers only this file
				// through play, not the whole list through playAudios.
				boolean isWifiEnvironment = SingletonSetting.getInstance().isWifiEnvironment();
				if(!isWifiEnvironment){
					//判断是否在wifi环境下播放
					playService.play(context, fileItem, new PlayCallBack() {
						@Override
						public void onFinished(Object object) {
						}
					});
				}else{
					showNetStateToastPopwindow(convertView, context, getList(), position, null, fileItem,false);
				}
			}else{
				if(NetStateUtils.getAPNType(context) == 0){
					HLToastUtil.createToast(context, R.string.current_net_is_no).show();
					return;
				}else{
					playService.play(context, fileItem, new PlayCallBack() {
						@Override
						public void onFinished(Object object) {
						}
					});
				}
			}
		}
	}
	
	/**
	 * Shows a popup 148 dp high at the bottom over convertView and dims the activity window to
	 * half opacity; dismissing by either button or an outside touch restores full opacity and
	 * clears the field. Confirm plays from getList() at postion or the single fileItem, depending
	 * on isAudio, then dismisses.
	 */
	private void showNetStateToastPopwindow(View convertView, final Context context,final List list,final int postion,final Object object,final FileItem fileItem,final boolean isAudio) {
		View view = View.inflate(context, R.layout.show_net_state_dialog, null);
		netstateToastPopwindow = new PopupWindow(view,ViewGroup.LayoutParams.MATCH_PARENT,DensityUtil.dip2px(context, 148));
		netstateToastPopwindow.setFocusable(true);
		netstateToastPopwindow.setOutsideTouchable(true);
		netstateToastPopwindow.setBackgroundDrawable(new BitmapDrawable());
		backgroundAlpha(0.5f);
		netstateToastPopwindow.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				backgroundAlpha(1f);
				netstateToastPopwindow = null;
			}
		});
		TextView tvCancel = (TextView) view.findViewById(R.id.tv_cancel);
		TextView tvConfirm = (TextView) view.findViewById(R.id.tv_confirm);
		tvCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				netstateToastPopwindow.dismiss();
			}
		});
		tvConfirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isAudio){
					playService.playAudios(context, getList(),postion,null);
				}else{
					playService.play(context, fileItem, new PlayCallBack() {
						@Override
						public void onFinished(Object object) {
						}
					});
				}
				netstateToastPopwindow.dismiss();
			}
		});
		netstateToastPopwindow.showAtLocation(convertView, Gravity.BOTTOM, 0, 0);
	}
	
	public void backgroundAlpha(float bgAlpha) {
		// context must be an Activity here; any other Context makes this cast throw
		// ClassCastException.
		WindowManager.LayoutParams lp = ((Activity)context).getWindow().getAttributes();    
		lp.alpha = bgAlpha; 
		((Activity)context).getWindow().setAttributes(lp);  
		
	}
	
	public void setOnNomalMode(final int position, final View convertView, final ViewGroup parent) {
		// Both listeners capture this position, so getView rebinds them on every call to follow
		// view recycling.
		convertView.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				return setNomalConvertViewOnLongClickProcess(position,convertView,parent);
			}
		});
		convertView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				setNomalConvertViewOnClickProcess(position, convertView, parent);
			}
		});
	}
	
	private void addAnimation(View view) {
		// Scale runs from half size up to 1.3 and settles back to 1.0, a short overshoot pop; both
		// axes share these keyframes over 150 ms.
		float[] scaleVaules = new float[]{0.5f,0.6f,0.7f,0.8f,0.9f,1.0f,1.1f,1.2f,1.3f,1.25f,1.2f,1.15f,1.1f,1.0f};
		AnimatorSet set = new AnimatorSet();
		set.playTogether(ObjectAnimator.ofFloat(view, "scaleX", scaleVaules),
				ObjectAnimator.ofFloat(view, "scaleY", scaleVaules));
		set.setDuration(150);
		set.start();
	}
	
	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		// The subclass inflates or reuses the row; preview, checkbox visibility and listeners
		// below are reapplied on every bind.
		convertView = getCoustomView(position, convertView, parent);
		ImageView iv = getPreviewIcon(position, convertView, parent);
		//处理预览图
		if (iv != null &&getItem(position) instanceof FileItem) {
			// Preview loading is handed to playService together with the ImageView it should fill.
			playService.getFileItemPreView(context, (FileItem)getItem(position), getPreviewIcon(position, convertView, parent));
		}
		//处理多选
		CheckBox cb = getCheckBox(position, convertView, parent);
		// In checkbox mode the box is shown and taps toggle selection; otherwise it is hidden and
		// taps open the item.
		if (isCheckboxMode()) {
			if(cb!=null) cb.setVisibility(View.VISIBLE);
			setCheckBoxModeListener(position,convertView, parent);
		} else {
			//判断多选框是否存在
			if(cb!=null) cb.setVisibility(View.GONE);
			//不是多选模式
			setOnNomalMode(position, convertView, parent);
		}
		return convertView;
	}
	
	public abstract ImageView getPreviewIcon(int position, View convertView, ViewGroup parent);
	
	public abstract CheckBox getCheckBox(int position, View convertView, ViewGroup parent);
	
	public abstract View getCoustomView(int position, View convertView, ViewGroup parent);

	public abstract Intent getContactIntent(FileItem item);
	/**
	 * 时间转换
	 * @param sdfFormat
	 * @param time
	 * @return
	 */
	public String transferLongToDate(String sdfFormat,Long time){ 
		// Builds a new SimpleDateFormat each call with the default locale and time zone; time is
		// unboxed, so null throws NullPointerException. With "yyyy-MM-dd" and 0 the result is
		// 1970-01-01 in UTC, but 1969-12-31 in zones west of UTC.
		SimpleDateFormat sdf = new SimpleDateFormat(sdfFormat);
		Date date=new Date(time);
		return sdf.format(date);  
	}
	
	/**
	 * 时间转换
	 * @param millSec
	 * @return
	 */
	public  String transferLongToDate(Long millSec) {
		// Same conversion with a fixed pattern: 0 gives 1970-01-01 00:00:00 when the default zone
		// is UTC.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = new Date(millSec);
		return sdf.format(date);
	}
	
	public SortType getSortType() {
		return sort;
	}
	
	public void setSortType(SortType sort) {
		this.sort = sort;
		// Sorts the current list in place and pushes it back through setList.
		sort(getList(), sort);
	}
	
	public void setSortyByDesc(boolean isDesc) {
		this.sortByDesc = isDesc;
		sort(getList(), sort);
	}
	
	//待搜索列表
	private List<FileItem> searchList = new ArrayList<FileItem>();
	/**
	 * The first non-empty keyword copies the full list into searchList, and every later keyword
	 * filters that copy, not the already filtered list, by case-insensitive substring of the name.
	 * For example, with Photo.jpg and notes.txt, keyword PHO keeps only Photo.jpg. An empty or
	 * null keyword restores the copy and clears it.
	 */
	public void search(String keyword) {
		if (!TextUtils.isEmpty(keyword)) {
			if (searchList.isEmpty()) {
				searchList.addAll(getList());
			}
			setList(new ArrayList<FileItem>());
			for (int i = 0; i < searchList.size(); i++) {
				if (searchList.get(i).getName().toLowerCase().contains(keyword.toLowerCase())) {
					addList(searchList.get(i));
				}
			}
		} else {
			// Restores only when a snapshot exists, so an empty keyword with no search in progress
			// leaves the list as it is.
			if (!searchList.isEmpty()) setList(new ArrayList<FileItem>(searchList));
			searchList.clear();
		}

		// Matches are added in snapshot order, so the current sort is applied again here.
		sort(getList(), sort);
	}
	
	public void setSearchMode(boolean isSearchMode) {
		this.isSearchMode = isSearchMode;
	}
	
	public boolean isSearchMode() {
		return isSearchMode;
	}
	
	/**
	 * Builds initials: a character with a pinyin reading contributes the first letter of its first
	 * reading, and any other character is copied unchanged, so "ab1" stays "ab1".
	 */
	public static String getPinYinHeadChar(String str) {
		String convert = "";
		for (int j = 0; j < str.length(); j++) {
			char word = str.charAt(j);
			String[] pinyinArray = PinyinHelper.toHanyuPinyinStringArray(word);
			if (pinyinArray != null) {
				convert += pinyinArray[0].charAt(0);
			} else {
				convert += word;
			}
		}
		return convert;
	}
	/**
	 * Characters from U+4E00 to U+9FA5 become the first uppercase, toneless reading pinyin4j
	 * returns, and all others are kept, so "ab" stays "ab". If pinyin4j rejects the format, the
	 * string built so far is returned.
	 */
	public static String getPingYin(String inputString) {
	    HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
	    format.setCaseType(HanyuPinyinCaseType.UPPERCASE);
	    format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);

	    char[] input = inputString.toCharArray();
	    @SuppressWarnings("unused")
		String[] output = new String[input.length];
	    String output_str="";
	    
	    try {
	      for (int i = 0; i < input.length; i++) {
	        if (Character.toString(input[i]).matches("[\\u4E00-\\u9FA5]+")){
	          Log.e("wu", input[i]+""+i);
	          String[] temp = PinyinHelper.toHanyuPinyinStringArray(input[i], format);
	          output_str+=temp[0];
	        }else
	          output_str+=Character.toString(input[i]);
	      }
	     } catch (BadHanyuPinyinOutputFormatCombination e) {
	       e.printStackTrace();
	     }
	    return output_str;  
      }
	
	/**
	 * 排序算法
	 * @param fileItems
	 * @param sortType
	 * @return
	 */
	@SuppressWarnings("unchecked")
	protected List sortLists(List<FileItem> fileItems, SortType sortType) {
		// Maps each SortType to a key code (0 name, 1 modified time, 2 size, 3 file type) and an
		// ascending flag; FILE_TYPE sorts by type index with the flag false. Any other type leaves
		// the list unchanged.
		switch (sortType) {
		case FROM_A_TO_Z:
			return sortLists(fileItems, 0, true);
		case FROM_Z_TO_A:
			return  sortLists(fileItems, 0, false);
		case FROM_BIG_TO_SMALL:
			return sortLists(fileItems, 2, false);
		case FROM_SMALL_TO_BIG:
			return  sortLists(fileItems, 2, true);
		case FROM_NEW_TO_OLD:
			return sortLists(fileItems, 1, false);
		case FROM_OLD_TO_NEW:
			return sortLists(fileItems, 1, true);
		case FILE_TYPE:
			return sortLists(fileItems, 3, false);
		default:
			return fileItems;
		}
	}
	
	/**
	 * 根据名称, 大小, 修改时间和文件类型排序
	 * 
	 * @param type
	 *            0：名称，1：修改时间，2：大小，3:文件类型
	 * @param isAsc
	 *            赋给sortByDesc，决定排序方向
	 */
	@SuppressWarnings("unchecked")
	protected List sortLists(List<FileItem> fileItems, int type, boolean isAsc) {
		// From here every comparator reads this flag, so true puts smaller names, older times and
		// smaller sizes first.
		sortByDesc = isAsc;
		switch (type) {
		case 0:
			// Folders come before files when ascending and after them when descending, and keep
			// their listing order among themselves. Files are compared by the Cn2Spell getSelling
			// result of their names.
			Collections.sort(fileItems, new Comparator<FileItem>() {
				@Override
				public int compare(FileItem o1, FileItem o2) {
					if (o1.isDir() && o2.isDir()) {
						return 0;
					} else if (o1.isDir() && !o2.isDir()) {
						return sortByDesc ? -1 : 1;
					} else if (o2.isDir() && !o1.isDir()) {
						return sortByDesc ? 1 : -1;
					} else {
						String o1_st = Cn2Spell.getInstance().getSelling(o1.getName());
						String o2_st = Cn2Spell.getInstance().getSelling(o2.getName());
						if (sortByDesc) {
                            return o1_st.compareTo(o2_st);
                        }else{
                            return o2_st.compareTo(o1_st);
                        }
					}
				}
			});
			break;
		case 1:
			// Modified time compares folders and files alike with no folder grouping; with isAsc
			// true an item modified at 100 comes before one at 200.
			Collections.sort(fileItems, new Comparator<FileItem>() {
				@Override
				public int compare(FileItem o1, FileItem o2) {
					return sortByDesc ? Long.compare(o1.lastModified(), o2.lastModified()) : Long.compare(o2.lastModified(), o1.lastModified());
				}
			});
			break;
		case 2:
			// Size order places folders as the name order does, then compares file sizes;
			// ascending puts a 10-byte file before a 2000-byte one.
			Collections.sort(fileItems, new Comparator<FileItem>() {
				@Override
				public int compare(FileItem o1, FileItem o2) {
					if (o1.isDir() && o2.isDir()) {
						return 0;
					} else if (o1.isDir() && !o2.isDir()) {
						return sortByDesc ? -1 : 1;
					} else if (o2.isDir() && !o1.isDir()) {
						return sortByDesc ? 1 : -1;
					} else {
						return sortByDesc ? Long.compare(o1.getSize(), o2.getSize()) : Long.compare(o2.getSize(), o1.getSize());
					}
				}
			});
			break;
		case 3:
			// Folder placement is the reverse of the name and size cases: ascending puts folders
			// after files. FILE_TYPE passes false, so folders come first and files follow by
			// falling type index, index 5 before index 2.
			Collections.sort(fileItems, new Comparator<FileItem>() {
				@Override
				public int compare(FileItem o1, FileItem o2) {
					if (o1.isDir() && o2.isDir()) {
						return 0;
					} else if (o1.isDir() && !o2.isDir()) {
						return sortByDesc ? 1 : -1;
					} else if (o2.isDir() && !o1.isDir()) {
						return sortByDesc ? -1 : 1;
					} else {
						return sortByDesc? (int) (o1.getFileType().getIndex() - o2.getFileType().getIndex()) : (o2.getFileType().getIndex() - o1.getFileType().getIndex()) ;
					}
				}
			});
			break;
		}
		return fileItems;
	}
	
	/**
	 * Sorts in place; an empty result is not passed to setList.
	 */
	private void sort(List<FileItem> fileItems, SortType sortType) {
		sortLists(fileItems, sortType); //改变List结构
		if(!fileItems.isEmpty()) setList(fileItems); //重新设置
	}
	
	public boolean hasParent() {
		return fileItem != null && fileItem.getParent() != null;
	}
	
	public FileItem getFileItem() {
		return fileItem;
	}
	
	/**
	 * Moves fileItem up one level and reloads on a worker thread; with no parent nothing happens.
	 */
	public void backToParent() {
		if (hasParent()) {
			fileItem = fileItem.getParent();
			ThreadManager.exec(new Runnable() {
				@Override
				public void run() {
					refresh();
				}
			});
		}
	}
	
	private List<FileItem> filterFiles(FileItem fileItem, FileType type, int startPostion, int count, boolean isCache) {
		// Starts the cross-folder match counter at zero for a fresh walk.
		return filterFiles(fileItem, type, startPostion, count, isCache, new int[1]);
	}

	/**
	 * seen[0] counts the matches met so far in the whole walk, skipped or kept, so the skip runs
	 * across subfolders.
	 */
	private List<FileItem> filterFiles(FileItem fileItem, FileType type, int startPostion, int count, boolean isCache, int[] seen) {
		List<FileItem> files = new ArrayList<FileItem>();
		List<FileItem> listFiles = fileItem.listFiles(isCache);
		// With no type the direct listing is returned unpaged, and nothing is skipped.
		if (type == null) {
			return listFiles;
		}
		for (FileItem f : listFiles) {
			if (f.isFile()) {
				if (f.getFileType() == type) {
					// seen[0] is incremented before the test. With startPostion 30 and count
					// 30, matches 31 to 60 are kept and the method returns when the 61st is
					// reached.
					if (startPostion < ++seen[0]) {
						if (count > files.size()) {
							files.add(f);
						} else {
							return files;
						}
					}
				}
			} else if (f.isDir()) {
				// For a DIR filter, direct subfolders are added without being counted or paged and
				// without descending into them.
				if(type == FileType.DIR) {
					files.add(f);
				} else {
					// The subfolder search keeps the skip and shrinks the page size by the number
					// of files already collected at this level.
					files.addAll(filterFiles(f, type, startPostion, count - files.size(), isCache, seen));
				}
			}
		}
		return files;
	}
	
	public List<FileItem> loadMore() {
		List<FileItem> filterFiles = null;
		// If another operation holds the lock, nothing loads and null is returned.
		if (lock.tryLock()) {
			if (fileType == null) {
				// Without a type filter the whole uncached-call listing replaces the list, and
				// null is returned since no page was read.
				setList(fileItem.listFiles());
			} else {
				// The page starts after the items already shown: with 30 in the list, matches 31
				// to 60 are read and appended without resorting.
				filterFiles = filterFiles(fileItem, fileType, getList().size(), LoadDefaultCount,true);
				addAllList(filterFiles);
			}
			lock.unlock();
		}
		return filterFiles;
	}
	
	/**
	 * On the worker thread, loadMore() takes the same lock again, which ReentrantLock allows for
	 * the holding thread. acb runs on that worker thread and is not called at all when the lock is
	 * busy.
	 */
	public void loadMore(final ActionCallBack acb) {
		ThreadManager.exec(new Runnable() {
			@Override
			public void run() {
				if (lock.tryLock()) {
					loadMore();
					acb.onFinished(getList());
					lock.unlock();
				}
			}
		});
	}
	
	/**
	 * acb runs on the worker thread once setData has finished.
	 */
	public void setData(final FileItem fileItem, final ActionCallBack acb) {
		ThreadManager.exec(new Runnable() {
			@Override
			public void run() {
				setData(fileItem);
				acb.onFinished(getList());
			}
		});
	}
	
	private List<FileItem> getFileItems(int startPos, int count,boolean isCache) {
		List<FileItem> files = new ArrayList<FileItem>();
		if (fileItem == null) {
			return files;
		}
		// When another thread holds the lock, the empty list is returned without waiting.
		if (lock.tryLock()) {
			if (fileType == null) {
				files = fileItem.listFiles(isCache);
			} else {
				files = filterFiles(fileItem, fileType, startPos, count, isCache);
			}
			// The page is sorted by the current sort type before it is returned.
			sortLists(files, sort);
			lock.unlock();
		}
		return files;
	}
	
	public void setFileItem(FileItem fileItem){
		this.fileItem=fileItem;
	}
	
	public void setData(FileItem fileItem) {
		// Passing null or the current folder reloads it without the cache; a different folder
		// becomes current and is read from the cache.
		if (fileItem == null || fileItem.equals(this.fileItem)) {
			refresh();
		} else {
			this.setFileItem(fileItem);
			refreshUseCache();
		}
	}
	public void refreshUseCache(){
		// The cached first page is sorted by sort in getFileItems and then again A to Z here,
		// which also leaves sortByDesc true.
		setList(sortLists(getFileItems(0, LoadDefaultCount,true),SortType.FROM_A_TO_Z));
	}
	public void refresh() {
		System.out.println("refresh ----");
		// Reads the first page without the cache and replaces the list, even when the result is
		// empty.
		List<FileItem> fileItems = getFileItems(0, LoadDefaultCount,false);
		setList(fileItems);
	}
	
	public void refresh(final ActionCallBack acb) {
		ThreadManager.exec(new Runnable() {
			@Override
			public void run() {
				// The callback is skipped when the lock is busy; refresh() reenters the held lock
				// through getFileItems.
				if (lock.tryLock()) {
					refresh();
					acb.onFinished(getList());
					lock.unlock();
				}
			}
		});
	}
}
