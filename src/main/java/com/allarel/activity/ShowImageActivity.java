/*
 * Lets the user check images from a list handed over through ParamsCached and upload the checked
 * ones into a chosen folder through transferService. The grid adapter stays in checkbox mode and
 * the bottom bar toggles select-all or clears the selection. The destination is picked in a
 * full-screen popup: a FlowLayout breadcrumb and a list adapter browse folders, and a second popup
 * creates a new folder. List-row clicks, breadcrumb tabs and back navigation all update the shared
 * targetFileItem, which both upload buttons read. initDestPathPopwindow must run in onCreate
 * before showDestPathPopWindow, because the popup's views are looked up there.
 */
package com.allarel.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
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
import com.allarel.adapter.HLFileItemChildAdapter;
import com.allarel.adapter.HLListViewFileListWithNavigationAdapter;
import com.allarel.fragment.PhotoUploadFragment;
import com.allarel.global.GlobalContent;
import com.allarel.utils.ToastUtils;
import com.allarel.view.FlowLayout;
import com.calberio.HlinkCallBack;
import com.calberio.nassdk.SingletonSetting;
import com.calberio.nassdk.callback.ActionCallBack;
import com.calberio.nassdk.file.FileItem;
import com.calberio.nassdk.service.play.PlayService;
import com.calberio.nassdk.service.play.PlayServiceImpl;
import com.calberio.nassdk.service.transfer.TransferService;
import com.calberio.nassdk.service.transfer.TransferServiceImpl;
import com.calberio.nassdk.utils.EditTextInputUtils;
import com.calberio.nassdk.utils.FileType;
import com.calberio.nassdk.utils.ParamsCached;
import com.calberio.nassdk.view.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

public class ShowImageActivity extends BaseActivity implements View.OnClickListener, FlowLayout.onTabClickListener {
    private TextView tvEdit;
    private TextView tvSelect;
    private TextView tvUploadNum;
    private LinearLayout llAll;
    private LinearLayout llCancel;
    private TextView tvUpload;
    private TextView tvAll;
    private GridView mGridView;
    private HLFileItemChildAdapter childAdapter;
    /**
     * Both upload paths (the tv_upload button and the popup's upload label) send the checked items
     * through this service to targetFileItem.
     */
    TransferService transferService = TransferServiceImpl.getInstance();
    private List<FileItem> list;
    private PopupWindow popupWindow;
    private RelativeLayout rlPath;
    private ViewGroup anim_mask_layout;// 动画层
    private TextView moveingIV;
    private Point mPoint = new Point(0, 0);
    private FlowLayout mFlowLayout;
    private ListView lvPath;
    private TextView tvNew;
    private TextView edit;
    private TextView tvPath;
    private TextView tvUploadPath;
    /**
     * The folder fetched from the "key" extra. It is the first upload target and the folder that
     * every new destination list adapter opens on.
     */
    private FileItem fileItem;
    private HLListViewFileListWithNavigationAdapter listViewFileListAdapter;
    /**
     * Current upload destination. It starts as fileItem and is replaced by list-row clicks,
     * breadcrumb tab clicks and back navigation in the popup.
     */
    private FileItem targetFileItem;
    private ImageView ivBackPop;
    private PopupWindow newForderPopWindow;
    private EditText etNewForder;
    private TextView tvCancel2;
    private TextView tvConfirm;
    private ImageView ivDelete;
    private TextView tvNewReTitle;
    PlayService playService = PlayServiceImpl.getInstance();
    /**
     * Runs the delayed refresh after a remote folder is created and also carries the keyboard
     * toggle Runnable from showKeyBoard.
     */
    private Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Only code 0 is handled, and it is sent only from the mkDirs callback. That branch
            // has already used listViewFileListAdapter, so the adapter exists here.
            if (msg.what==0){
                LoadingDialog.stop();
                listViewFileListAdapter.refresh();
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature has to be requested before setContentView installs the layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.show_image_activity);
        tvPath = (TextView) findViewById(R.id.tv_path);
        rlPath = (RelativeLayout) findViewById(R.id.rl_path);
        tvEdit = (TextView) findViewById(R.id.tv_edit);
        tvSelect = (TextView) findViewById(R.id.tv_select);
        tvUploadNum = (TextView) findViewById(R.id.tv_upload_number);
        llAll = (LinearLayout) findViewById(R.id.ll_all);
        llCancel = (LinearLayout) findViewById(R.id.ll_cancel);
        tvUpload = (TextView) findViewById(R.id.tv_upload);
        ImageView ivBack = (ImageView) findViewById(R.id.iv_back);
        tvAll= (TextView) findViewById(R.id.tv_all);
        tvEdit.setOnClickListener(this);
        rlPath.setOnClickListener(this);
        tvSelect.setOnClickListener(this);
        tvUpload.setOnClickListener(this);
        llAll.setOnClickListener(this);
        llCancel.setOnClickListener(this);
        ivBack.setOnClickListener(this);
        // The screen opens in selection mode: select-all and cancel are shown and the edit label
        // is hidden.
        initEditView();
        mGridView = (GridView) findViewById(R.id.child_grid);
        // Both extras are ParamsCached keys, not the objects themselves. "data" resolves to the
        // image list and "key" to the current folder. The folder must resolve, because its
        // relative path is read on the next lines.
        String listKey = getIntent().getStringExtra("data");
        String fileItemKey = getIntent().getStringExtra("key");
        fileItem = (FileItem) ParamsCached.getParams(fileItemKey);
        targetFileItem = fileItem;
        tvPath.setText(targetFileItem.getRelativePath());
        list = (List<FileItem>) ParamsCached.getParams(listKey);
        if (list==null){
             this.list=new ArrayList<>();
        }
        this.list=list;
        childAdapter = new HLFileItemChildAdapter(list, this);
        mGridView.setAdapter(childAdapter);
        // Checkbox mode is switched on from the start, so the guard in the select-all branch of
        // onClick passes.
        childAdapter.setCheckboxMode(true);
        initDestPathPopwindow();
    }



    /**
     * Hands the checked items to TransferActivity through a ParamsCached key stored under
     * "childPic_checkedList", together with the file type.
     */
    protected void showTransferView(FileType fileType) {
        List<FileItem> checkedList = childAdapter.getCheckedList();
        Intent intent = new Intent(this, TransferActivity.class);
        String key = ParamsCached.putPrams(checkedList);
        intent.putExtra("childPic_checkedList",key);
        intent.putExtra("fileType", fileType);
        startActivity(intent);
        System.out.println("checkedList child ->" + checkedList);
    }

    @Override
    public void onClick(View v) {
        // The new-folder popup's cancel, confirm and clear buttons also register this listener, so
        // their ids are handled here alongside the main screen's.
        switch (v.getId()){
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_select:
               finish();
                break;
            case R.id.ll_all://全选
                if (!childAdapter.isCheckboxMode()){
                    return;
                }
                // A single button toggles the selection. Its label switches to the opposite action
                // after each press, so it always names what the next press will do.
                if (childAdapter.isSelectAll()){//如果已经是全选，则设为全不选
                    childAdapter.setCheckSelectUnAll();
                    tvAll.setText(R.string.select_all);
                }else {//如果当前是全不选，则设为全选
                    childAdapter.setCheckSelectAll();
                    tvAll.setText(R.string.select_un_all);
                }
                break;

            case R.id.ll_cancel://取消选择
                // With nothing checked there is nothing to clear, so a toast is shown instead.
                if (childAdapter.getCheckedList().size()==0){
                    ToastUtils.showToast(this,getResources().getString(R.string.your_no_select));
                    return;
                }
                childAdapter.setCheckSelectUnAll();
                break;
            case R.id.tv_upload:
                List<FileItem> checkedList = childAdapter.getCheckedList();
                if (checkedList.size()==0){
                    ToastUtils.showToast(this,getResources().getString(R.string.please_select_upload_file));
                    return;
                }
                // The order is: start the upload to targetFileItem, restore the default toolbar,
                // close this screen, then call PhotoUploadFragment.finishUpLoadActivity().
                transferService.uploadFiles(checkedList,targetFileItem);
                initDefaultView();
                finish();
                PhotoUploadFragment.finishUpLoadActivity();
                
                break;
            case R.id.iv_delete:
                etNewForder.setText("");
                break;
            case R.id.tv_cancel2:
                newForderPopWindow.dismiss();
                break;
            case R.id.tv_confirm:
                // The first check rejects empty text. The second catches text that is only
                // whitespace, e.g. "   " trims to "" and gets the same toast.
                if (TextUtils.isEmpty(etNewForder.getText())){
                    ToastUtils.showToast(this,getResources().getString(R.string.folder_name_is_not_null));
                    return;
                }
                if (TextUtils.isEmpty(etNewForder.getText().toString().trim())){
                    ToastUtils.showToast(this,getResources().getString(R.string.folder_name_is_not_null));
                    return;
                }
                List<FileItem> list = listViewFileListAdapter.getList();
                SingletonSetting singletonSetting = SingletonSetting.getInstance();
                // A true result from checkNewfolderName stops creation. It receives the edit text
                // and the items currently listed in the popup.
                if (singletonSetting.checkNewfolderName(this, etNewForder, list)) {
                    return;
                }
              // The new folder is made inside the folder the list adapter is showing right now.
              FileItem item= listViewFileListAdapter.getFileItem();
              item.mkDirs(etNewForder.getText().toString(), new ActionCallBack() {
                  @Override
                  public void onProcessing(Object o) {
                      Log.i("homeFragment", "onProcessing newfolder->");
                  }

                  @Override
                  public void onFinished(Object o) {
                      Log.i("homeFragment", "onFinished newfolder->");
                      // In remote mode the refresh waits 3000 ms through handler message 0, which
                      // also stops LoadingDialog. Otherwise both adapters refresh at once. Toasts
                      // here use the UI-thread variant.
                      if (GlobalContent.getInstance().isRemote()) {
                          handler.sendEmptyMessageDelayed(0, 3000L);
                      } else {
                          listViewFileListAdapter.refresh();
                          childAdapter.refresh();
                          showKeyBoard();
                      }
                      ToastUtils.showToastOnUiThread(ShowImageActivity.this,getResources().getString(R.string.create_folder_suc));
                  }

                  @Override
                  public void onException(Exception e) {
                      ToastUtils.showToastOnUiThread(ShowImageActivity.this, e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString());
                  }
              });
                // The input popup closes right after mkDirs is started, without waiting for its
                // callback.
                newForderPopWindow.dismiss();
                break;
            case R.id.rl_path:
                // Choosing a destination is only offered once at least one image is checked.
                List<FileItem> checkedList2 = childAdapter.getCheckedList();
                if (checkedList2.size()==0){
                    ToastUtils.showToast(this,getResources().getString(R.string.please_select_upload_file));
                    return;
                }
                showDestPathPopWindow();
                break;
        }
    }

    // 在动画层底层加上一个动画的层
    private ViewGroup createAnimLayout() {
        ViewGroup rootView = (ViewGroup) getWindow().getDecorView();
        LinearLayout animLayout = new LinearLayout(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        animLayout.setLayoutParams(lp);
        // Integer.MAX_VALUE is used as the view id for the added full-screen transparent layer.
        animLayout.setId(Integer.MAX_VALUE);
        animLayout.setBackgroundResource(android.R.color.transparent);
        rootView.addView(animLayout);
        return animLayout;
    }

    /**
     * Positions a view by turning the location pair into left and top margins. For example, {120,
     * 300} places it 120 px from the left and 300 px from the top.
     */
    private void addViewToAnimLayout(final View view, final int[] location) {

        int x = location[0];
        int y = location[1];
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        lp.leftMargin = x;
        lp.topMargin = y;
        view.setLayoutParams(lp);
    }

    /**
     * The popup is built at full screen once, in onCreate, and its own edit label is hidden. The
     * fields set here are the views that showDestPathPopWindow wires up.
     */
    private void initDestPathPopwindow() {
        View view = View.inflate(this, R.layout.activity_select, null);
        if (popupWindow==null){
            popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        mFlowLayout = (FlowLayout) view.findViewById(R.id.flowLayout);
        edit = (TextView) view.findViewById(R.id.tv_edit);
        edit.setVisibility(View.GONE);
        lvPath = (ListView) view.findViewById(R.id.lv_path);
        tvNew = (TextView) view.findViewById(R.id.tv_new);
        tvUploadPath = (TextView) view.findViewById(R.id.tv_upload_path);
        ivBackPop = (ImageView) view.findViewById(R.id.iv_back);

    }

    /**
     * Each call re-attaches the listeners, rebuilds the breadcrumb from the root and creates a
     * fresh list adapter, so no navigation state is kept from an earlier opening.
     */
    private void showDestPathPopWindow() {
        ivBackPop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Inside the popup, back goes up one folder while the adapter has a parent and
                // closes the popup at the top.
                if (popupWindow.isShowing()) {
                    if (listViewFileListAdapter != null && listViewFileListAdapter.hasParent()) {
                        listViewFileListAdapter.backToParent();
                    } else {
                        popupWindow.dismiss();
                    }

                }
            }
        });
        // This is the activity's own edit label, not the popup's. It is hidden while choosing a
        // destination and also handed to the list adapter.
        tvEdit.setVisibility(View.INVISIBLE);
        tvNew.setVisibility(View.VISIBLE);
        // Does the same as the tv_upload branch in onClick, re-checking the selection because it
        // may have changed.
        tvUploadPath.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (childAdapter.getCheckedList().size()==0){
                    ToastUtils.showToast(ShowImageActivity.this,getResources().getString(R.string.please_select_upload_file));
                    return;
                }
                transferService.uploadFiles(childAdapter.getCheckedList(),targetFileItem);
                initDefaultView();
                finish();
                PhotoUploadFragment.finishUpLoadActivity();
            }
        });
        tvNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The keyboard toggle is posted through the handler, so it runs after the
                // new-folder popup has been shown.
                showNewForderPopWindow();
                showKeyBoard();

            }
        });

        // 初始化路径
        FileItem rootFileItem = targetFileItem;
        // Walks up to the topmost ancestor, e.g. from a/b/c up to the root. The breadcrumb starts
        // from that root as its only tab.
        while (rootFileItem.getParent() != null) {
            rootFileItem = rootFileItem.getParent();
        }
        mFlowLayout.setOnTabClickListener(this);
        mFlowLayout.clear();
        mFlowLayout.addTab(rootFileItem);
        String relativePath = targetFileItem.getRelativePath();
        // In Java source "\\\\" is the regex \\, which matches one backslash. So "a\b" is shown as
        // "a/b".
        relativePath = relativePath.replaceAll("\\\\", "/");
        tvUploadPath.setText(getResources().getString(R.string.upload_a) + relativePath);
        // The list opens on fileItem, while the label above shows targetFileItem.
        listViewFileListAdapter = new HLListViewFileListWithNavigationAdapter(fileItem, this, tvEdit, mFlowLayout);
        listViewFileListAdapter.setListFileItemOnClickCallBack(new HlinkCallBack() {
            @Override
            public void success(Object o) {
               // After a row is clicked the adapter's current folder becomes the upload target,
               // and the label is rewritten with forward slashes.
               String path = listViewFileListAdapter.getFileItem().getRelativePath();
                targetFileItem=listViewFileListAdapter.getFileItem();
                path=path.replaceAll("\\\\","/");
                tvUploadPath.setText(getResources().getString(R.string.upload_a)+path);

            }

            @Override
            public void exception(Exception e) {

            }

            @Override
            public void error(Object o) {

            }
        });
        lvPath.setAdapter(listViewFileListAdapter);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        // Dims the activity window to half opacity while the popup shows. The dismiss listener
        // restores 1.0.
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
     * Inflates a new popup on every call and replaces the etNewForder, button and title fields.
     * Its clicks are handled in onClick.
     */
    protected void showNewForderPopWindow() {
        View view = View.inflate(ShowImageActivity.this, R.layout.newforder_popwindow, null);
        newForderPopWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        etNewForder = (EditText) view.findViewById(R.id.et_newforder);
        tvCancel2 = (TextView) view.findViewById(R.id.tv_cancel2);
        tvConfirm = (TextView) view.findViewById(R.id.tv_confirm);
        ivDelete = (ImageView) view.findViewById(R.id.iv_delete);
        tvNewReTitle = (TextView) view.findViewById(R.id.tv_newfolder_rename_title);
        EditTextInputUtils.setEditTextInhibitInputSpace(etNewForder);
        EditTextInputUtils.setEditTextInhibitInputSpeChat(this, etNewForder);
        tvCancel2.setOnClickListener(this);
        tvConfirm.setOnClickListener(this);
        ivDelete.setOnClickListener(this);

        // The popup must be focusable for its EditText to receive keyboard input.
        newForderPopWindow.setFocusable(true);
        newForderPopWindow.setOutsideTouchable(true);
        newForderPopWindow.setBackgroundDrawable(new BitmapDrawable());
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
        newForderPopWindow.showAtLocation(tvUpload, Gravity.BOTTOM, 0, 0);
    }

    private void showKeyBoard() {
        // Posting with 0 delay defers the toggle until the current message finishes.
        // toggleSoftInput hides the keyboard if it is already showing.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        },0);

    }

   /**
    * The two methods below are paired: this one shows only the edit label, and initEditView shows
    * select-all and cancel instead.
    */
   public void initDefaultView(){
       tvEdit.setVisibility(View.VISIBLE);
       llAll.setVisibility(View.GONE);
       llCancel.setVisibility(View.GONE);
   }

    public void initEditView(){
        tvEdit.setVisibility(View.GONE);
        llAll.setVisibility(View.VISIBLE);
        llCancel.setVisibility(View.VISIBLE);
    }
    /**
     * Changes the alpha of the whole activity window: 0.5f dims it behind a popup and 1f restores
     * it.
     */
    public void backgroundAlpha(float bgAlpha)
    {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = bgAlpha; //0.0-1.0
        getWindow().setAttributes(lp);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Without a popup, back simply closes the screen.
                if (popupWindow==null){
                    finish();
                    return true;
                }

                // While the popup shows, back moves up one folder or closes the popup, and returns
                // without calling super, so the activity stays open.
                if (popupWindow.isShowing()) {
                    if (listViewFileListAdapter != null && listViewFileListAdapter.hasParent()) {
                        // Passing the current folder makes onBackParent move both the breadcrumb
                        // and the list to that folder's parent.
                        FileItem fileItem = listViewFileListAdapter.getFileItem();
                        onBackParent(fileItem);
                        return false;
                    }
                    popupWindow.dismiss();
                    return false;
                } else {
                    break;
                }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override public void onTabClick(FileItem tab) {
        // Null tabs from the FlowLayout are ignored.
        if (tab != null) {
            jumpToFile(tab);
        }
    }
    private void jumpToFile(FileItem tab) {
        // Only directories can be a destination. Clicking a tab that is a file changes nothing.
        if (!tab.isDir()) {
            return;
        }
        targetFileItem = tab;
        // An existing adapter is re-pointed at the tab. A missing one is created on fileItem. The
        // adapter is then set on the ListView again in either case.
        if (listViewFileListAdapter == null) {
            listViewFileListAdapter = new HLListViewFileListWithNavigationAdapter(fileItem, this, tvEdit, mFlowLayout);
        } else {
            listViewFileListAdapter.setData(tab);
        }
        lvPath.setAdapter(listViewFileListAdapter);
        String relativePath = tab.getRelativePath();
        relativePath = relativePath.replaceAll("\\\\", "/");
        tvUploadPath.setText(getResources().getString(R.string.upload_a) + relativePath);

    }

    @Override public void onBackParent(FileItem tab) {
        // At the root the parent is null and nothing happens.
        if (tab.getParent() != null) {
            mFlowLayout.back2Parent(tab.getParent());
            jumpToFile(tab.getParent());
        }
    }
}
