/*
 * Lets the user pick files from the device and upload them to a destination folder taken from the
 * hosting UploadActivity. When a FileType is given, the list comes from an asynchronous type
 * query. When it is null, the list holds the non-hidden entries of the mobile root folder. A
 * keyword search puts a second adapter on the same ListView, and the isSearch flag decides which
 * adapter every click handler reads. Uploads go through TransferService, either straight to the
 * activity's folder or to a folder chosen in a full-screen picker popup with a breadcrumb
 * FlowLayout and a new-folder dialog. A Handler runs the search (message 1) and the refresh after
 * a remote folder is created (message 0).
 */
package com.allarel.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.allarel.R;
import com.allarel.activity.UploadActivity;
import com.allarel.adapter.HLUpLoadFileListViewAdapter;
import com.allarel.adapter.HLUploadFileItemListViewAdapter;
import com.allarel.bean.Mp3Info;
import com.allarel.fragment.base.BaseFragment;
import com.allarel.global.GlobalContent;
import com.allarel.utils.ToastUtils;
import com.allarel.view.FindSongs;
import com.allarel.view.FlowLayout;
import com.calberio.HlinkCallBack;
import com.calberio.nassdk.SingletonSetting;
import com.calberio.nassdk.callback.ActionCallBack;
import com.calberio.nassdk.file.FileItem;
import com.calberio.nassdk.service.transfer.TransferService;
import com.calberio.nassdk.service.transfer.TransferServiceImpl;
import com.calberio.nassdk.utils.EditTextInputUtils;
import com.calberio.nassdk.utils.FileType;
import com.calberio.nassdk.utils.FileUtils;
import com.calberio.nassdk.view.LoadingDialog;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the single click listener for the fragment's own views and for the new-folder dialog's
 * buttons. It is also the breadcrumb listener for the FlowLayout shown in the destination picker.
 */
public class MusicUploadFragment extends BaseFragment implements View.OnClickListener,
                                                              FlowLayout.onTabClickListener {

    private ListView musicListView;
    private List<Mp3Info> mp3Infos;
    private FindSongs finder;
    private HLUploadFileItemListViewAdapter hlUploadFileItemListViewAdapter;
    /**
     * Process-wide transfer singleton; both upload paths hand their checked lists to it.
     */
    TransferService transferService = TransferServiceImpl.getInstance();
    private TextView tvPath;
    private RelativeLayout rlPath;
    private TextView tvNew;
    private PopupWindow popupWindow;
    /**
     * Default upload destination, read from UploadActivity in initView; the tv_upload path sends
     * files here.
     */
    private FileItem fileItem;
    private ListView lvPath;
    private TextView tvUploadPath;
    private HLUpLoadFileListViewAdapter popwindowFileItemAdapter;
    /**
     * Static, so each initView overwrites it: it holds the views of the most recently created
     * instance of this fragment.
     */
    public static LinearLayout llAll;
    public static LinearLayout llCancel;

    private TextView tvAll;
    private TextView tvUpLoad;

    private EditText etNewForder;
    private TextView tvCancel2;
    private TextView tvConfirm;
    private ImageView ivDelete;
    private TextView tvNewReTitle;
    private PopupWindow newForderPopWindow;
    private FlowLayout mFlowLayout;
    /**
     * Filled on each tv_upload click from whichever adapter isSearch selects.
     */
    private List<FileItem> checkedList;
    /**
     * Set when an entry is clicked in the destination picker, to the folder that list then shows.
     */
    private FileItem targetFileItem;
    private EditText etSearch;
    private ImageView ivBack;
    /**
     * Static like llAll; initView and the handler relabel it between "select" and "cancel" to
     * match checkbox mode.
     */
    public static TextView tvEdit;
    /**
     * Stays null until a search finds at least one match; onKeyDown sets it back to null when back
     * is pressed at the top level.
     */
    private HLUploadFileItemListViewAdapter searchUploadFileItemListViewAdapter;
    /**
     * Reused across searches: it is cleared and refilled in place, and each search adapter wraps
     * this same list object.
     */
    private List<FileItem> searchList = new ArrayList<FileItem>();
    /**
     * Set to true when a non-empty keyword is submitted and false by the search-cancel button; it
     * routes every click handler to either the search adapter or the main adapter.
     */
    private boolean isSearch = false;
    private TextView tvSearchCancel;
    private ImageView ivNullSearch;
    private TextView tvSelect;
    /**
     * Null means folder-browsing mode over the mobile root; otherwise it is the file category to
     * query.
     */
    private FileType fileType;
    /**
     * Timestamp in milliseconds taken when a search starts, used only for the elapsed-time
     * printout.
     */
    private long startsearchTime = 0;
    private TextView tvUploadNum;

    /**
     * Stores the mode; passing null selects folder browsing instead of a type query.
     */
    public MusicUploadFragment(FileType fileType) {
        this.fileType = fileType;
    }

    /**
     * Created with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that constructs the fragment, and every message below runs there.
     */
    private Handler handler = new Handler(){
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Search request: msg.obj carries the non-empty keyword queued by the
                // editor-action listener.
                case 1:
                    final String keyword = (String) msg.obj;
                    if(fileType!=null) {
                        // Type mode re-runs the full type query on every search and filters the
                        // result afterwards. Nothing is cached from initView.
                        FileUtils.getSpecificTypeOfFile(mActivity, fileType, new HlinkCallBack() {
                            @Override
                            public void success(Object result) {
                                // list receives every entry of musicList once, in the original
                                // order.
                                List<FileItem> list = new ArrayList<>();
                                List<FileItem>  musicList = (List<FileItem>) result;
                                for (int i = 0; i < musicList.size(); i++) {
                                    for (int j = 0; j < musicList.size(); j++) {
                                        if (musicList.get(i).getName().equals(musicList.get(j).getName())){
                                        }
                                    }
                                    list.add(musicList.get(i));
                                }

                                // Clearing first keeps matches from earlier searches from piling
                                // up in the shared list.
                                searchList.clear();
                                for (int i = 0; i < list.size(); i++) {
                                    // The match is a case-sensitive substring test, e.g. keyword
                                    // "ove" matches "Love.mp3" but not "OVER.mp3".
                                    if (list.get(i).getName().contains(keyword)) {
                                        searchList.add(list.get(i));
                                    }
                                }
                                if (searchList.size() != 0) {
                                    // A fresh adapter is built on each successful search and
                                    // replaces the main adapter on the ListView until search is
                                    // cancelled.
                                    searchUploadFileItemListViewAdapter = new HLUploadFileItemListViewAdapter(searchList, mActivity);
                                    musicListView.setVisibility(View.VISIBLE);
                                    ivNullSearch.setVisibility(View.GONE);
                                    musicListView.setAdapter(searchUploadFileItemListViewAdapter);
                                    // Elapsed time since submission, e.g. a start of 1000 and a
                                    // current time of 1450 print 450.
                                    long end = System.currentTimeMillis() - startsearchTime;
                                    System.out.println("search end time ->" + end);
                                    rlPath.setEnabled(true);
                                    searchUploadFileItemListViewAdapter.setCheckboxMode(true);
                                } else {
                                    // With no match the list is hidden and the empty-result image
                                    // is shown. searchUploadFileItemListViewAdapter keeps whatever
                                    // value it had before.
                                    ToastUtils.showToast(mActivity, getResources().getString(R.string.search_is_null));
                                    musicListView.setVisibility(View.GONE);
                                    ivNullSearch.setVisibility(View.VISIBLE);
                                }
                                // Closes the loading dialog opened in onEditorAction; each of the
                                // three callbacks does this, so a failed query also ends the wait.
                                LoadingDialog.stop();
                            }

                            @Override
                            public void exception(Exception e) {
                                LoadingDialog.stop();
                            }

                            @Override
                            public void error(Object data) {
                                LoadingDialog.stop();
                            }
                        });
                    }else {
                        // Folder mode re-lists the mobile root on each search and drops names
                        // beginning with ".".
                        FileItem rootMoblieFileItem = GlobalContent.getInstance()
                                .getRootMoblieFileItem();
                        List<FileItem> listFiles = rootMoblieFileItem.listFiles(false);
                        // fileitems is the same list object passed to the main adapter in
                        // initView, so this refill changes the list that adapter was given.
                        fileitems.clear();
                        for (int i = 0; i < listFiles.size(); i++) {
                            FileItem item = listFiles.get(i);
                            if (!item.getName().startsWith(".")) {
                                fileitems.add(item);
                            }
                        }

                        searchList.clear();
                        for (int i = 0; i < fileitems.size(); i++) {
                            if (fileitems.get(i).getName().contains(keyword)) {
                                searchList.add(fileitems.get(i));
                            }
                        }
                        if (searchList.size() != 0) {
                            searchUploadFileItemListViewAdapter = new HLUploadFileItemListViewAdapter(searchList, mActivity);
                            musicListView.setAdapter(searchUploadFileItemListViewAdapter);
                            long end = System.currentTimeMillis() - startsearchTime;
                            System.out.println("search end time ->" + end);
                            rlPath.setEnabled(true);
                            searchUploadFileItemListViewAdapter.setCheckboxMode(true);
                            // The search adapter starts in checkbox mode, so the select-all and
                            // cancel bars are hidden and tv_edit offers "cancel".
                            llAll.setVisibility(View.INVISIBLE);
                            llCancel.setVisibility(View.INVISIBLE);
                            tvEdit.setVisibility(View.VISIBLE);
                            tvEdit.setText(R.string.cancel);
                        } else {
                            // Unlike type mode, a miss here only shows a toast; the ListView and
                            // its current adapter stay as they were.
                            ToastUtils.showToast(mActivity, getResources().getString(R.string.search_is_null));
                        }
                        LoadingDialog.stop();
                    }
                    break;
                // Sent 3000 ms after a remote folder is created. It closes the dialog and reloads
                // both lists. popwindowFileItemAdapter is set by then, because folder creation can
                // only start from the picker.
                case 0:
                    LoadingDialog.stop();
                    hlUploadFileItemListViewAdapter.refresh();
                    popwindowFileItemAdapter.refresh();
                    break;
                default:
                    break;
            }
        }

        ;
    };
    /**
     * Backing list for the folder-mode main adapter; it is filled in initView and rebuilt by each
     * folder-mode search.
     */
    private List<FileItem> fileitems = new ArrayList<>();
    /**
     * Builds the view, wires listeners, and reads the destination from the host activity. It
     * creates the main adapter only if none exists yet, so a re-created view reuses the previous
     * adapter and its checked state.
     */
    @SuppressLint("InflateParams")
    @Override
    public View initView() {

        View view = View.inflate(mActivity, R.layout.music_upload, null);
        tvPath = (TextView) view.findViewById(R.id.tv_path);
        rlPath = (RelativeLayout) view.findViewById(R.id.rl_path);
        // The path bar stays disabled until a list has been loaded; the load paths enable it.
        rlPath.setEnabled(false);
        rlPath.setOnClickListener(this);
        tvEdit = (TextView) view.findViewById(R.id.tv_edit);
        // Hidden by default; only folder mode, or a folder-mode search, shows it.
        tvEdit.setVisibility(View.GONE);
        tvSelect=(TextView)view.findViewById(R.id.tv_select);
        ivBack = (ImageView) view.findViewById(R.id.iv_back);
        tvUploadNum=(TextView)view.findViewById(R.id.tv_upload_number);
        llAll = (LinearLayout) view.findViewById(R.id.ll_all);
        llCancel = (LinearLayout) view.findViewById(R.id.ll_cancel);
        tvAll = (TextView) view.findViewById(R.id.tv_all);
        llAll.setVisibility(View.VISIBLE);
        llCancel.setVisibility(View.VISIBLE);
        tvUpLoad = (TextView) view.findViewById(R.id.tv_upload);

        etSearch = (EditText) view.findViewById(R.id.et_search);
        tvSearchCancel = (TextView) view.findViewById(R.id.tv_search_cancel);
        ivNullSearch = (ImageView) view.findViewById(R.id.iv_null_search);
        etSearch.setOnClickListener(this);
        tvSearchCancel.setOnClickListener(this);
        // Only IME_ACTION_SEARCH is handled. It returns true even when the keyword is empty, so
        // the key is consumed without starting a search.
        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String keyword = etSearch.getText().toString();
                    if (!TextUtils.isEmpty(keyword)) {
                        // isSearch turns true before results arrive. Clicks made during the wait
                        // therefore go to the search adapter, which may still be null; the
                        // handlers check for that.
                        isSearch = true;

                        startsearchTime = System.currentTimeMillis();
                        System.out.println("search start time ->" + startsearchTime);
                        LoadingDialog.start(mActivity, R.string.searching).show();
                        // obtainMessage stores the keyword in msg.obj. Queuing the message runs
                        // the search after this listener returns, once the loading dialog has been
                        // shown.
                        Message msg = handler.obtainMessage(1, keyword);
                        handler.sendMessage(msg);
                    }
                    return true;
                }
                return false;
            }
        });
        tvUpLoad.setOnClickListener(this);
        tvEdit.setOnClickListener(this);
        llAll.setOnClickListener(this);
        llCancel.setOnClickListener(this);
        ivBack.setOnClickListener(this);

        if(fileType==null) {
            tvSelect.setText(R.string.select_file);
        }else {
            setTvSelectText(fileType);
        }

        // The host must be an UploadActivity, or this cast throws ClassCastException. Its file
        // item becomes the default destination.
        UploadActivity activity = (UploadActivity) getActivity();
        fileItem= activity.getFileItem();
        String path = fileItem.getRelativePath();
        tvPath.setText(path);

        musicListView = (ListView) view.findViewById(R.id.listview);
        if (hlUploadFileItemListViewAdapter == null) {
            // Folder mode starts with checkboxes off and tv_edit offering "select"; the bars stay
            // hidden until other code shows them.
            if(fileType==null) {
                FileItem rootMoblieFileItem = GlobalContent.getInstance()
                        .getRootMoblieFileItem();
                List<FileItem> listFiles = rootMoblieFileItem.listFiles(false);

                for (int i = 0; i < listFiles.size(); i++) {
                    FileItem item = listFiles.get(i);
                    if (!item.getName().startsWith(".")) {
                        fileitems.add(item);
                    }
                }

                hlUploadFileItemListViewAdapter = new HLUploadFileItemListViewAdapter(fileitems, mActivity);
                musicListView.setAdapter(hlUploadFileItemListViewAdapter);
                rlPath.setEnabled(true);
                hlUploadFileItemListViewAdapter.setCheckboxMode(false);
                llAll.setVisibility(View.INVISIBLE);
                llCancel.setVisibility(View.INVISIBLE);
                tvEdit.setVisibility(View.VISIBLE);
                tvEdit.setText(R.string.select);
            }else {
                // Type mode loads asynchronously; the dialog started here is stopped in success.
                LoadingDialog.start(mActivity, R.string.searching).show();
                FileUtils.getSpecificTypeOfFile(mActivity, fileType, new HlinkCallBack() {
                    @Override
                    public void success(Object result) {
                        List<FileItem> list = new ArrayList<>();
                        List<FileItem>  musicList = (List<FileItem>) result;
                        // list receives every entry of musicList once, in the original order.
                        for (int i = 0; i < musicList.size(); i++) {
                            for (int j = 0; j < musicList.size(); j++) {
                                if (musicList.get(i).getName().equals(musicList.get(j).getName())){
                                }
                            }
                            list.add(musicList.get(i));
                        }
                        hlUploadFileItemListViewAdapter = new HLUploadFileItemListViewAdapter(list, mActivity);
                        musicListView.setAdapter(hlUploadFileItemListViewAdapter);
                        rlPath.setEnabled(true);
                        // Type mode opens in checkbox mode, so files can be ticked straight away.
                        hlUploadFileItemListViewAdapter.setCheckboxMode(true);
                        LoadingDialog.stop();
                    }

                    @Override
                    public void exception(Exception e) {
                        // Failure is shown as an empty result. Reusing success builds an empty
                        // adapter, enables the path bar and stops the dialog.
                        success(new ArrayList<FileItem>());
                    }

                    @Override
                    public void error(Object data) {
                        success(new ArrayList<FileItem>());
                    }
                });
            }
        } else {
            musicListView.setAdapter(hlUploadFileItemListViewAdapter);
        }
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        return view;
    }

    /**
     * Maps four file types to their title strings; any other type keeps the text set by the
     * layout.
     */
    private void setTvSelectText(FileType fileType) {
        switch (fileType) {
            case AUDIO_FILE:
                tvSelect.setText(R.string.select_music);
                break;
            case MEDIA_FILE:
                tvSelect.setText(R.string.select_video);
                break;
            case TEXT_FILE:
                tvSelect.setText(R.string.select_document);
                break;
            case ZIP_FILE:
                tvSelect.setText(R.string.select_zip);

            default:
                break;
        }
    }

    /**
     * Stops any loading dialog still showing, then lets the base class build the view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LoadingDialog.stop();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Every branch that works on a list first checks isSearch. The search branches treat a null
     * search adapter as "nothing selected" and return with a toast.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Ends search mode and puts the main adapter back on the ListView. The search adapter
            // itself is kept, not cleared.
            case R.id.tv_search_cancel:
                isSearch = false;
                etSearch.setText("");
                etSearch.setHint(getResources().getString(R.string.search));
                musicListView.setVisibility(View.VISIBLE);
                ivNullSearch.setVisibility(View.GONE);
                musicListView.setAdapter(hlUploadFileItemListViewAdapter);
                break;
            case R.id.iv_back:
                mActivity.finish();
                break;
            // Toggles the soft keyboard, then drops focus from the search field.
            case R.id.et_search:

                showKeyBoard();
                etSearch.clearFocus();
                break;
            // Acts only in checkbox mode. Each press flips between select-all and unselect-all,
            // and the label always names the next action.
            case R.id.ll_all:
                if (isSearch) {
                    if (searchUploadFileItemListViewAdapter != null) {
                        if (searchUploadFileItemListViewAdapter.isCheckboxMode()) {
                            if (searchUploadFileItemListViewAdapter.isSelectAll()) {
                                searchUploadFileItemListViewAdapter.setCheckSelectUnAll();
                                tvAll.setText(R.string.selectAll);
                            } else {
                                tvAll.setText(R.string.unSelectAll);
                                searchUploadFileItemListViewAdapter.setCheckSelectAll();
                            }
                        }
                    } else {
                        ToastUtils.showToast(mActivity, getResources().getString(R.string.please_select_upload_file));
                        return;
                    }
                } else {
                    if (hlUploadFileItemListViewAdapter.isCheckboxMode()) {
                        if (hlUploadFileItemListViewAdapter.isSelectAll()) {
                            hlUploadFileItemListViewAdapter.setCheckSelectUnAll();
                            tvAll.setText(R.string.selectAll);
                        } else {
                            tvAll.setText(R.string.unSelectAll);
                            hlUploadFileItemListViewAdapter.setCheckSelectAll();
                        }
                    }
                }
                break;
            // Clears every check. With nothing checked it only shows a toast, so the adapter is
            // not touched.
            case R.id.ll_cancel:
                if (isSearch) {
                    if (searchUploadFileItemListViewAdapter != null) {
                        if (searchUploadFileItemListViewAdapter.getCheckedList().size() == 0) {
                            ToastUtils.showToast(mActivity, getResources().getString(R.string.your_no_select));
                            return;
                        }
                        searchUploadFileItemListViewAdapter.setCheckSelectUnAll();
                    } else {
                        ToastUtils.showToast(mActivity, getResources().getString(R.string.please_select_upload_file));
                        return;
                    }
                } else {
                    if (hlUploadFileItemListViewAdapter.getCheckedList().size() == 0) {
                        ToastUtils.showToast(mActivity, getResources().getString(R.string.your_no_select));
                        return;
                    }
                    hlUploadFileItemListViewAdapter.setCheckSelectUnAll();
                }
                break;
            // Opens the destination picker only when at least one file is checked in the active
            // adapter.
            case R.id.rl_path:
                if (isSearch) {
                    if (searchUploadFileItemListViewAdapter != null) {
                        if (searchUploadFileItemListViewAdapter.getCheckedList().isEmpty()) {
                            ToastUtils.showToast(mActivity, getResources().getString(R.string.please_select_upload_file));
                            return;
                        }
                        showDestPathPopWindow();
                    } else {
                        ToastUtils.showToast(mActivity, getResources().getString(R.string.please_select_upload_file));
                        return;
                    }
                } else {

                    if (hlUploadFileItemListViewAdapter.getCheckedList().isEmpty()) {
                        ToastUtils.showToast(mActivity, getResources().getString(R.string.please_select_upload_file));
                        return;
                    }
                    showDestPathPopWindow();
                }
                break;

            // Cancel and clear-text buttons of the new-folder dialog; these views exist only after
            // showNewForderPopWindow has run.
            case R.id.tv_cancel2:
                newForderPopWindow.dismiss();
                break;
            case R.id.iv_delete:
                etNewForder.setText("");
                break;
            // The name is read before validation, and the untrimmed text is what gets created.
            case R.id.tv_confirm:
                String name = etNewForder.getText().toString();
                if (TextUtils.isEmpty(etNewForder.getText())) {
                    ToastUtils.showToast(mActivity, getResources().getString(R.string.folder_name_is_not_null));
                    return;
                }else{
                	// Second check rejects names made only of whitespace, e.g. "   " passes the
                	// empty test above but trims to "".
                	if (TextUtils.isEmpty(etNewForder.getText().toString().trim())) {
                        ToastUtils.showToast(mActivity, getResources().getString(R.string.folder_name_is_not_null));
                        return;
					}
                }

                //检测是否有相同的文件夹名称
                List<FileItem> list = popwindowFileItemAdapter.getList();
                // Compares the typed name with the entries in the picker's current folder; a true
                // result aborts creation.
                boolean b = SingletonSetting.getInstance()
                                            .checkNewfolderName(mActivity, etNewForder, list);
                if(b){
                    return;
                }

                // Only remote mode shows a dialog here. It is stopped by message 0 on success, or
                // through the handler on exception.
                if(GlobalContent.getInstance().isRemote()){
                    LoadingDialog.start(mActivity, R.string.create_new_folder).show();
                }
                // The new folder is made inside the folder the picker currently lists, not in the
                // fragment's default destination.
                FileItem item = popwindowFileItemAdapter.getFileItem();
                item.mkDirs(name, new ActionCallBack() {
                    @Override
                    public void onProcessing(Object currentPosition) {
                        Log.i("homeFragment", "onProcessing newfolder->");
                    }

                    @Override
                    public void onFinished(Object success) {
                        Log.i("homeFragment", "onFinished newfolder->");
                        if(GlobalContent.getInstance().isRemote()){
                            // In remote mode the refresh is deferred 3 * 1000 = 3000 ms through
                            // message 0, which also closes the dialog.
                            handler.sendEmptyMessageDelayed(0, 3 * 1000);
                        }else{
                            // In local mode both lists reload at once and the keyboard is toggled.
                            hlUploadFileItemListViewAdapter.refresh();
                            popwindowFileItemAdapter.refresh();
                            showKeyBoard();
                        }
                        ToastUtils.showToastOnUiThread(mActivity,
                                                       getResources().getString(R.string.create_folder_suc));
                    }

                    @Override
                    public void onException(Exception e) {
                        // Posting to the handler moves the dialog stop onto the handler's looper
                        // thread.
                        handler.post(new Runnable() {
                            public void run() {
                                LoadingDialog.stop();
                            }
                        });
                        ToastUtils.showToastOnUiThread(mActivity, e.toString());
                    }
                });
                // The dialog closes as soon as creation has been requested, without waiting for
                // the callback.
                newForderPopWindow.dismiss();
                break;
            // Toggles checkbox mode on the active adapter; the label shows the action the next
            // press will take.
            case R.id.tv_edit:
                if (isSearch) {
                    if (searchUploadFileItemListViewAdapter != null) {
                        if (searchUploadFileItemListViewAdapter.isCheckboxMode) {
                            searchUploadFileItemListViewAdapter.setCheckboxMode(false);
                            tvEdit.setText(R.string.select);
                        } else {
                            searchUploadFileItemListViewAdapter.setCheckboxMode(true);
                            tvEdit.setText(R.string.cancel);
                        }
                    } else {
                        ToastUtils.showToast(mActivity, getResources().getString(R.string.please_select_upload_file));
                        return;
                    }
                } else {
                    if (hlUploadFileItemListViewAdapter.isCheckboxMode) {
                        hlUploadFileItemListViewAdapter.setCheckboxMode(false);
                        tvEdit.setText(R.string.select);
                    } else {
                        hlUploadFileItemListViewAdapter.setCheckboxMode(true);
                        tvEdit.setText(R.string.cancel);
                    }
                }
                break;
            // Uploads the checked files straight to the activity's destination folder, skipping
            // the picker.
            case R.id.tv_upload:
                if (isSearch) {
                    if (searchUploadFileItemListViewAdapter != null) {
                        checkedList = searchUploadFileItemListViewAdapter.getCheckedList();
                    } else {
                        ToastUtils.showToast(mActivity, getResources().getString(R.string.please_select_upload_file));
                        return;
                    }
                } else {
                    checkedList = hlUploadFileItemListViewAdapter.getCheckedList();
                }
                if (checkedList.isEmpty()) {
                    ToastUtils.showToast(mActivity, getResources().getString(R.string.please_select_upload_file));
                    return;
                }
                // In remote mode a single checked directory aborts the whole upload. It also
                // leaves checkbox mode, which drops the selection UI.
                if (GlobalContent.getInstance().isRemote()) {
                    for (int i = 0; i < checkedList.size(); i++) {
                        FileItem f = checkedList.get(i);
                        if (f.getFileType() == FileType.DIR) {
                            ToastUtils.showToast(mActivity, getResources()
                                    .getString(R.string.pause_no_support_folder_upload_and_download));
                            if (isSearch) {
                                if (searchUploadFileItemListViewAdapter != null) {
                                    searchUploadFileItemListViewAdapter.setCheckboxMode(false);
                                } else {
                                    ToastUtils.showToast(mActivity, getResources().getString(R.string.search_is_null));
                                    return;
                                }
                            } else {
                                hlUploadFileItemListViewAdapter.setCheckboxMode(false);
                            }
                            return;
                        }
                    }
                }
                // Hands the list to the transfer service and closes the host activity without
                // waiting for the transfer.
                transferService.uploadFiles(checkedList, fileItem);
                mActivity.finish();
                break;
            default:
                break;
        }
    }

    /**
     * Builds a new full-screen picker on each call. It reassigns lvPath, mFlowLayout and
     * popwindowFileItemAdapter, so the breadcrumb and new-folder handlers always work on the
     * latest picker.
     */
    @SuppressLint("InflateParams")
    private void showDestPathPopWindow() {
        View view = View.inflate(mActivity, R.layout.activity_select, null);
        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        mFlowLayout = (FlowLayout) view.findViewById(R.id.flowLayout);
        mFlowLayout.setOnTabClickListener(this);
        ImageView ivBack = (ImageView) view.findViewById(R.id.iv_back);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        TextView textView = (TextView) view.findViewById(R.id.tv_edit);
        textView.setVisibility(View.GONE);

        lvPath = (ListView) view.findViewById(R.id.lv_path);
        lvPath.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
        tvNew = (TextView) view.findViewById(R.id.tv_new);
        tvUploadPath = (TextView) view.findViewById(R.id.tv_upload_path);
        // Hides the main screen's tvEdit field, not the popup's own tv_edit hidden just above.
        tvEdit.setVisibility(View.INVISIBLE);
        tvNew.setVisibility(View.VISIBLE);
        tvUploadPath.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isSearch) {
                    if (searchUploadFileItemListViewAdapter != null) {
                        // The picker's upload goes to whatever folder the destination list
                        // currently shows. In remote mode a checked directory stops it, as on the
                        // tv_upload path.
                        if (hasRemoteDir(searchUploadFileItemListViewAdapter.getCheckedList())) {
                            return;
                        }
                        transferService.uploadFiles(searchUploadFileItemListViewAdapter.getCheckedList(), popwindowFileItemAdapter.getFileItem());
                    } else {
                        ToastUtils.showToast(mActivity, getResources().getString(R.string.please_select_upload_file));
                        return;
                    }
                } else {
                    if (hasRemoteDir(hlUploadFileItemListViewAdapter.getCheckedList())) {
                        return;
                    }
                    transferService.uploadFiles(hlUploadFileItemListViewAdapter.getCheckedList(), popwindowFileItemAdapter.getFileItem());
                }
                mActivity.finish();
            }
        });
        tvNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the name dialog over the picker, then toggles the keyboard for typing.
                showNewForderPopWindow();
                showKeyBoard();
            }
        });
        // Climbs getParent to the topmost ancestor, e.g. from a/b/c up to the root, so browsing
        // starts at the root and not at the default destination.
        FileItem rootFileItem = fileItem;
        while (rootFileItem.getParent() != null) {
            rootFileItem = rootFileItem.getParent();
        }
        mFlowLayout.addTab(rootFileItem);
        String relativePath = rootFileItem.getRelativePath();
        // The regex "\\\\" matches one backslash, so a path like Music\Pop is shown as Music/Pop.
        relativePath = relativePath.replaceAll("\\\\", "/");
        tvUploadPath.setText(getResources().getString(R.string.upload_to) + relativePath);
        popwindowFileItemAdapter = new HLUpLoadFileListViewAdapter(rootFileItem, mActivity, mFlowLayout);
        // Runs when an entry is clicked; it reads the adapter's current folder to update the label
        // and targetFileItem.
        popwindowFileItemAdapter.setListFileItemOnClickCallBack(new HlinkCallBack() {
            @Override
            public void success(Object result) {
                {
                    String  path = popwindowFileItemAdapter.getFileItem().getRelativePath();
                    targetFileItem = popwindowFileItemAdapter.getFileItem();
                    path = path.replaceAll("\\\\", "/");
                    tvUploadPath.setText(getResources().getString(R.string.upload_a) + path);
                }

            }

            @Override
            public void exception(Exception e) {

            }

            @Override
            public void error(Object data) {

            }
        });
        lvPath.setAdapter(popwindowFileItemAdapter);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        // Giving the popup a background lets the outside-touch and back-key dismissal work on
        // older Android releases.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        // Dims the activity window to half opacity while the picker is open; onDismiss restores
        // full opacity.
        backgroundAlpha(0.5f);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                backgroundAlpha(1f);
            }
        });
        popupWindow.setAnimationStyle(R.style.popwindow_anim_style);
        // rlPath only supplies the window token; Gravity.BOTTOM with zero offsets places the popup
        // at the bottom of the screen.
        popupWindow.showAtLocation(rlPath, Gravity.BOTTOM, 0, 0);
    }

    /**
     * Returns false in local mode. In remote mode it returns true at the first directory found,
     * after showing a toast. An empty list returns false.
     */
    private boolean hasRemoteDir(List<FileItem> list) {
        if (GlobalContent.getInstance().isRemote()) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getFileType() == FileType.DIR) {
                    ToastUtils.showToast(mActivity, getResources()
                            .getString(R.string.pause_no_support_folder_upload_and_download));
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Collects only the directories among the direct children of rootFileItem; hidden entries are
     * not filtered.
     */
    private List<FileItem> getDirFileList(FileItem rootFileItem) {
        List<FileItem> lists = new ArrayList<FileItem>();
        List<FileItem> listFiles = rootFileItem.listFiles(false);
        for (int i = 0; i < listFiles.size(); i++) {
            FileItem item = listFiles.get(i);
            if (item.isDir()) {
                lists.add(item);
            }
        }
        return lists;
    }

    /**
     * Builds a new dialog on each call and rebinds etNewForder and its buttons, which onClick's
     * tv_confirm branch reads.
     */
    @SuppressLint("InflateParams")
    @SuppressWarnings("deprecation")
    protected void showNewForderPopWindow() {
        View view = View.inflate(mActivity, R.layout.newforder_popwindow, null);
        newForderPopWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        etNewForder = (EditText) view.findViewById(R.id.et_newforder);
        tvCancel2 = (TextView) view.findViewById(R.id.tv_cancel2);
        tvConfirm = (TextView) view.findViewById(R.id.tv_confirm);
        ivDelete = (ImageView) view.findViewById(R.id.iv_delete);
        tvNewReTitle = (TextView) view.findViewById(R.id.tv_newfolder_rename_title);
        // Input filters block spaces and special characters as the name is typed.
        EditTextInputUtils
                .setEditTextInhibitInputSpace(etNewForder);
        EditTextInputUtils.setEditTextInhibitInputSpeChat(mActivity, etNewForder);
        tvCancel2.setOnClickListener(this);
        tvConfirm.setOnClickListener(this);
        ivDelete.setOnClickListener(this);
        newForderPopWindow.setFocusable(true);
        newForderPopWindow.setOutsideTouchable(true);
        newForderPopWindow.setBackgroundDrawable(new BitmapDrawable());
        // Resize mode keeps the dialog above the soft keyboard.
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
        newForderPopWindow.showAtLocation(tvSelect, Gravity.BOTTOM, 0, 0);

    }

    /**
     * toggleSoftInput shows the keyboard if it is hidden and hides it if it is shown. Posting with
     * zero delay runs it after the current message has been handled.
     */
    private void showKeyBoard() {
        handler.postDelayed(new Runnable() {
            public void run() {
                InputMethodManager imm = (InputMethodManager)
                        mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);

            }
        }, 0);
    }


    /**
     * Points the picker list at fileItem, creating the adapter only the first time; later calls
     * reuse it through setData.
     */
    public void jumpToFileVp1(FileItem fileItem) {
        if (popwindowFileItemAdapter == null) {
            popwindowFileItemAdapter = new HLUpLoadFileListViewAdapter(fileItem,
                    mActivity, mFlowLayout);
            lvPath.setAdapter(popwindowFileItemAdapter);
        } else {
            popwindowFileItemAdapter.setData(fileItem);
        }
    }

    /**
     * Breadcrumb back: steps the list and the FlowLayout to the parent. At the root it turns off
     * checkboxes and hides the breadcrumb.
     */
    @Override
    public void onBackParent(FileItem tab) {
        if (tab.getParent() != null) {
            jumpToFileVp1(tab.getParent());
            mFlowLayout.back2Parent(tab.getParent());
        } else {
            popwindowFileItemAdapter.setCheckboxMode(false);
            mFlowLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the whole activity window's alpha, from 0.0 (clear) to 1.0 (opaque).
     */
    public void backgroundAlpha(float bgAlpha) {
        WindowManager.LayoutParams lp = mActivity.getWindow().getAttributes();
        lp.alpha = bgAlpha; // 0.0-1.0
        mActivity.getWindow().setAttributes(lp);
    }

    /**
     * A breadcrumb tab click jumps the picker list straight to that folder.
     */
    @Override
    public void onTabClick(FileItem tab) {
        jumpToFileVp1(tab);
    }

    /**
     * Returns false when back only stepped the active adapter up one folder. At the top level it
     * sets that adapter to null and returns true. Every other key or action also returns true.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (isSearch) {
                if (searchUploadFileItemListViewAdapter != null) {
                    if (searchUploadFileItemListViewAdapter.hasParent()) {
                        searchUploadFileItemListViewAdapter.backToParent();
                        return false;
                    } else {
                        searchUploadFileItemListViewAdapter = null;
                        return true;
                    }
                }
            } else {
                if (hlUploadFileItemListViewAdapter != null) {
                    if (hlUploadFileItemListViewAdapter.hasParent()) {
                        hlUploadFileItemListViewAdapter.backToParent();
                        return false;
                    } else {
                        hlUploadFileItemListViewAdapter = null;
                        return true;
                    }
                }
            }
        }
        return true;
    }

}
