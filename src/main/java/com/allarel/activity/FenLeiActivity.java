/*
 * Shows a category browser for files: a tab strip over five pages (picture, music, video,
 * document, archive), each a pull-to-refresh list fed by an HLFenLeiFileListViewAdapter built for
 * one FileType from the SMB item passed in through ParamsCached. The inner FenLeiAdapter keeps two
 * maps, one from FileType to list adapter and one from tab title to list view, and converts
 * between page index, FileType and title with fixed switches. Anything that touches views is
 * routed through fenleiHandler on the main thread, both for the end of background refreshes and
 * for transfer-count broadcasts. Sort and menu popups send their clicks back into the same
 * onClick, and a chosen sort order is applied to the visible page and stored in GlobalContent.
 */
package com.allarel.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.allarel.R;
import com.allarel.adapter.HLFenLeiFileListViewAdapter;
import com.allarel.global.GlobalContent;
import com.allarel.utils.ToastUtils;
import com.calberio.nassdk.file.FileItem;
import com.calberio.nassdk.file.SMBFileItem;
import com.calberio.nassdk.service.transfer.TransferService;
import com.calberio.nassdk.service.transfer.TransferServiceImpl;
import com.calberio.nassdk.utils.FileType;
import com.calberio.nassdk.utils.ParamsCached;
import com.calberio.nassdk.utils.SortType;
import com.calberio.utils.ThreadManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.viewpagerindicator.TabPageIndicator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FenLeiActivity extends BaseActivity implements View.OnClickListener {


    /**
     * Shared transfer service; its share is stopped when the user leaves through the back icon or
     * the back key.
     */
    public TransferService transferService = TransferServiceImpl.getInstance();
    private TabPageIndicator indicator;
    private ViewPager vpPager;
    private FenLeiAdapter fenLeiAdapter;
    private LinearLayout llSort;
    private LinearLayout llList;
    private LinearLayout llRenovate;
    private LinearLayout llNewFolder;
    private LinearLayout llFenlei;
    /**
     * Overflow menu popup built by showFenleiMoreViewPopWindow; the ll_list, ll_sort and
     * ll_renovate click cases dismiss it, so they rely on that method having run first.
     */
    private PopupWindow fenleiPopWindow;
    private EditText etRename;
    private PopupWindow renamePopWindow;
    private TextView tvCancel2;
    private TextView tvConfirm;
    /**
     * Root item read from ParamsCached in onCreate; setFenLeiListViewAdapter casts it to
     * SMBFileItem, so it must be one.
     */
    private FileItem fileItem;
    /**
     * Check marks of the sort popup, reassigned each time showSortPopWindow inflates it;
     * showClickSortView writes to whichever set is current.
     */
    private ImageView ivA2Z;
    private ImageView ivZ2A;
    private ImageView ivD2X;
    private ImageView ivX2D;
    private ImageView ivX2J;
    private ImageView ivJ2X;
    private ImageView ivDelete;
    private BroadcastReceiver broadcastReceiver;
    private PopupWindow sortPopWindow;
    private LinearLayout llA2Z;
    private LinearLayout llZ2A;
    private LinearLayout llD2X;
    private LinearLayout llX2D;
    private LinearLayout llX2J;
    private LinearLayout llJ2X;
    private TextView tv_orico_edit;
    private ImageView iv_orico_back;
    private LinearLayout ll_orico_fenlei_sort;
    private LinearLayout ll_orico_fenlei_transfer_list;
    private LinearLayout ll_orico_fenlei_refresh;
    /**
     * Category requested by the caller; it picks the opening page and the page that message 4
     * refreshes.
     */
    private FileType fileType;
    /**
     * Created with the activity on the main thread, so messages sent from the receiver and from
     * worker threads update views there. Codes 0 to 2 leave checkbox mode (2 also shows a toast),
     * 3 ends the visible page's refresh animation, 4 starts a refresh on the opening page, 5
     * updates the task badge.
     */
    private Handler fenleiHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    cacelEditlayout();
                    break;
                case 1:
                    cacelEditlayout();
                    break;
                case 2:
                    cacelEditlayout();
                    ToastUtils.showToast(FenLeiActivity.this, getResources().getString(R.string.added_to_transfer_list));
                    break;
                case 3:
                    // The visible page's list view may not be instantiated yet; its map entry is
                    // then null and nothing is done.
                    PullToRefreshListView pullToRefreshListView = fenLeiAdapter.getPullToRefreshListView(vpPager.getCurrentItem());
                    if (pullToRefreshListView != null) {
                        pullToRefreshListView.onRefreshComplete();
                    }
                    break;
                case 4:
                    // The index comes from the requested fileType, not from the pager, so this
                    // targets the page chosen at start even if the user has already swiped
                    // elsewhere.
                    fenLeiAdapter.setListViewRefreshing(fenLeiAdapter.getCurrentItem(fileType));
                    break;
                case 5:
                    // msg.obj is the boxed Integer placed there by the broadcast receiver
                    // registered in onCreate.
                    int count = (int) msg.obj;
                    if (count > 0) {
                        if (tvOricoFenleiTaskCount != null) {
                            tvOricoFenleiTaskCount.setVisibility(View.VISIBLE);
                            // Caps the badge text: 100 tasks show as 99+, 7 shows as 7; zero or a
                            // negative count hides the badge instead.
                            if (count > 99) {
                                tvOricoFenleiTaskCount.setText("99+");
                            } else {
                                tvOricoFenleiTaskCount.setText(count + "");
                            }
                        }
                    } else {
                        if (tvOricoFenleiTaskCount != null) {
                            tvOricoFenleiTaskCount.setVisibility(View.GONE);
                        }
                    }
                    break;
            }
        }
    };
    /**
     * Transfer task badge; it is null until initView runs, which is why the handler checks it.
     */
    private TextView tvOricoFenleiTaskCount;
    /**
     * Title view handed to every list adapter that setFenLeiListViewAdapter creates.
     */
    private TextView tvOricoTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature has to be requested before setContentView, otherwise the platform
        // throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_fen_lei);
        Intent intent = getIntent();
        String key = intent.getStringExtra("key");
        // The item itself travels through ParamsCached; the intent only carries its lookup key.
        fileItem = (FileItem) ParamsCached.getParams(key);
        fileType = (FileType) intent.getSerializableExtra("fileType");
        // initView must run before initData, which needs vpPager and indicator to be found
        // already.
        initView();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.calberio.transferService");
        broadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra reads as 0, which hides the badge.
                int count = intent.getIntExtra("totalTaskCount", 0);
                // The count is forwarded as message 5 instead of setting the badge here, keeping
                // every view update inside the handler.
                Message msg = fenleiHandler.obtainMessage(5, count);
                fenleiHandler.sendMessage(msg);
            }
        };
        // Registered for the activity's whole life and paired with unregisterReceiver in
        // onDestroy.
        registerReceiver(broadcastReceiver, intentFilter);
        initData(fileItem, fileType);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each return to the activity reloads the visible page. If that page's list view is not
        // registered yet the lookup gives null, and the delayed message 4 sent by initData covers
        // the first load.
        PullToRefreshListView pullToRefreshListView = fenLeiAdapter.getPullToRefreshListView(vpPager.getCurrentItem());
        if (pullToRefreshListView != null) {
            pullToRefreshListView.setRefreshing();
        }
    }

    private void initData(FileItem fileItem, FileType fileType) {
        // The adapter must exist before the pager is given it and before any click or handler
        // message reads fenLeiAdapter.
        fenLeiAdapter = new FenLeiAdapter(this, fileItem);
        vpPager.setAdapter(fenLeiAdapter);
        // The indicator takes its tab labels from getPageTitle, the same strings used as listTab
        // keys.
        indicator.setViewPager(vpPager);
        // Example: fileType AUDIO_FILE maps to index 1, the music tab; a type outside the five
        // maps to 0, the picture tab.
        vpPager.setCurrentItem(fenLeiAdapter.getCurrentItem(fileType));
        // The one-second delay gives the pager time to instantiate the opening page; if its list
        // view is still unregistered then, setListViewRefreshing does nothing.
        fenleiHandler.sendEmptyMessageDelayed(4, 1000);
        // The listener is set on the indicator, which forwards page changes from the pager it
        // wraps.
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Makes sure an adapter exists for the new page before it is read below; null
                // means no list view is stored by this call.
                fenLeiAdapter.setFenLeiListViewAdapter(position, null);
                HLFenLeiFileListViewAdapter currentPagerListAdapter = fenLeiAdapter.getCurrentPagerListAdapter(position);
                PullToRefreshListView pullToRefreshListView = fenLeiAdapter.getPullToRefreshListView(position);
                // Edit state lives in each page's own adapter, so the visible page's state is
                // reapplied whenever it is selected.
                if (currentPagerListAdapter.isCheckboxMode()) {
                    showEditLayout();
                } else {
                    cacelEditlayout();
                }
                // An empty page loads when first shown; a page that already has items keeps them
                // until it is refreshed.
                if (currentPagerListAdapter.getCount() == 0) {
                    pullToRefreshListView.setRefreshing();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    private void initView() {
        indicator = (TabPageIndicator) findViewById(R.id.indicator);
        vpPager = (ViewPager) findViewById(R.id.vp_ViewPager);
        iv_orico_back = (ImageView) findViewById(R.id.ivBack);
        tv_orico_edit = (TextView) findViewById(R.id.tv_orico_edit);
        tvOricoTitle = (TextView) findViewById(R.id.tv_orico_title);
        ll_orico_fenlei_sort = (LinearLayout) findViewById(R.id.ll_orico_fenlei_sort);
        ll_orico_fenlei_transfer_list = (LinearLayout) findViewById(R.id.ll_orico_fenlei_transfer_list);
        ll_orico_fenlei_refresh = (LinearLayout) findViewById(R.id.ll_orico_fenlei_refresh);
        tvOricoFenleiTaskCount = (TextView) findViewById(R.id.orico_fenlei_task_count);


        tvOricoTitle.setText(getResources().getString(R.string.fenlei));
        iv_orico_back.setOnClickListener(this);
        tv_orico_edit.setOnClickListener(this);
        ll_orico_fenlei_sort.setOnClickListener(this);
        ll_orico_fenlei_transfer_list.setOnClickListener(this);
        ll_orico_fenlei_refresh.setOnClickListener(this);
        iv_orico_back.setVisibility(View.VISIBLE);
        tv_orico_edit.setVisibility(View.VISIBLE);
    }

    /**
     * Returns items checked on the visible page only; other pages keep their own selections.
     */
    public List<FileItem> getCurrentCheckList() {
        return fenLeiAdapter.getCurrentPagerListAdapter(vpPager.getCurrentItem()).getCheckedList();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The back icon stops sharing before finishing, as the back key does in onKeyDown; the
            // iv_back case below finishes without stopping it.
            case R.id.ivBack:
                transferService.stopShare();
                finish();
                break;
            case R.id.iv_back:
                finish();
                break;
            case R.id.iv_more:
                showFenleiMoreViewPopWindow();
                break;
            // ll_list, ll_sort and ll_renovate are rows of the more_popwindow layout wired in
            // showFenleiMoreViewPopWindow; each case closes that popup after acting.
            case R.id.ll_list:
                startActivity(new Intent(this, TransferActivity.class));
                fenleiPopWindow.dismiss();
                break;
            case R.id.ll_sort:
                // The sort popup opens with the visible page's own order highlighted.
                SortType sortType = fenLeiAdapter.getCurrentPagerListAdapter(vpPager.getCurrentItem()).getSortType();
                showSortPopWindow(sortType);
                fenleiPopWindow.dismiss();
                break;
            case R.id.ll_renovate:
                // Only shows a toast; no list is reloaded here, unlike the ll_orico_fenlei_refresh
                // case.
                ToastUtils.showToast(getApplicationContext(), getResources().getString(R.string.refresh));
                fenleiPopWindow.dismiss();
                break;
            case R.id.tv_orico_edit:
                // Turns on checkbox mode for the visible page only.
                getCurrentLisiViewAdapter().setCheckboxMode(true);
                break;
            case R.id.ll_orico_fenlei_sort:
                SortType oricoFsortType = fenLeiAdapter.getCurrentPagerListAdapter(vpPager.getCurrentItem()).getSortType();
                showSortPopWindow(oricoFsortType);
                break;
            case R.id.ll_orico_fenlei_transfer_list:
                startActivity(new Intent(this, TransferActivity.class));
                break;
            case R.id.ll_orico_fenlei_refresh:
                // Starts a refresh on the visible page's list, which runs through the refresh
                // listener set in instantiateItem.
                fenLeiAdapter.getPullToRefreshListView(vpPager.getCurrentItem()).setRefreshing();
                break;
            // These rows belong to sort_popwindow and are wired in showSortPopWindow.
            case R.id.ll_a_z:
                setSortType(SortType.FROM_A_TO_Z);
                break;
            case R.id.ll_z_a:
                setSortType(SortType.FROM_Z_TO_A);
                break;
            // Ids and orders as paired here: ll_x_d is small to big, ll_d_x big to small, ll_x_j
            // new to old, ll_j_x old to new.
            case R.id.ll_x_d:
                setSortType(SortType.FROM_SMALL_TO_BIG);
                break;
            case R.id.ll_d_x:
                setSortType(SortType.FROM_BIG_TO_SMALL);
                break;
            case R.id.ll_x_j:
                setSortType(SortType.FROM_NEW_TO_OLD);
                break;
            case R.id.ll_j_x:
                setSortType(SortType.FROM_OLD_TO_NEW);
                break;
        }
    }

    /**
     * Applies a chosen order: marks it in the popup, stores it in GlobalContent, re-sorts the
     * visible page's adapter and closes the popup. It is only called from sort popup clicks, so
     * sortPopWindow and the check mark views are already set.
     */
    private void setSortType(SortType sortType) {
        showClickSortView(sortType);
        // The stored value is shared outside this activity; the adapters of the other pages are
        // not changed here.
        GlobalContent.getInstance().setSortType(sortType);
        fenLeiAdapter.getCurrentPagerListAdapter(vpPager.getCurrentItem()).setSortType(sortType);
        sortPopWindow.dismiss();
    }

    private HLFenLeiFileListViewAdapter getCurrentLisiViewAdapter() {
        return fenLeiAdapter.getCurrentPagerListAdapter(vpPager.getCurrentItem());
    }

    private void showSortPopWindow(SortType sortType) {
        // A fresh view and popup are built on every call, and the check mark fields are repointed
        // to this instance.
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
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        int width = wm.getDefaultDisplay().getWidth();
        // Width is the screen width less 100 pixels, so a 1080 pixel wide screen gives 980; height
        // wraps the content.
        sortPopWindow = new PopupWindow(view, width - 100, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable and outside-touchable with a background drawable lets a touch outside the
        // popup or the back key close it.
        sortPopWindow.setFocusable(true);
        sortPopWindow.setOutsideTouchable(true);
        sortPopWindow.setBackgroundDrawable(new BitmapDrawable());
        // Dims the activity window to half opacity while the popup is open; the dismiss listener
        // sets it back to 1.
        backgroundAlpha(0.5f);
        sortPopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                backgroundAlpha(1f);
            }
        });
        // Has to run after the image views above are found, because it writes to them.
        showClickSortView(sortType);
        sortPopWindow.setAnimationStyle(R.style.popwindow_anim_style);
        // Shown centered on screen; the anchor view only supplies the window to attach to.
        sortPopWindow.showAtLocation(ll_orico_fenlei_sort, Gravity.CENTER, 0, 0);
    }

    /**
     * Exactly one of the six marks gets its on image, the one matching the given order, and the
     * other five get off images. A SortType outside these six leaves the images as inflated.
     */
    private void showClickSortView(SortType sortType) {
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

    private void showFenleiMoreViewPopWindow() {
        View view = View.inflate(this, R.layout.more_popwindow, null);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        Rect frame = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        int screenWidth = dm.widthPixels;
        // The menu takes 40 percent of the screen width, so 1080 pixels gives 432.
        int popwindowWidth = (int) (screenWidth * 0.4);
        fenleiPopWindow = new PopupWindow(view, popwindowWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        fenleiPopWindow.setFocusable(true);
        fenleiPopWindow.setOutsideTouchable(true);
        fenleiPopWindow.setBackgroundDrawable(new BitmapDrawable());
        // Dropped below the sort button, shifted 20 pixels right and 30 down, with gravity 0.
        fenleiPopWindow.showAsDropDown(ll_orico_fenlei_sort, 20, 30, 0);
        //新建文件夹
        llNewFolder = (LinearLayout) view.findViewById(R.id.ll_newfolder);
        //添加分类
        llFenlei = (LinearLayout) view.findViewById(R.id.ll_fenlei);
        llList = (LinearLayout) view.findViewById(R.id.ll_list);
        llSort = (LinearLayout) view.findViewById(R.id.ll_sort);
        llRenovate = (LinearLayout) view.findViewById(R.id.ll_renovate);
        llList.setOnClickListener(this);
        llSort.setOnClickListener(this);
        llRenovate.setOnClickListener(this);
        View line1 = view.findViewById(R.id.line1);
        View line2 = view.findViewById(R.id.line2);
        // New folder, add category and both separators are hidden, leaving only list, sort and
        // refresh.
        llNewFolder.setVisibility(View.GONE);
        llFenlei.setVisibility(View.GONE);
        line2.setVisibility(View.GONE);
        line1.setVisibility(View.GONE);
    }

    public void showEditLayout() {
        // Same effect as the edit button; onPageSelected calls it to restore a page that was left
        // in checkbox mode.
        fenLeiAdapter.getCurrentPagerListAdapter(vpPager.getCurrentItem()).setCheckboxMode(true);
        fenLeiAdapter.getCurrentPagerListAdapter(vpPager.getCurrentItem());
    }

    public void cacelEditlayout() {
        // Leaves checkbox mode on the visible page; used by handler codes 0 to 2 and by
        // onPageSelected.
        fenLeiAdapter.getCurrentPagerListAdapter(vpPager.getCurrentItem()).setCheckboxMode(false);
    }

    public void backgroundAlpha(float bgAlpha)       //设置屏幕透明度0.0-1.0 1表示完全不透明
    {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // 0.5 while a sort popup is open, back to 1 when it is dismissed.
        lp.alpha = bgAlpha;
        getWindow().setAttributes(lp);
    }

    /**
     * 当点击设备回退的时候会给transferSerice 设置停止分享的状态
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The event is still passed to super afterwards, so the default back handling goes
            // ahead.
            transferService.stopShare();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Pager adapter for the five category pages. pagerMap keeps one list adapter per FileType for
     * the activity's life, while listTab maps each tab title to the list view last instantiated
     * for it, or to null before that.
     */
    class FenLeiAdapter extends PagerAdapter {

        private Context ctx;

        private Map<FileType, HLFenLeiFileListViewAdapter> pagerMap = new HashMap<FileType, HLFenLeiFileListViewAdapter>();
        /**
         * Keys are the localized titles; the constructor seeds all five, so the page count is five
         * as long as those strings differ.
         */
        private Map<String, PullToRefreshListView> listTab = new HashMap<String, PullToRefreshListView>();

        public FenLeiAdapter(Context ctx, FileItem fileItem) {
            this.ctx = ctx;
            listTab.put(getResources().getString(R.string.picture), null);
            listTab.put(getResources().getString(R.string.music), null);
            listTab.put(getResources().getString(R.string.video), null);
            listTab.put(getResources().getString(R.string.document), null);
            listTab.put(getResources().getString(R.string.package_zip), null);
        }

        public PullToRefreshListView getPullToRefreshListView(int index) {
            // Null until the page at this index has been instantiated.
            return listTab.get(getKey(index));
        }

        public HLFenLeiFileListViewAdapter getCurrentPagerListAdapter(int index) {
            FileType currentFileType = getCurrentItem(index);
            // Null until an adapter for that page's type has been created by instantiateItem or
            // setFenLeiListViewAdapter.
            return pagerMap.get(currentFileType);
        }

        public void setListViewRefreshing(int index) {
            PullToRefreshListView pullToRefreshListView = listTab.get(getKey(index));
            if (pullToRefreshListView != null) {
                pullToRefreshListView.setRefreshing();
            }
        }

        /**
         * 设置要显示的list的适配器
         */
        public void setFenLeiListViewAdapter(int index, PullToRefreshListView pullToRefreshListView) {
            FileType fileType = getCurrentItem(index);
            // Does nothing for a type that already has an adapter, so the passed list view is only
            // stored on first creation; instantiateItem registers it separately anyway.
            if (pagerMap.get(fileType) == null) {
                SMBFileItem smbFileItem = (SMBFileItem) fileItem;
                // Each page gets its own SMBFileItem wrapping the same SMB file as the activity's
                // root item.
                FileItem f = new SMBFileItem(smbFileItem.getSmbFile());
                HLFenLeiFileListViewAdapter hlFenLeiFileListViewAdapter = new HLFenLeiFileListViewAdapter(f, ctx, tvOricoTitle, fileType);
                pagerMap.put(fileType, hlFenLeiFileListViewAdapter);
                if (pullToRefreshListView != null) {
                    listTab.put(getKey(index), pullToRefreshListView);
                }
            }
        }

        /**
         * Type to page index: image 0, audio 1, media 2, text 3, zip 4, and any other type goes to
         * 0. It has to stay the inverse of getCurrentItem(int) and in step with getKey.
         */
        public int getCurrentItem(FileType fileType) {
            switch (fileType) {
                case MEDIA_FILE:
                    return 2;
                case TEXT_FILE:
                    return 3;
                case ZIP_FILE:
                    return 4;
                case AUDIO_FILE:
                    return 1;
                case IMG_FILE:
                    return 0;
            }
            return 0;
        }

        /**
         * Page index to type, the reverse of the method above; an index outside 0 to 4 gives
         * UNKONW_FILE.
         */
        public FileType getCurrentItem(int index) {
            switch (index) {
                case 2:
                    return FileType.MEDIA_FILE;
                case 3:
                    return FileType.TEXT_FILE;
                case 4:
                    return FileType.ZIP_FILE;
                case 1:
                    return FileType.AUDIO_FILE;
                case 0:
                    return FileType.IMG_FILE;
            }
            return FileType.UNKONW_FILE;
        }

        @Override
        public int getCount() {
            // Page count is the number of title keys, five when the five strings are distinct.
            return listTab.size();
        }


        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key object, so identity is the
            // test.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = View.inflate(ctx, R.layout.fenlei_pager, null);
            final PullToRefreshListView fenleiFileList = (PullToRefreshListView) view.findViewById(R.id.fenlei_file_list);
            // Image loading pauses while the list scrolls and while it flings.
            fenleiFileList.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
            final FileType currentItem = getCurrentItem(position);
            // OnRefreshListener2 separates a pull down, which reloads, from a pull up, which loads
            // more.
            fenleiFileList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {
                @Override
                public void onPullDownToRefresh(PullToRefreshBase refreshView) {
                    // The reload runs off the main thread through ThreadManager; the adapter is
                    // looked up by the type captured for this page, not by the pager's current
                    // index.
                    ThreadManager.exec(new Runnable() {
                        @Override
                        public void run() {
                            pagerMap.get(currentItem).refresh();
                            // Completion is posted to the main-thread handler because list views
                            // may only be touched there. One second after refresh() returns, it
                            // ends the animation on the list view that was pulled.
                            fenleiHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    PullToRefreshListView pullToRefreshListView = fenleiFileList;
                                    if (pullToRefreshListView != null) {
                                        pullToRefreshListView.onRefreshComplete();
                                    }
                                }
                            }, 1000);
                        }
                    });
                }

                @Override
                public void onPullUpToRefresh(PullToRefreshBase refreshView) {
                    ThreadManager.exec(new Runnable() {
                        @Override
                        public void run() {
                            // Fetches more items for this page's type on the worker thread; the
                            // animation is ended the same way as for a pull down.
                            pagerMap.get(currentItem).loadMore();
                            fenleiHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    PullToRefreshListView pullToRefreshListView = fenleiFileList;
                                    if (pullToRefreshListView != null) {
                                        pullToRefreshListView.onRefreshComplete();
                                    }
                                }
                            }, 1000);
                        }
                    });
                }
            });
            // Only the first instantiation of a type creates its adapter; every instantiation
            // registers this list view. A page rebuilt after destroyItem reuses the stored adapter,
            // which keeps its checks and sort order.
            if (pagerMap.get(currentItem) == null) {
                setFenLeiListViewAdapter(position, fenleiFileList);
            }
            listTab.put(getKey(position), fenleiFileList);
            // Looked up again because the branch above may have just created the adapter.
            fenleiFileList.setAdapter(pagerMap.get(currentItem));
            container.addView(view);
            return view;
        }

        /**
         * Index to title: 0 picture, 1 music, 2 video, 3 document, 4 package_zip; any other index
         * falls back to picture.
         */
        public String getKey(int index) {
            switch (index) {
                case 2:
                    return getResources().getString(R.string.video);
                case 3:
                    return getResources().getString(R.string.document);
                case 4:
                    return getResources().getString(R.string.package_zip);
                case 1:
                    return getResources().getString(R.string.music);
                case 0:
                    return getResources().getString(R.string.picture);
            }
            return getResources().getString(R.string.picture);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Tab labels are the same strings as the listTab keys.
            return getKey(position);
        }


        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only the view is removed; its list view stays in listTab and its adapter in pagerMap
            // until the page is instantiated again.
            container.removeView((View) object);
        }
    }
}
