/*
 * Lets the user pick checked file items from a grid and upload them, through transferService, to a
 * destination folder on the device or a remote target. initView reads the default destination from
 * the hosting UploadActivity, fills the grid adapter and builds the destination popup once.
 * Tapping the path row opens that popup, where a FlowLayout breadcrumb and a list adapter browse
 * folders from the root, and a second popup creates new folders there. changeFileListViewAdapter
 * is shared state: it is rebuilt each time the destination popup opens and is then read by the
 * handler, the confirm click, tab clicks and the back key.
 */
package com.allarel.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.allarel.R;
import com.allarel.activity.UploadActivity;
import com.allarel.adapter.HLFileItemGroupAdapter1;
import com.allarel.adapter.HLListViewFileListWithNavigationAdapter;
import com.allarel.bean.ImageBean;
import com.allarel.fragment.base.BaseFragment;
import com.allarel.global.GlobalContent;
import com.allarel.utils.ToastUtils;
import com.allarel.view.FlowLayout;
import com.calberio.HlinkCallBack;
import com.calberio.nassdk.SingletonSetting;
import com.calberio.nassdk.callback.ActionCallBack;
import com.calberio.nassdk.file.FileItem;
import com.calberio.nassdk.utils.EditTextInputUtils;
import com.calberio.nassdk.utils.FileType;
import com.calberio.nassdk.view.LoadingDialog;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the click listener for its own views and for the new-folder popup's buttons, and as the
 * FlowLayout tab listener, so every click path meets in onClick or onTabClick.
 */
public class PhotoUploadFragment extends BaseFragment implements View.OnClickListener, FlowLayout.onTabClickListener {
	private TextView tvPath;
	private RelativeLayout rlPath;
	private GridView mGroupGridView;
	private HLFileItemGroupAdapter1 fileItemGroupAdapter1;
	private TextView tvEdit;
	private TextView tvSelect;
	private LinearLayout llAll;
	private LinearLayout llCancel;
	private TextView tvUpload;
	private TextView tvUploadNum;
	private List<ImageBean> list = new ArrayList<>(); //图片list
	private PopupWindow popupWindow;
	private FlowLayout mFlowLayout;
	private TextView edit;
	private ListView lvPath;
	private PopupWindow newForderPopWindow;
	private EditText etNewForder;
	private TextView tvCancel2;
	private TextView tvConfirm;
	private ImageView ivDelete;
	private TextView tvNew;
	private TextView tvUploadPath;
	private ImageView ivBackPop;
	private PhotoUploadFragment pFragment;
	private HLListViewFileListWithNavigationAdapter changeFileListViewAdapter;
	private TextView tvNewReTitle;
	private FileItem targetFileItem;
	private static final int		SCAN_OK					= 1;
	/**
	 * Static so that finishUpLoadActivity can reach it without an instance; each onCreate
	 * overwrites it with the latest hosting activity.
	 */
	private static UploadActivity uploadActivity;
	private UploadActivity activity;
	private FileItem uploadTargetItem;
	private ProgressDialog mProgressDialog;
	/**
	 * Handler() binds to the looper of the thread that builds the fragment; message 0 is only sent
	 * after a remote folder is created, so the list can be refreshed after a delay.
	 */
	private Handler		mHandler		= new Handler() {
								@Override
								public void handleMessage(Message msg) {
									super.handleMessage(msg);
									switch (msg.what) {
										case 0:
											// Message 0 is only sent from the new-folder popup,
											// which opens from the destination popup, and
											// showDestPathPopWindow has already set this adapter
											// by then.
											changeFileListViewAdapter.refresh();
											break;
									}
								}							
	};
	public PhotoUploadFragment() {
		
	}
	/**
	 * Kept only so getPhotoFragment can return it.
	 */
	public PhotoUploadFragment(PhotoUploadFragment pFragment){
		this.pFragment = pFragment;
	}
	@Override
	public View initView() {
		View view = View.inflate(mActivity, R.layout.photo_upload, null);
		tvPath = (TextView) view.findViewById(R.id.tv_path);
		rlPath = (RelativeLayout) view.findViewById(R.id.rl_path);
		tvEdit = (TextView) view.findViewById(R.id.tv_edit);
		tvSelect = (TextView) view.findViewById(R.id.tv_select);
		tvUploadNum = (TextView) view.findViewById(R.id.tv_upload_number);
		llAll = (LinearLayout) view.findViewById(R.id.ll_all);
		llCancel = (LinearLayout) view.findViewById(R.id.ll_cancel);
		tvUpload = (TextView) view.findViewById(R.id.tv_upload);
		ImageView ivBack = (ImageView) view.findViewById(R.id.iv_back);
		
		tvEdit.setVisibility(View.INVISIBLE);
		tvEdit.setOnClickListener(this);
		rlPath.setOnClickListener(this);

		tvSelect.setOnClickListener(this);
		tvSelect.setText(R.string.select_photo);
		tvUpload.setOnClickListener(this);

		llAll.setOnClickListener(this);
		llCancel.setOnClickListener(this);
		ivBack.setOnClickListener(this);
		mGroupGridView = (GridView) view.findViewById(R.id.main_grid);
		
		// The host must be an UploadActivity or this cast throws; its FileItem is the default
		// upload destination used by tv_upload.
		activity = (UploadActivity) getActivity();
		uploadTargetItem = activity.getFileItem();
		String path = uploadTargetItem.getRelativePath();
		tvPath.setText(path);
		
		// Starts with null data; the adapter supplies the checked list that every upload reads.
		fileItemGroupAdapter1 = new HLFileItemGroupAdapter1(null, mActivity);
		mGroupGridView.setAdapter(fileItemGroupAdapter1);
		// Checkboxes are off for remote targets and on for local ones.
		if (GlobalContent.getInstance().isRemote()) {
			fileItemGroupAdapter1.setCheckboxMode(false);
		} else {
			fileItemGroupAdapter1.setCheckboxMode(true);
		}
		// Must run before showDestPathPopWindow, which uses the views this finds.
		initDestPathPopwindow();
		return view;

	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		uploadActivity = (UploadActivity) getActivity();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LoadingDialog.stop();
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	@Override
	public void onClick(View v) {
		// Read before the switch for every click, including the popup buttons that never use it.
		List<FileItem> checkedList = fileItemGroupAdapter1.getCheckedList();
		switch (v.getId()) {
			case R.id.iv_back:
				mActivity.finish();
				break;
			case R.id.ll_all: //全选
				fileItemGroupAdapter1.setCheckSelectAll();
				break;
			case R.id.ll_cancel: // 取消
				initDefaultView();
				fileItemGroupAdapter1.setCheckSelectUnAll();
				fileItemGroupAdapter1.setCheckboxMode(false);
				break;
			case R.id.rl_path:
				// The destination chooser opens only once at least one item is checked.
				if (checkedList.isEmpty()) {
					ToastUtils.showToast(mActivity, getResources().getString(R.string.please_select_upload_file));
					return;
				}
				showDestPathPopWindow();
				break;

			case R.id.tv_select:
				mActivity.finish();
				break;
			case R.id.tv_upload:
				if(checkedList.size() == 0){
					ToastUtils.showToast(mActivity, getResources().getString(R.string.please_select_upload_file));
					return;
				}
				// For remote targets one checked directory rejects the whole batch; for example,
				// two files and one folder upload nothing.
				if (GlobalContent.getInstance().isRemote()) {
					for (int i = 0; i < checkedList.size(); i++) {
						FileItem f = checkedList.get(i);
						if (f.getFileType() == FileType.DIR) {
							ToastUtils.showToast(mActivity, getResources().getString(R.string.pause_no_support_folder_upload_and_download));
							return;
						}
					}
				}
				// Uploads to the default destination, resets the toolbar, then closes the screen.
				transferService.uploadFiles(checkedList, uploadTargetItem);
				initDefaultView();
				mActivity.finish();
				break;
			case R.id.tv_confirm:
				String name = etNewForder.getText().toString();
				// Two checks: empty text returns at once; whitespace-only text such as three
				// spaces trims to empty, shows the same toast and reaches break, so the popup
				// stays open in both cases.
				if (TextUtils.isEmpty(etNewForder.getText())) {
					ToastUtils.showToast(mActivity, getResources().getString(R.string.folder_name_is_not_null));
					return;
				} else if (TextUtils.isEmpty(etNewForder.getText().toString().trim())) {
					ToastUtils.showToast(mActivity, getResources().getString(R.string.folder_name_is_not_null));
				} else {
					// The new folder goes under whichever folder the destination list is showing,
					// and the names in that list are passed for the duplicate check.
					FileItem fileItem = changeFileListViewAdapter.getFileItem();
					Log.i("info", "changeFileListViewAdapter file path -> " + fileItem.getPath());
					List<FileItem> list = changeFileListViewAdapter.getList();
					// A true result from the name check aborts creation and leaves the popup open.
					if (SingletonSetting.getInstance().checkNewfolderName(mActivity, etNewForder, list))
						return;
					fileItem.mkDirs(name, new ActionCallBack() {
						@Override
						public void onProcessing(Object params) {
							Log.i("homeFragment", "onProcessing newfolder->");
						}
						@Override
						public void onFinished(Object params) {
							Log.i("homeFragment", "onFinished newfolder->");
							// Remote targets refresh after 3000 ms through mHandler; local ones
							// refresh at once and toggle the keyboard.
							if (GlobalContent.getInstance().isRemote()) {
								mHandler.sendEmptyMessageDelayed(0,3000);
							} else {
								changeFileListViewAdapter.refresh();
								showKeyBoard();
							}
							ToastUtils.showToastOnUiThread(mActivity, getResources().getString(R.string.create_folder_suc));
						}
						@Override
						public void onException(Exception e) {
							Log.e("homeFragment", "onException newfolder->", e);
							String msg = e.getLocalizedMessage();
							ToastUtils.showToastOnUiThread(mActivity, msg != null ? msg : e.toString());
						}
					});
					// Dismissed right after the request is issued, without waiting for onFinished
					// or onException.
					newForderPopWindow.dismiss();
				}
				break;
			case R.id.tv_cancel2:
				newForderPopWindow.dismiss();
				break;
			case R.id.iv_delete:
				etNewForder.setText("");
				break;
			default:
				break;
		}

	}

	/**
	 * The PopupWindow is only created on the first call, sized to fill the screen; later lookups
	 * read views from a fresh inflation.
	 */
	private void initDestPathPopwindow() {
		View view = View.inflate(mActivity, R.layout.activity_select, null);
		if (popupWindow == null) {
			popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}
		mFlowLayout = (FlowLayout) view.findViewById(R.id.flowLayout);
		mFlowLayout.setOnTabClickListener(this);
		edit = (TextView) view.findViewById(R.id.tv_edit);
		edit.setVisibility(View.GONE);
		lvPath = (ListView) view.findViewById(R.id.lv_path);
		tvNew = (TextView) view.findViewById(R.id.tv_new);
		tvUploadPath = (TextView) view.findViewById(R.id.tv_upload_path);
		ivBackPop = (ImageView) view.findViewById(R.id.iv_back);
	}

	private void showDestPathPopWindow() {
		// Listeners are reassigned on every opening, replacing the previous anonymous ones.
		ivBackPop.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				popupWindow.dismiss();
			}
		});
		edit.setVisibility(View.GONE);
		// Pauses image loading while the list scrolls or flings.
		lvPath.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
		tvEdit.setVisibility(View.INVISIBLE);
		tvNew.setVisibility(View.VISIBLE);
		
		// Uploads to the folder currently browsed in the popup, not to uploadTargetItem.
		tvUploadPath.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(fileItemGroupAdapter1.getCheckedList().isEmpty()){
					ToastUtils.showToast(mActivity, getResources().getString(R.string.please_select_upload_file));
					return;
				}
				transferService.uploadFiles(fileItemGroupAdapter1.getCheckedList(), changeFileListViewAdapter.getFileItem());
				initDefaultView();
				mActivity.finish();
				getActivity().finish();
			}
		});
		tvNew.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showNewForderPopWindow();
				showKeyBoard();
			}
		});
		// Browsing always starts at the top of the parent chain; for a target whose parents are b
		// and then a, this loop stops at a.
		FileItem rootFileItem = uploadTargetItem;
		while(rootFileItem.getParent()!=null)
		{
			rootFileItem = rootFileItem.getParent();
		}
		mFlowLayout.clear();
		mFlowLayout.addTab(rootFileItem);
		// Backslashes become forward slashes, so a path shown as x\y becomes x/y.
		String relativePath = rootFileItem.getRelativePath().replaceAll("\\\\", "/");
		tvUploadPath.setText(getResources().getString(R.string.upload_a) + relativePath);
		// A new adapter on each opening discards any folder navigated to last time.
		changeFileListViewAdapter = new HLListViewFileListWithNavigationAdapter(rootFileItem, mActivity, tvUpload,mFlowLayout);
		changeFileListViewAdapter.setHideDot(true);
		changeFileListViewAdapter.setListFileItemOnClickCallBack(new HlinkCallBack() {			
			@Override
			public void success(Object params) {
					// Runs after a list item is tapped, keeping the label in step with the folder
					// now shown.
					String path = changeFileListViewAdapter.getFileItem().getRelativePath().replaceAll("\\\\", "/");
					tvUploadPath.setText(getResources().getString(R.string.upload_a) + path);
			}
			@Override
			public void exception(Exception e) {
			}
			@Override
			public void error(Object errorObj) {			
			}
		});		
		lvPath.setAdapter(changeFileListViewAdapter);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());// 不加这句，pw 不能相应返回键，和点击外面不会消失
		// Dims the activity window to half opacity; the dismiss listener restores it to full.
		backgroundAlpha(0.5f);
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				backgroundAlpha(1f);
			}
		});
		popupWindow.setAnimationStyle(R.style.popwindow_anim_style);
		popupWindow.showAtLocation(rlPath, Gravity.BOTTOM, 0, 0);
	}

	/**
	 * Finishes the activity stored by the most recent onCreate.
	 */
	public static void finishUpLoadActivity() {
		uploadActivity.finish();
	}
	/**
	 * Creates the destination adapter on first use, otherwise just points the existing one at the
	 * new folder.
	 */
	public void jumpToFileVp1(FileItem fileItem) {
		if (changeFileListViewAdapter == null) {
			changeFileListViewAdapter = new HLListViewFileListWithNavigationAdapter(fileItem, mActivity, tvUpload,mFlowLayout);
			lvPath.setAdapter(changeFileListViewAdapter);
		} else
			changeFileListViewAdapter.setData(fileItem);
	}

	@Override
	public void onBackParent(FileItem tab) {
		if (tab.getParent() != null) {
			jumpToFileVp1(tab.getParent());
			mFlowLayout.back2Parent(tab.getParent());
		} else {
			changeFileListViewAdapter.setCheckboxMode(false);
			mFlowLayout.setVisibility(View.GONE);
		}
	}
	
	/*
	 * 新建文件夹弹框
	 */
	protected void showNewForderPopWindow() {
		// A new popup and new views on every call, so the confirm case always reads the latest
		// EditText.
		View view = View.inflate(mActivity, R.layout.newforder_popwindow, null);
		newForderPopWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		etNewForder = (EditText) view.findViewById(R.id.et_newforder);
		tvCancel2 = (TextView) view.findViewById(R.id.tv_cancel2);
		tvConfirm = (TextView) view.findViewById(R.id.tv_confirm);
		ivDelete = (ImageView) view.findViewById(R.id.iv_delete);
		tvNewReTitle = (TextView) view.findViewById(R.id.tv_newfolder_rename_title);
		
		// Filters applied to the name field before it can be edited.
		EditTextInputUtils.setEditTextInhibitInputSpace(etNewForder);
		EditTextInputUtils.setEditTextInhibitInputSpeChat(mActivity, etNewForder);
		
		tvCancel2.setOnClickListener(this);
		tvConfirm.setOnClickListener(this);
		ivDelete.setOnClickListener(this);
		newForderPopWindow.setFocusable(true);
		newForderPopWindow.setOutsideTouchable(true);
		newForderPopWindow.setBackgroundDrawable(new BitmapDrawable());
		// Resizes the popup's window when the soft keyboard appears so the field stays visible.
		newForderPopWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		backgroundAlpha(0.5f);
		newForderPopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				backgroundAlpha(1f);
			}
		});
		tvNewReTitle.setText(R.string.new_folder);
		newForderPopWindow.setAnimationStyle(R.style.popwindow_anim_style);
		// Anchored to tvUpload at the bottom, with the same half-opacity dimming as the
		// destination popup.
		newForderPopWindow.showAtLocation(tvUpload, Gravity.BOTTOM, 0, 0);
	}

	private void showKeyBoard() {
		// Posted with zero delay so the toggle runs after the current work on the queue; toggling
		// shows the keyboard if hidden and hides it if shown.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}, 0);
	}
	/**
	 * Default toolbar: edit visible, select-all and cancel hidden.
	 */
	public void initDefaultView() {
		tvEdit.setVisibility(View.VISIBLE);
		llAll.setVisibility(View.GONE);
		llCancel.setVisibility(View.GONE);
	}

	/**
	 * Edit toolbar, the reverse of initDefaultView.
	 */
	public void initEditView() {
		tvEdit.setVisibility(View.GONE);
		llAll.setVisibility(View.VISIBLE);
		llCancel.setVisibility(View.VISIBLE);
	}
	/**
	 * Returns the fragment passed to the second constructor, or null after the empty one.
	 */
	public BaseFragment getPhotoFragment(){
		return pFragment;
	}
	@Override
	public void onTabClick(FileItem fileItem) {
		jumpToFileVp1(fileItem);
	}
	
	/**
	 * 背景透明化
	 * @param bgAlpha
	 */
	public void backgroundAlpha(float bgAlpha){
	    // Changes the alpha of the whole activity window, not just one view; 0.5f dims and 1f
	    // restores.
	    WindowManager.LayoutParams lp = mActivity.getWindow().getAttributes();
	    lp.alpha = bgAlpha; 
	    mActivity.getWindow().setAttributes(lp);
	}
	/**
	 * Only a Back key press is handled; true is returned only when no destination popup exists,
	 * after finishing the activity.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
			if ((keyCode == KeyEvent.KEYCODE_BACK)&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
				if (popupWindow == null) {
					activity.finish();
					return true;
				} else {
					// While the popup shows, Back climbs one folder if the list has a parent and
					// otherwise closes the popup; both paths return false.
					if (popupWindow.isShowing()) {
						if (changeFileListViewAdapter != null&& changeFileListViewAdapter.hasParent()) {
							FileItem tab = changeFileListViewAdapter.getFileItem();
							onBackParent(tab);
						}else{
							popupWindow.dismiss();
						}
						return false;
					}
				}
			}
			return false;
	}
}
