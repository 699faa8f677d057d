/*
 * Base for pages that build their root view through one of three abstract initView overloads, each
 * matched to a constructor, and keep the result in mRootView. Constructors call initView before
 * subclass field initializers run, so a subclass must set any field initView needs inside initView
 * itself, and fields it declares with initializers are assigned only afterwards. getView builds
 * the view lazily when the chosen overload left mRootView null.
 */
package com.allarel.fragment.base;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.allarel.activity.TransferActivity;
import com.calberio.nassdk.file.FileItem;
import com.calberio.nassdk.service.transfer.TransferService;
import com.calberio.nassdk.service.transfer.TransferServiceImpl;
import com.calberio.nassdk.utils.FileType;

public abstract class BasePager {

	public Context ctx;
    public FileItem fileItem;
    public FileType fileType;

    public TransferActivity mActivity;
    public View mRootView;//孩子们的根布局
    /**
     * Assigned before the constructor bodies below run, so initView overrides can already use it.
     */
    public TransferService transferService = TransferServiceImpl
			.getInstance();

	public BasePager(Activity activity){
        mActivity = (TransferActivity) activity;
        mRootView = initView();
    }

    public BasePager(Activity activity, Object obj){
        mActivity = (TransferActivity) activity;
        mRootView = initView(obj);
    }

    public BasePager(Context context, FileItem fileItem, FileType fileType){
    	this.ctx  = context;
        mRootView = initView(fileItem, fileType);
    }
    /**
     * 初始化布局
     */
    public abstract View initView();

    public abstract View initView(FileItem fileItem, FileType fileType);

    public abstract View initView(Object obj);

    /**
     * 初始化数据
     */
    public void initData(FileType fileType){
    	
    }	

    /**
     * 获取根布局
     */
    public View getView(){
        if(mRootView != null ){
            return mRootView;
        }else{
            mRootView = initView();
            return mRootView;
        }
    }

    public View getView(Object obj){
        if(mRootView != null ){
            return mRootView;
        }else{
            mRootView = initView(obj);
            return mRootView;
        }
    }
}
