/*
 * Shows transfer tasks as three swipeable tabs (download queue, upload queue and finished list)
 * and lets the user toggle multi-select on the visible one. onCreate registers a receiver for
 * transfer-count broadcasts. initView then binds the header views, and initData builds the tab
 * titles and pagers in matching index order and links the ViewPager to the TabPageIndicator. Each
 * broadcast becomes two messages on tHandler, upload count first and download count second, and
 * the handler rewrites the matching tab titles through the pager adapter. The edit buttons and
 * page scrolling share the transferAdapter and finishedAdapter fields to switch checkbox mode on
 * and off.
 */
package com.allarel.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.allarel.R;
import com.allarel.adapter.HLTaskListAdapter;
import com.allarel.adapter.HLTransferFinishedAdapter;
import com.allarel.fragment.base.BasePager;
import com.allarel.pager.FinishPager;
import com.allarel.pager.UploadPager;
import com.calberio.nassdk.task.TaskType;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class TransferActivity extends FragmentActivity implements View.OnClickListener{
  
	private TabPageIndicator indicator;
	private ViewPager vpPager;
	/**
	 * Holds the pages in tab order: index 0 is download, 1 is upload and 2 is finished.
	 * getCurrentPager, showDeleteView and onKeyDown all rely on this order matching listTab.
	 */
	private List<BasePager> transferPagerList = new ArrayList<BasePager>();
	/**
	 * Tab titles read by getPageTitle. setPagerTitle replaces entries in place, so this list must
	 * stay the same size as transferPagerList.
	 */
	private List<String> listTab = new ArrayList<String>();
	private TextView tvSelect;
	private TextView tvEdit;
	private ImageView mIvBack;
	/**
	 * Set only by showDeleteView on the finished tab and null until then; handler case 0 reads it.
	 */
	private HLTransferFinishedAdapter finishedAdapter;
	/**
	 * Adapter of whichever transfer tab last had its checkbox mode toggled; onPageScrolled uses it
	 * to leave multi-select.
	 */
	private HLTaskListAdapter transferAdapter;
	private UploadPager currentPager;
	private Intent intent;
	private TextView mTvEditor;

	/**
	 * Indexes transferPagerList with the ViewPager's current item, so it only works after initData
	 * has filled the list.
	 */
	public BasePager getCurrentPager() {
		return transferPagerList.get(vpPager.getCurrentItem());
	}
	
	public void setCurrentPager(int index){
		vpPager.setCurrentItem(index);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_transfer);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.calberio.transferService");
		// Listens for "com.calberio.transferService" broadcasts. A missing count extra reads as 0,
		// which shows the plain title.
		registerReceiver(new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				int totalTaskCount = intent.getIntExtra("totalTaskCount", 0);
				int uploadTaskCount = intent.getIntExtra("uploadTaskCount",0);
				int downloadTaskCount = intent.getIntExtra("downloadTaskCount",0);
				// The upload message (what 2) is sent before the download message (what 3) because
				// case 2 is where the handler fetches the pager adapter that case 3 then reuses.
				Message msg = tHandler.obtainMessage(2,uploadTaskCount);
				Message downloadMsg = tHandler.obtainMessage(3,downloadTaskCount);
				tHandler.sendMessage(msg);
				tHandler.sendMessage(downloadMsg);
			}
		}, intentFilter);
		// initView must come first because initData needs vpPager and indicator. Handler messages
		// queued by the receiver run only after onCreate returns, by which time the adapter is
		// set.
		initView();
		initData();
	}

	private void initData() {
		// 1.设置数据（标题、内容）
		listTab.add(getResources().getString(R.string.download_list));
		listTab.add(getResources().getString(R.string.upload_list));
		listTab.add(getResources().getString(R.string.downloaded_list));
		transferPagerList.add(new UploadPager(TransferActivity.this,
				TaskType.TASK_TYPE_SMB_DOWNLOAD));
		transferPagerList.add(new UploadPager(TransferActivity.this,TaskType.TASK_TYPE_SMB_UPLOAD));
		transferPagerList.add(new FinishPager(TransferActivity.this));
		// 2.设置适配器
		vpPager.setAdapter(new TransferViewPagerAdapter());
		// 3.将ViewPager和Indicator关联起来
		indicator.setViewPager(vpPager);
		// 4. 设置滑动监听，页面滚动时退出多选模式
		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			// 页面滚动时调用
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				// Any scroll, even a drag that settles back on the same tab, ends multi-select on
				// the last toggled transfer adapter. The field is null until the edit button has
				// been used on tab 0 or 1.
				if(transferAdapter!=null){
					transferAdapter.setCheckboxMode(false);
				}
			}

			// 当页面被选中时调用
			@Override
			public void onPageSelected(int position) {
			}

			// 当页面滚动状态变化时调用
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}

	class TransferViewPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return transferPagerList.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Each page's view is built by its pager beforehand, so this only attaches it and
			// returns the view itself as the key, which is why isViewFromObject compares by
			// identity.
			BasePager basePager = transferPagerList.get(position);
			View mRootView = basePager.mRootView;
			container.addView(mRootView);
			return mRootView;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Only detaches the view; the pager keeps it, so instantiateItem can attach the same
			// view again later.
			container.removeView((View) object);
		}

		// 更新pager的title
		public void setPagerTitle(String title, int position) {
			listTab.set(position, title);
			indicator.notifyDataSetChanged();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return listTab.get(position);
		}
	}

	private void initView() {
		indicator = (TabPageIndicator) findViewById(R.id.indicator);
		vpPager = (ViewPager) findViewById(R.id.vp_ViewPager);
		tvSelect = (TextView) findViewById(R.id.tv_select);
		mIvBack = (ImageView) findViewById(R.id.ivBack);
		tvEdit = (TextView) findViewById(R.id.tv_edit);
		mTvEditor = (TextView) findViewById(R.id.tv_orico_edit);
		mTvEditor.setVisibility(View.VISIBLE);
		tvSelect.setText(R.string.transfer_tab);
		tvEdit.setVisibility(View.VISIBLE);
		tvEdit.setOnClickListener(this);
		mIvBack.setOnClickListener(this);
		mTvEditor.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		// Both edit views lead to the same toggle.
		switch (v.getId()) {
		case R.id.ivBack:
			finish();
			break;
		case R.id.tv_orico_edit:
			showDeleteView();
			break;
		case R.id.tv_edit:
			showDeleteView();
			break;
		}
	}

	private void showDeleteView() {
		// Tabs 0 and 1 both hold an UploadPager and tab 2 a FinishPager. Each press flips that
		// page's adapter between normal and checkbox mode and remembers the adapter for later
		// resets.
		if (vpPager.getCurrentItem()==0||vpPager.getCurrentItem()==1) {
			UploadPager pager = (UploadPager) getCurrentPager();
			transferAdapter = pager.gethlTaskListAdapter();
			if (!transferAdapter.isCheckboxMode()) {
				transferAdapter.setCheckboxMode(true);
			} else {
				transferAdapter.setCheckboxMode(false);
			}
		} else if(vpPager.getCurrentItem()==2){
			FinishPager pager = (FinishPager) getCurrentPager();
			finishedAdapter = pager.gethlFinishedAdapter();
			if (!finishedAdapter.isCheckboxMode()) {
				finishedAdapter.setCheckboxMode(true);
			} else {
				finishedAdapter.setCheckboxMode(false);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// On the finished page every key goes to FinishPager, and its result is returned. On other
		// pages back finishes the activity and returns false.
		if (vpPager.getCurrentItem() ==2) {
			FinishPager finishPager = (FinishPager) getCurrentPager();
			if (finishPager instanceof FinishPager) {
				// 如果当前页可以响应返回键，执行
				return finishPager.onKeyDown(keyCode, event);
			} 
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return false;
	}
	
	private Handler tHandler  = new Handler(){
		// Filled by case 2 and reused by case 3, so case 3 depends on a what-2 message having been
		// handled first.
		private TransferViewPagerAdapter adapter;
		@Override
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			case 3:
				final int downloadTaskCount = (Integer) msg.obj;
				// Example: a count of 4 gives the download title followed by "(4)", and 0 gives
				// the title followed by a space. A negative count matches neither branch and
				// leaves the title unchanged.
				if (downloadTaskCount>0) {
					adapter.setPagerTitle(getResources().getString(R.string.download_list)+"("+downloadTaskCount+")", 0);
				}else if (downloadTaskCount==0) {
					adapter.setPagerTitle(getResources().getString(R.string.download_list)+" ", 0);
				}
				
				break;
			case 2:
				final int uploadTaskCount = (Integer) msg.obj;
				adapter = (TransferViewPagerAdapter) vpPager.getAdapter();
				if (uploadTaskCount>0) {
					adapter.setPagerTitle(getResources().getString(R.string.upload_list)+"("+uploadTaskCount+")", 1);
				}else if (uploadTaskCount==0) {
					adapter.setPagerTitle(getResources().getString(R.string.upload_list)+" ", 1);
				}
				break;

			// Only what 2 and 3 are posted from within this class. Case 0 also needs
			// finishedAdapter, which is set once the edit button has been used on the finished
			// tab.
			case 1:
				tvEdit.setText(R.string.edit);
				break;
			case 0:
				finishedAdapter.setCheckboxMode(false);
				tvEdit.setText(R.string.edit);
				break;
			default:
				break;
			}
		}
	};
}
