/*
 * Page listing finished transfers: initView inflates a pull-to-refresh list, binds an adapter to
 * the download folder item and wires pull-down refresh to reload it. Back-key handling walks the
 * adapter's current item up its parents, reloading the list at each step. It finishes the activity
 * once no item or parent is left.
 */
package com.allarel.pager;

import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.allarel.R;
import com.allarel.activity.TransferActivity;
import com.allarel.adapter.HLTransferFinishedAdapter;
import com.allarel.fragment.base.BasePager;
import com.allarel.global.GlobalContent;
import com.calberio.nassdk.file.FileItem;
import com.calberio.nassdk.utils.FileType;

public class FinishPager extends BasePager{
	private PullToRefreshListView lvFinish;

	/**
	 * Static, so it holds the image from whichever instance inflated its view last.
	 */
	public static ImageView ivEmpty;
	
	private HLTransferFinishedAdapter finishedAdapter;
	private TextView tvEdit;
	public LinearLayout llDelete;
	private FileItem downloadFolderFileItem;
	/**
	 * The three-argument super call goes to initView(FileItem, FileType), which returns null, so
	 * no view exists yet and a later getView() builds it through initView().
	 */
	public FinishPager(TransferActivity activity, FileItem fileItem,
			FileType fileType) {
		super(activity, fileItem, fileType);
		// BasePager's three-argument constructor keeps only the context, and initView inflates with
		// mActivity.
		mActivity = activity;
	}
	/**
	 * Inflates during the super call, before finishedHandler is assigned; the handler is first
	 * used from a refresh callback, which fires later.
	 */
	public FinishPager(TransferActivity activity) {
		super(activity);
	}
	@Override
	public View initView() {
		View view = View.inflate(mActivity, R.layout.transfer_finished_pager, null);
		lvFinish = (PullToRefreshListView) view.findViewById(R.id.lv_finish);
		ivEmpty=(ImageView) view.findViewById(R.id.iv_empty);
		// Captured once here. A pull-down refresh reloads this same item, while jumpToFileVp loads
		// the item it is given.
		downloadFolderFileItem = GlobalContent.getInstance().getDownloadFolderFileItem();
		
		finishedAdapter = new HLTransferFinishedAdapter(downloadFolderFileItem, mActivity, lvFinish);		
		lvFinish.setAdapter(finishedAdapter);
		lvFinish.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {			
			@Override
			public void onPullUpToRefresh(PullToRefreshBase refreshView) {
			}

			// Reloads the list, then after 1000 ms message 1 tells the handler to end the refresh
			// indicator.
			@Override
			public void onPullDownToRefresh(PullToRefreshBase refreshView) {
				finishedAdapter.setData(downloadFolderFileItem);
				finishedHandler.sendEmptyMessageDelayed(1, 1000);
			}
		});
		return view;
	}
	public HLTransferFinishedAdapter gethlFinishedAdapter(){
		return finishedAdapter;
	}
	public void setAdapter(){
		lvFinish.setAdapter(finishedAdapter);
	}
	
	/**
	 * Only a back key going down is handled. With a current item it moves to the parent and
	 * returns true; otherwise it finishes the activity and returns false, as it does for every
	 * other key.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == event.KEYCODE_BACK&&event.getAction() == KeyEvent.ACTION_DOWN) { 

			FileItem fileItem = finishedAdapter.getFileItem();
			
			if(fileItem!=null){
				onBackParent(fileItem);
				return true;
			}
			mActivity.finish();
		} 
		return false;
	}

	
	public void onBackParent(FileItem fileItem) {
		if (fileItem.getParent() != null) {
				jumpToFileVp(fileItem.getParent());				
		}else{
			mActivity.finish();
		}
	}

	/**
	 * Creates the adapter on first use; after that it only reloads it with the given item.
	 */
	public void jumpToFileVp(FileItem fileItem){
		if(finishedAdapter==null){
			finishedAdapter=new HLTransferFinishedAdapter(fileItem, mActivity, lvFinish);
			lvFinish.setAdapter(finishedAdapter);
		}else{
			finishedAdapter.setData(fileItem);
		}
	}

	@Override
	public View initView(FileItem fileItem, FileType fileType) {
		return null;
	}
	@Override
	public View initView(Object obj) {
		return null;
	}


	/**
	 * Built with the no-argument Handler constructor, so it uses the looper of the thread
	 * constructing the pager; messages other than 1 are ignored.
	 */
	private Handler finishedHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				lvFinish.onRefreshComplete();
				break;

			default:
				break;
			}
		};
	};

}
