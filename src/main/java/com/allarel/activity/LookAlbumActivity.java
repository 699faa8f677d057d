/*
 * Shows the photo folder of the current device, either as a sticky-header grid sectioned by
 * GridItem time key (the default) or as a flat list, and the mode icon switches between them. Each
 * onResume rebuilds the grid items: it wraps every FileItem, sorts them with YMComparator, numbers
 * each distinct time key as a section and then creates both adapters again. The edit icon turns on
 * checkbox mode only in the view that is showing. The handler's messages stop the loading dialog
 * and restore the default view, and one of them sets the wallpaper from a Drawable. Section
 * numbers come from sectionMap and a static counter, so they persist across resumes.
 */
package com.allarel.activity;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.allarel.R;
import com.allarel.adapter.HLPhotoListViewFileListAdapter;
import com.allarel.global.GlobalContent;
import com.allarel.view.gridview.GridItem;
import com.allarel.view.gridview.StickyGridAdapter;
import com.allarel.view.gridview.YMComparator;
import com.allarel.view.stickygridheaders.StickyGridHeadersGridView;
import com.calberio.nassdk.file.FileItem;
import com.calberio.nassdk.service.transfer.TransferService;
import com.calberio.nassdk.service.transfer.TransferServiceImpl;
import com.calberio.nassdk.view.LoadingDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * 手机里的某个相册查看
 *
 */
public class LookAlbumActivity extends BaseActivity implements View.OnClickListener {

	private ImageView ivBack;
	private ImageView ivEdit;
	private ImageView ivMode;
	private ListView listView;
	private PopupWindow editHealderPopwindow;
	private PopupWindow editBottomPopwindow;
	private PopupWindow morePopWindow;
	private TextView tvTitle;
	private HLPhotoListViewFileListAdapter hlPhotoListViewFileListAdapter;
	private StickyGridAdapter stickyGridAdapter;
	/**
	 * switchShowMode always sets this flag and isListViewMode to opposite values, and the grid is
	 * shown first.
	 */
	private boolean isDefaultView = true;
	private boolean isListViewMode = false;
	private RelativeLayout rlTitle;
	private StickyGridHeadersGridView stickyGridView;
	private List<GridItem> mGirdList = new ArrayList<GridItem>();
	/**
	 * Maps each time key to its section number. It is created once in onCreate, so a key seen on
	 * an earlier resume keeps its number.
	 */
	private Map<String, Integer> sectionMap;
	/**
	 * Being static, the counter continues across instances of this activity, so a new instance's
	 * first new key gets the next value rather than 1.
	 */
	private static int section = 1;
	private WallpaperManager wm;
	private TransferService transferService;
	private FileItem photoAlbumFileItem;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 去除Activity标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_look_album);
		sectionMap = new HashMap<String, Integer>();
		transferService = TransferServiceImpl.getInstance();
		initView();
	}

	private void initView() {
		ivBack = (ImageView) findViewById(R.id.iv_back);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		ivEdit = (ImageView) findViewById(R.id.iv_edit);
		ivMode = (ImageView) findViewById(R.id.iv_show_mode);
		listView = (ListView) findViewById(R.id.list_view);
		rlTitle = (RelativeLayout) findViewById(R.id.rl_title);
		stickyGridView = (StickyGridHeadersGridView) findViewById(R.id.asset_grid);
		ivBack.setOnClickListener(this);
		ivEdit.setOnClickListener(this);
		ivMode.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The folder is read again on every resume so the views show current contents; when it is
		// null, the method returns before any adapter is created or replaced.
		photoAlbumFileItem = GlobalContent.getInstance().getCurrentDevice().getTakePhotoSaveFileItem();
		if (photoAlbumFileItem == null) {
			return;
		}
		List<FileItem> listFiles = photoAlbumFileItem.listFiles();
		mGirdList.clear();
		for (FileItem f : listFiles) {
			mGirdList.add(new GridItem(f));
		}
				
		// Sorting first fixes the order in which keys are met, so with keys A, A, B and a counter
		// at 1, the items get sections 1, 1 and 2.
		Collections.sort(mGirdList, new YMComparator());
		
		ListIterator<GridItem> it = mGirdList.listIterator();
		while (it.hasNext()) {
			GridItem mGridItem = it.next();
			String ym = mGridItem.getTime();
			// The first item with a key takes the counter value and advances it, and later items
			// with that key reuse the stored number.
			if (!sectionMap.containsKey(ym)) {
				mGridItem.setSection(section);
				sectionMap.put(ym, section);
				section++;
			} else
				mGridItem.setSection(sectionMap.get(ym));
		}
		// 设置数据
		stickyGridAdapter = new StickyGridAdapter(LookAlbumActivity.this,mGirdList, rlTitle);
		stickyGridView.setAdapter(stickyGridAdapter);
		
		hlPhotoListViewFileListAdapter = new HLPhotoListViewFileListAdapter(
				photoAlbumFileItem, LookAlbumActivity.this, rlTitle);
		listView.setAdapter(hlPhotoListViewFileListAdapter);
	}
	
	@Override
	protected void onRestart() {
		
		super.onRestart();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			// The popup is dismissed after finish() so it does not stay attached to the closing
			// window.
			if(morePopWindow != null)
				morePopWindow.dismiss();
			break;
		case R.id.iv_edit:
			showEditHealderPopWindow();
			break;
		// 切换显示模式
		case R.id.iv_show_mode:
			switchShowMode();
			break;
		default:
			break;
		}

	}
	
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Messages 0, 2, 3 and 4 all stop the loading dialog and restore the default view; 0
			// also dismisses the more popup and 2 also clears list checkbox mode.
			switch (msg.what) {
			case 0:
				morePopWindow.dismiss();
				LoadingDialog.stop();
				showDefaultView();
				break;
			case 2:
				LoadingDialog.stop();
				hlPhotoListViewFileListAdapter.setCheckboxMode(false);
				showDefaultView();
				break;
			case 3:
				LoadingDialog.stop();
				showDefaultView();
				break;
			case 4:
				LoadingDialog.stop();
				showDefaultView();
				break;
			case 1:
				Drawable drawable = (Drawable) msg.obj;
				if (drawable != null) {
					try {
						// An IOException from setting the wallpaper is only logged, and the
						// handler carries on.
						wm.setBitmap(drawableToBitmap(drawable));
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				break;
			}
		}
	};
	public static Bitmap drawableToBitmap(Drawable drawable) {
		// The bitmap takes the drawable's intrinsic size and uses ARGB_8888 when the drawable is
		// not opaque, to keep alpha, or RGB_565 at 2 bytes per pixel; an opaque 100x50 drawable
		// gives 10000 bytes. A drawable with no intrinsic size reports -1, which createBitmap
		// rejects.
		Bitmap bitmap = Bitmap.createBitmap(
				drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight(),
				drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888: Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);
		// Bounds must cover the bitmap before draw, because a drawable paints only inside its
		// bounds.
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight());
		drawable.draw(canvas);
		return bitmap;
	}
	
	/**
	 * 切换列表或者网格模式
	 */
	private void switchShowMode() {
		// Both adapters exist only after onResume has found a folder, so the switch does nothing
		// before that.
		if (hlPhotoListViewFileListAdapter == null || stickyGridAdapter == null) {
			return;
		}
		hlPhotoListViewFileListAdapter.notifyDataSetChanged();
		stickyGridAdapter.notifyDataSetChanged();
		hlPhotoListViewFileListAdapter.refresh();
		stickyGridAdapter.refresh();
		if (isDefaultView) {
			isDefaultView = false;
			isListViewMode = true;
			listView.setVisibility(View.VISIBLE);
			stickyGridView.setVisibility(View.GONE);
			listView.setAdapter(hlPhotoListViewFileListAdapter);
			ivMode.setImageDrawable(getResources().getDrawable(R.mipmap.ic_photo_list));
		} else {
			isListViewMode = false;
			isDefaultView = true;
			stickyGridView.setAdapter(stickyGridAdapter);
			listView.setVisibility(View.GONE);
			stickyGridView.setVisibility(View.VISIBLE);
			ivMode.setImageDrawable(getResources().getDrawable(R.mipmap.ic_photo_squares));
		}
		// Every switch leaves the list out of checkbox mode, whichever view it ends on.
		hlPhotoListViewFileListAdapter.setCheckboxMode(false);
	}

	/**
	 * 默认视图模式
	 */
	public void showDefaultView() {
		ivBack.setVisibility(View.VISIBLE);
		tvTitle.setVisibility(View.VISIBLE);
		ivEdit.setVisibility(View.VISIBLE);
		ivMode.setVisibility(View.VISIBLE);
		// Because the two flags are kept opposite, this is true only in list mode, where the
		// list's selection is cleared.
		if(isListViewMode || !isDefaultView){
			hlPhotoListViewFileListAdapter.setCheckboxMode(false);
			hlPhotoListViewFileListAdapter.getCheckedList().clear();
		}
	}

	/**
	 * 显示编辑视图
	 */
	public void showEditHealderPopWindow() {
		if (hlPhotoListViewFileListAdapter == null || stickyGridAdapter == null) {
			return;
		}
		// In list mode only the list adapter enters checkbox mode; otherwise the grid adapter
		// does.
		if(isListViewMode){
			hlPhotoListViewFileListAdapter.setCheckboxMode(true);
			return;
		}
		stickyGridAdapter.setCheckboxMode(true);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Any key closes the screen, and the event still goes on to the default handling.
		finish();
		if(morePopWindow != null){
			morePopWindow.dismiss();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * 设置屏幕的背景透明度
	 * 
	 * @param bgAlpha
	 */
	public void backgroundAlpha(float bgAlpha) {
		// The alpha takes effect only when the modified attributes are written back with
		// setAttributes; 1.0 is fully opaque.
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.alpha = bgAlpha; // 0.0-1.0
		getWindow().setAttributes(lp);
	}
}
