/*
 * Lets the user browse the folders of a Disk and pick where the file items handed over by the
 * previous screen are copied or cut to. onCreate reads the checked items, the optional cut and
 * search screens and the copy flag from ParamsCached, using keys passed as string extras. onResume
 * rebuilds the list adapter at the disk root each time the screen returns. Breadcrumb tab clicks
 * and the back key lead to jumpToFile, which lists directories only and reuses the existing
 * adapter. A More popup opens either a sort popup, which stores the chosen order in GlobalContent
 * and in the adapter, or a new-folder popup whose confirm button checks the name against the
 * current listing before calling mkDirs.
 */
package com.allarel.activity;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.allarel.R;
import com.allarel.adapter.HLListViewFileListWithNavigationCustomBottomViewAdapter;
import com.allarel.global.GlobalContent;
import com.allarel.utils.ToastUtils;
import com.allarel.view.FlowLayout;
import com.calberio.nassdk.Disk;
import com.calberio.nassdk.callback.ActionCallBack;
import com.calberio.nassdk.file.FileItem;
import com.calberio.nassdk.utils.EditTextInputUtils;
import com.calberio.nassdk.utils.HLToastUtil;
import com.calberio.nassdk.utils.ParamsCached;
import com.calberio.nassdk.utils.SortType;
import com.calberio.nassdk.view.LoadingDialog;

import java.util.List;

/**
 * Description:文件存放的页面
 */

public class SelectDirectoryActivity extends BaseActivity implements View.OnClickListener, FlowLayout.onTabClickListener {


    private ListView lvList;
    /**
     * Looked up again on every onResume from the "disk" extra key; when the lookup gives null,
     * onResume builds no adapter, so the list stays empty until a tab click reaches jumpToFile.
     */
    private Disk disk;
    private ImageView ivBack;
    private FlowLayout flowlayout;
    /**
     * Adapter for the directory on screen; its getFileItem() is the folder where a new folder is
     * created, and its getList() holds the names that confirm checks against.
     */
    private HLListViewFileListWithNavigationCustomBottomViewAdapter hlAdapter;
    private ImageView ivMore;

    /**
     * Sort popup views, bound again each time showSortPopwindow inflates a new layout, so they
     * always point at the most recently built popup.
     */
    private ImageView ivA2Z;
    private ImageView ivZ2A;
    private ImageView ivD2X;
    private ImageView ivX2D;
    private ImageView ivX2J;
    private ImageView ivJ2X;
    private LinearLayout llA2Z;
    private LinearLayout llZ2A;
    private LinearLayout llD2X;
    private LinearLayout llX2D;
    private LinearLayout llX2J;
    private LinearLayout llJ2X;
    /**
     * New-folder popup views, bound again in showFolderPopwindow; confirm reads etNewForder, and
     * iv_delete clears it.
     */
    private TextView tvCancel;
    private TextView tvConfirm;
    private EditText etNewForder;
    private LinearLayout llNewFolder;
    private LinearLayout llSort;
    private ImageView ivDelete;

    /**
     * Each popup is built fresh every time it opens; the field keeps the latest one so that
     * onClick can dismiss it.
     */
    private PopupWindow morePopWindow;
    private PopupWindow sortPopWindow;
    private PopupWindow newForderPopWindow;
    /**
     * Items being copied or moved, passed to every adapter this screen creates; isCopy comes from
     * the "copyd" extra and defaults to false.
     */
    private List<FileItem> checkList;
    private boolean isCopy;
    /**
     * Earlier screens passed through ParamsCached so they can be finished later through
     * finishToCutActivity and finishToSearchActivity; each stays null when its extra is missing.
     */
    private CutToActivity cutActivity;
    private SearchActivity searchActivity;

    /**
     * Created together with the activity, so delayed messages run back on that thread. Message 0
     * comes from confirm's success callback, and message 1 comes from onResume.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Refreshes the current listing so the new folder shows, then toasts success;
                    // the adapter null check skips both.
                    if (hlAdapter != null) {
                        hlAdapter.refresh();
                        ToastUtils.showToast(SelectDirectoryActivity.this, getResources().getString(R.string.create_folder_suc));
                    }
                    break;
                case 1:
                    // Turns checkbox mode on only if it is off, so a repeated resume does not set
                    // it twice.
                    if (!hlAdapter.isCheckboxMode())
                        hlAdapter.setCheckboxMode(true);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView must run before anything touches lvList, flowlayout or ivMore; the extras read
        // below are keys into ParamsCached, not the objects themselves.
        setContentView(R.layout.activity_select_directory);
        initView();
        String clist = getIntent().getStringExtra("clist");
        checkList = (List<FileItem>) ParamsCached.getParams(clist);
        String cutactivity = getIntent().getStringExtra("cutactivity");
        cutActivity = (CutToActivity) ParamsCached.getParams(cutactivity);
        String search = getIntent().getStringExtra("searchActivity");
        searchActivity = (SearchActivity) ParamsCached.getParams(search);
        // A missing "copyd" extra gives false, which the adapter receives as the copy flag.
        isCopy = getIntent().getBooleanExtra("copyd", false);
    }

    //finsh掉cutActivity
    public void finishToCutActivity() {
        // Does nothing when no cut screen was passed in.
        if (cutActivity != null)
            cutActivity.finish();
    }

    //finsh掉searchActivity
    public void finishToSearchActivity() {
        // Does nothing when no search screen was passed in.
        if (searchActivity != null)
            searchActivity.finish();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onResume() {
        // Every resume resets navigation to the disk root: the tab row is cleared down to one root
        // tab and a new adapter replaces the old one.
        super.onResume();
        System.out.println("哈 onResume ->");
        String key = getIntent().getStringExtra("disk");
        disk = (Disk) ParamsCached.getParams(key);
        if (disk != null) {
            FileItem fileItem = disk.getDiskRootFileItem();
            flowlayout.clear();
            flowlayout.addTab(fileItem);
            hlAdapter = new HLListViewFileListWithNavigationCustomBottomViewAdapter(fileItem, this, ivBack, flowlayout, checkList, isCopy);
            lvList.setAdapter(hlAdapter);
            // Closes the shared loading dialog if it is still showing when the list is ready.
            if (LoadingDialog.getInstance(this).isShowing()) {
                LoadingDialog.stop();
            }
            // Checkbox mode is switched on 500 ms later through handler message 1, not directly
            // here.
            handler.sendEmptyMessageDelayed(1, 500);
        }
    }

    public boolean isCopy() {
        return isCopy;
    }

    private void initView() {
        // Binds only the views of the activity layout; popup views are bound when each popup is
        // built.
        ivBack = (ImageView) findViewById(R.id.iv_back);
        flowlayout = (FlowLayout) findViewById(R.id.flowLayout);
        ivMore = (ImageView) findViewById(R.id.iv_more);
        lvList = (ListView) findViewById(R.id.lv_list);
        ivBack.setOnClickListener(this);
        ivMore.setOnClickListener(this);
        flowlayout.setOnTabClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Handles clicks from the activity and from all three popups. Popup ids can only arrive
        // after their popup is built, so the fields those cases use are set by then.
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.iv_delete:
                etNewForder.setText("");
                break;
            case R.id.tv_cancel2:
                newForderPopWindow.dismiss();
                break;
            case R.id.tv_confirm:
                confirm();
                break;
            case R.id.iv_more:
                shoMorePopwindow();
                break;
            case R.id.ll_newfolder:
                // Opens the new-folder popup and closes the More popup it was opened from.
                showFolderPopwindow();
                morePopWindow.dismiss();
                break;
            case R.id.ll_sort:
                // The adapter's current order is passed so the matching sort icon shows as
                // selected.
                SortType sortType = hlAdapter.getSortType();
                showSortPopwindow(sortType);
                morePopWindow.dismiss();
                break;
            case R.id.ll_a_z:
                // Each sort row does the same four steps: highlight its icon, store the order in
                // the shared GlobalContent, re-sort the adapter and close the popup.
                showClickSortView(SortType.FROM_A_TO_Z);
                GlobalContent.getInstance().setSortType(SortType.FROM_A_TO_Z);
                hlAdapter.setSortType(SortType.FROM_A_TO_Z);
                sortPopWindow.dismiss();
                break;
            case R.id.ll_z_a:
                GlobalContent.getInstance().setSortType(SortType.FROM_Z_TO_A);
                showClickSortView(SortType.FROM_Z_TO_A);
                hlAdapter.setSortType(SortType.FROM_Z_TO_A);
                sortPopWindow.dismiss();
                break;
            case R.id.ll_d_x:
                GlobalContent.getInstance().setSortType(SortType.FROM_BIG_TO_SMALL);
                showClickSortView(SortType.FROM_BIG_TO_SMALL);
                hlAdapter.setSortType(SortType.FROM_BIG_TO_SMALL);
                sortPopWindow.dismiss();
                break;
            case R.id.ll_x_d:
                GlobalContent.getInstance().setSortType(SortType.FROM_SMALL_TO_BIG);
                showClickSortView(SortType.FROM_SMALL_TO_BIG);
                hlAdapter.setSortType(SortType.FROM_SMALL_TO_BIG);
                sortPopWindow.dismiss();
                break;
            case R.id.ll_x_j:
                showClickSortView(SortType.FROM_NEW_TO_OLD);
                GlobalContent.getInstance().setSortType(SortType.FROM_NEW_TO_OLD);
                hlAdapter.setSortType(SortType.FROM_NEW_TO_OLD);
                sortPopWindow.dismiss();
                break;
            case R.id.ll_j_x:
                showClickSortView(SortType.FROM_OLD_TO_NEW);
                GlobalContent.getInstance().setSortType(SortType.FROM_OLD_TO_NEW);
                hlAdapter.setSortType(SortType.FROM_OLD_TO_NEW);
                sortPopWindow.dismiss();
                break;
        }
    }

    private void confirm() {

        // Rejects an empty name. Otherwise the name must not match an entry already in the current
        // listing, and only then is the folder created.
        if (TextUtils.isEmpty(etNewForder.getText())) {
            ToastUtils.showToast(this, getResources().getString(R.string.folder_name_is_not_null));
            return;
        }
        List<FileItem> list = hlAdapter.getList();
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                // Listed names may end with "/", so "photos/" is compared as "photos". The match
                // is exact and case-sensitive, so "Photos" still passes.
                String name = list.get(i).getName();
                if (name.endsWith("/"))
                    name = name.substring(0, name.length() - 1);
                if (etNewForder.getText().toString().equals(name)) {
                    HLToastUtil.createToast(this, R.string.folder_name_existence).show();
                    return;
                }
            }
        }
        // The folder is created in the directory shown right now. On failure the error is shown.
        // On success, the refresh is posted after 1000 ms.
        hlAdapter.getFileItem().mkDirs(etNewForder.getText().toString(), new ActionCallBack() {
            @Override
            public void onProcessing(Object obj) {
            }

            @Override
            public void onFinished(Object result) {
                // The refresh goes through the handler, so message 0 is handled on the handler's
                // thread rather than in this callback.
                handler.sendEmptyMessageDelayed(0, 1000);
            }

            @Override
            public void onException(Exception e) {
                // Shows the exception's localized message, or its toString() when that message is
                // null, using the UI-thread toast helper.
                ToastUtils.showToastOnUiThread(SelectDirectoryActivity.this, e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString());
            }
        });
        // The popup closes as soon as mkDirs has been called, without waiting for success or
        // failure.
        newForderPopWindow.dismiss();
    }

    private void showClickSortView(SortType sortType) {
        // Exactly one of the six icons gets its "on" image and the other five get "off". This
        // needs the sort popup views to be bound first.
        switch (sortType) {
            case FROM_A_TO_Z:
                ivA2Z.setImageResource(R.mipmap.ic_doc_sort_a_to_z_on);
                ivZ2A.setImageResource(R.mipmap.ic_doc_sort_z_to_a_off);
                ivD2X.setImageResource(R.mipmap.ic_doc_sort_big_to_small_off);
                ivX2D.setImageResource(R.mipmap.ic_doc_sort_small_to_big_off);
                ivX2J.setImageResource(R.mipmap.ic_doc_sort_new_to_old_off);
                ivJ2X.setImageResource(R.mipmap.ic_doc_sort_old_to_new_off);
                break;
            case FROM_Z_TO_A:
                ivA2Z.setImageResource(R.mipmap.ic_doc_sort_a_to_z_off);
                ivZ2A.setImageResource(R.mipmap.ic_doc_sort_z_to_a_on);
                ivD2X.setImageResource(R.mipmap.ic_doc_sort_big_to_small_off);
                ivX2D.setImageResource(R.mipmap.ic_doc_sort_small_to_big_off);
                ivX2J.setImageResource(R.mipmap.ic_doc_sort_new_to_old_off);
                ivJ2X.setImageResource(R.mipmap.ic_doc_sort_old_to_new_off);
                break;
            case FROM_BIG_TO_SMALL:
                ivA2Z.setImageResource(R.mipmap.ic_doc_sort_a_to_z_off);
                ivZ2A.setImageResource(R.mipmap.ic_doc_sort_z_to_a_off);
                ivD2X.setImageResource(R.mipmap.ic_doc_sort_big_to_small_on);
                ivX2D.setImageResource(R.mipmap.ic_doc_sort_small_to_big_off);
                ivX2J.setImageResource(R.mipmap.ic_doc_sort_new_to_old_off);
                ivJ2X.setImageResource(R.mipmap.ic_doc_sort_old_to_new_off);
                break;
            case FROM_SMALL_TO_BIG:
                ivA2Z.setImageResource(R.mipmap.ic_doc_sort_a_to_z_off);
                ivZ2A.setImageResource(R.mipmap.ic_doc_sort_z_to_a_off);
                ivD2X.setImageResource(R.mipmap.ic_doc_sort_big_to_small_off);
                ivX2D.setImageResource(R.mipmap.ic_doc_sort_small_to_big_on);
                ivX2J.setImageResource(R.mipmap.ic_doc_sort_new_to_old_off);
                ivJ2X.setImageResource(R.mipmap.ic_doc_sort_old_to_new_off);
                break;
            case FROM_NEW_TO_OLD:
                ivA2Z.setImageResource(R.mipmap.ic_doc_sort_a_to_z_off);
                ivZ2A.setImageResource(R.mipmap.ic_doc_sort_z_to_a_off);
                ivD2X.setImageResource(R.mipmap.ic_doc_sort_big_to_small_off);
                ivX2D.setImageResource(R.mipmap.ic_doc_sort_small_to_big_off);
                ivX2J.setImageResource(R.mipmap.ic_doc_sort_new_to_old_on);
                ivJ2X.setImageResource(R.mipmap.ic_doc_sort_old_to_new_off);
                break;
            case FROM_OLD_TO_NEW:
                ivA2Z.setImageResource(R.mipmap.ic_doc_sort_a_to_z_off);
                ivZ2A.setImageResource(R.mipmap.ic_doc_sort_z_to_a_off);
                ivD2X.setImageResource(R.mipmap.ic_doc_sort_big_to_small_off);
                ivX2D.setImageResource(R.mipmap.ic_doc_sort_small_to_big_off);
                ivX2J.setImageResource(R.mipmap.ic_doc_sort_new_to_old_off);
                ivJ2X.setImageResource(R.mipmap.ic_doc_sort_old_to_new_on);
                break;
        }
    }

    protected void initMorePopwindow() {
        // Rebuilt on every tap of ivMore. Its width is 40% of the screen; for example, 1080 px
        // gives (int)(1080 * 0.4) = 432 px.
        View view = View.inflate(this, R.layout.show_more_cut_popwindow, null);
        llNewFolder = (LinearLayout) view.findViewById(R.id.ll_newfolder);
        llSort = (LinearLayout) view.findViewById(R.id.ll_sort);
        int screenWidth = getScreenWidth();
        int popWindowWidth = (int) (screenWidth * 0.4);
        morePopWindow = new PopupWindow(view, popWindowWidth, WindowManager.LayoutParams.WRAP_CONTENT);
        // Focusable plus outside-touchable, with a background drawable set, lets a touch outside
        // the popup or the back key dismiss it.
        morePopWindow.setFocusable(true);
        morePopWindow.setOutsideTouchable(true);//没有焦点则消失
        morePopWindow.setBackgroundDrawable(new BitmapDrawable());
        llNewFolder.setOnClickListener(this);
        llSort.setOnClickListener(this);

    }

    private void shoMorePopwindow() {
        initMorePopwindow();
        // Builds the More popup afresh and shows it anchored below ivMore.
        morePopWindow.showAsDropDown(ivMore);//默认在底部
    }

    private void showSortPopwindow(SortType sortType) {
        View view = View.inflate(this, R.layout.sort_popwindow, null);
        llA2Z = (LinearLayout) view.findViewById(R.id.ll_a_z);
        llZ2A = (LinearLayout) view.findViewById(R.id.ll_z_a);
        llD2X = (LinearLayout) view.findViewById(R.id.ll_d_x);
        llX2D = (LinearLayout) view.findViewById(R.id.ll_x_d);
        llX2J = (LinearLayout) view.findViewById(R.id.ll_x_j);
        llJ2X = (LinearLayout) view.findViewById(R.id.ll_j_x);
        ivA2Z = (ImageView) view.findViewById(R.id.iv_a_z);
        ivZ2A = (ImageView) view.findViewById(R.id.iv_z_a);
        ivD2X = (ImageView) view.findViewById(R.id.iv_d_x);
        ivX2D = (ImageView) view.findViewById(R.id.iv_x_d);
        ivX2J = (ImageView) view.findViewById(R.id.iv_x_j);
        ivJ2X = (ImageView) view.findViewById(R.id.iv_j_x);
        llA2Z.setOnClickListener(this);
        llZ2A.setOnClickListener(this);
        llD2X.setOnClickListener(this);
        llX2D.setOnClickListener(this);
        llX2J.setOnClickListener(this);
        llJ2X.setOnClickListener(this);
        // Width is the display width minus 100 px, so a 1080 px screen gives a 980 px popup, shown
        // centered.
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        int width = wm.getDefaultDisplay().getWidth();
        sortPopWindow = new PopupWindow(view, width - 100, WindowManager.LayoutParams.WRAP_CONTENT);
        sortPopWindow.setFocusable(true);
        sortPopWindow.setOutsideTouchable(true);//没有焦点则消失
        sortPopWindow.setBackgroundDrawable(new BitmapDrawable());

        // Dims the activity window while the popup is up; the dismiss listener restores full
        // opacity however the popup closes.
        backgroundAlpha(0.5f);
        sortPopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                backgroundAlpha(1f);
            }
        });
        // The incoming sortType is highlighted only after the icon fields above point at this new
        // layout.
        showClickSortView(sortType);
        sortPopWindow.setAnimationStyle(R.style.popwindow_anim_style);
        sortPopWindow.showAtLocation(ivMore, Gravity.CENTER, 0, 0);
    }

    private void showFolderPopwindow() {
        View view = View.inflate(this, R.layout.newforder_popwindow, null);
        // Full screen width and shown at the bottom; the name field gets two EditTextInputUtils
        // filters before the popup appears.
        newForderPopWindow = new PopupWindow(view, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        etNewForder = (EditText) view.findViewById(R.id.et_newforder);
        tvCancel = (TextView) view.findViewById(R.id.tv_cancel2);
        tvConfirm = (TextView) view.findViewById(R.id.tv_confirm);
        ivDelete = (ImageView) view.findViewById(R.id.iv_delete);
        TextView tvNewReTitle = (TextView) view.findViewById(R.id.tv_newfolder_rename_title);

        EditTextInputUtils.setEditTextInhibitInputSpace(etNewForder);
        EditTextInputUtils.setEditTextInhibitInputSpeChat(this, etNewForder);

        tvCancel.setOnClickListener(this);
        tvConfirm.setOnClickListener(this);
        ivDelete.setOnClickListener(this);
        newForderPopWindow.setFocusable(true);
        newForderPopWindow.setOutsideTouchable(true);//没有焦点则消失

        newForderPopWindow.setBackgroundDrawable(new BitmapDrawable());

        // Lets the popup resize when the soft keyboard opens.
        newForderPopWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        //设置弹出窗体的背景
        backgroundAlpha(0.5f);
        newForderPopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                backgroundAlpha(1f);
            }
        });
        tvNewReTitle.setText(R.string.new_folder);

        newForderPopWindow.setAnimationStyle(R.style.popwindow_anim_style);
        newForderPopWindow.showAtLocation(ivMore, Gravity.BOTTOM, 0, 0);
    }

    private int getScreenWidth() {
        // Returns DisplayMetrics.widthPixels; the visible display frame that is fetched does not
        // change the result.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        Rect frame = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        int screenWidth = dm.widthPixels;
        return screenWidth;
    }

    /**
     * 设置添加屏幕的背景透明度
     */
    public void backgroundAlpha(float bgAlpha) {
        // Sets the alpha of the whole activity window: 0.5 while the sort or new-folder popup is
        // open and 1 when it is dismissed.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = bgAlpha; //0.0-1.0
        getWindow().setAttributes(lp);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back moves up one directory and only closes the screen at the root. Back is always
        // consumed; other keys get the default handling. While hlAdapter is null, back does
        // nothing.
        if (keyCode == KeyEvent.KEYCODE_BACK && hlAdapter != null) {
            if (!hlAdapter.hasParent()) {
                finish();
            } else {
                FileItem tab = hlAdapter.getFileItem();
                onBackParent(tab);
            }
        }
        // Returns true for the back key even when hlAdapter is null, so the system never gets back
        // here; other keys go to the superclass.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    @Override
    public void onTabClick(FileItem tab) {
        // Called for breadcrumb tab clicks; a null tab is ignored.
        if (tab != null) {
            jumpToFile(tab);
        }
    }

    @Override
    public void onBackParent(FileItem tab) {
        // Moves the breadcrumb row back to the parent tab before listing the parent; at the root,
        // where the parent is null, nothing happens.
        if (tab.getParent() != null) {
            flowlayout.back2Parent(tab.getParent());
            jumpToFile(tab.getParent());
        }
    }

    public void jumpToFile(FileItem fileItem) {
        // Clicks on files do nothing here; only directories are listed.
        if (!fileItem.isDir()) {
            return;
        }
        // Builds the adapter only if onResume could not build one. Otherwise setData points the
        // existing adapter at the new folder, so its sort order and checked items carry over.
        if (hlAdapter == null) {
            hlAdapter = new HLListViewFileListWithNavigationCustomBottomViewAdapter(fileItem, this, ivMore, flowlayout, checkList, isCopy);
        } else {
            hlAdapter.setData(fileItem);
        }
        // The adapter is set on the list again each time, even when the same instance was reused.
        lvList.setAdapter(hlAdapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        // Closes any loading dialog and leaves checkbox mode when the screen stops; onResume turns
        // checkbox mode back on through message 1.
        super.onStop();
        if (LoadingDialog.getInstance(this).isShowing()) {
            LoadingDialog.stop();
        }
        if (hlAdapter != null) {
            hlAdapter.setCheckboxMode(false);
        }
    }

}
