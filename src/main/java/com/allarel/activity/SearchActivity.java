/*
 * Searches the current NAS device for file names under a start folder handed in through
 * ParamsCached, and lists the hits. A search starts from the keyboard search action or from a
 * pull-to-refresh, and both post message 0 to the main-thread handler. That handler sends the
 * query, and once the device accepts it a Timer polls the search state every second. Each poll
 * rebuilds the hit list from the JSON reply, and when the device reports the search finished the
 * hits go to a list adapter on the UI thread. The timer field is shared by the poll callbacks and
 * onDestroy, which cancel and clear it to stop polling.
 */
package com.allarel.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.allarel.R;
import com.allarel.adapter.HLListViewFileListSearchFileAdapter;
import com.allarel.global.GlobalContent;
import com.allarel.utils.ToastUtils;
import com.calberio.device.api.DeviceRequestCallback;
import com.calberio.device.api.DeviceResponse;
import com.calberio.nassdk.NasDevice;
import com.calberio.nassdk.SingletonSetting;
import com.calberio.nassdk.file.FileItem;
import com.calberio.nassdk.file.RemoteFileItem;
import com.calberio.nassdk.file.SMBFileItem;
import com.calberio.nassdk.utils.EditTextInputUtils;
import com.calberio.nassdk.utils.ParamsCached;
import com.calberio.nassdk.view.LoadingDialog;
import com.calberio.network.api.ApiError;
import com.calberio.network.api.ApiException;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends BaseActivity {

    private EditText  etSearch;
    private TextView  tvCancel;
    private PullToRefreshListView lvSearch;
    private ImageView ivClean;
    private HLListViewFileListSearchFileAdapter hlListViewAdapter;
    /**
     * Folder the search starts from, fetched from ParamsCached in onCreate; its relative path
     * becomes the search root sent to the device.
     */
    private FileItem fileItem;
    /**
     * Read again from GlobalContent on each search and used by the poll callbacks to build hit
     * items from host and device.
     */
    private NasDevice nas;
    /**
     * Drives the state polling and is null when no poll is scheduled; it is created lazily on an
     * accepted search and cancelled and nulled on a terminal state, on a poll failure and in
     * onDestroy.
     */
    private Timer timer;
    /**
     * Hits of the last finished search, replaced as a whole on the UI thread; jumpToFileVp also
     * uses them when it has to build an adapter.
     */
    List<FileItem> searchFileItems = new ArrayList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        // The string extra is only a key; the FileItem itself is fetched from ParamsCached and
        // cast, so the caller must have stored a FileItem under that key.
        String fileItem_search = getIntent().getStringExtra("fileItem_search");
        fileItem = (FileItem) ParamsCached.getParams(fileItem_search);
        initView();
    }

    private void initView() {
        etSearch = (EditText) findViewById(R.id.et_search);
        tvCancel = (TextView) findViewById(R.id.tv_cancel);
        lvSearch = (PullToRefreshListView) findViewById(R.id.lv_search);
        ivClean = (ImageView) findViewById(R.id.iv_clean);
        lvSearch.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-to-refresh reruns the search with the current text, and one second later
                // message 1 ends the refresh animation whether or not the search is done.
                handler.sendEmptyMessage(0);
                handler.sendEmptyMessageDelayed(1,1000);
            }
        });
        // 输入框内禁止输入空格
        EditTextInputUtils.setEditTextInhibitInputSpace(etSearch);
        ivClean.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text also fires onTextChanged with length zero, which hides the
                // icon as well.
                etSearch.setText("");
                ivClean.setVisibility(View.GONE);
            }
        });
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear icon is shown exactly while the box holds text, e.g. typing one letter
                // shows it and deleting that letter hides it.
                if (s.length()!=0){
                    ivClean.setVisibility(View.VISIBLE);
                }else {
                    ivClean.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        //软键盘的点击事件
        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search key is handled here; whitespace-only input gets a hint toast,
                // other text clears focus and posts message 0, and true is returned either way so
                // the action counts as consumed.
                if (actionId == EditorInfo.IME_ACTION_SEARCH){
                    if (TextUtils.isEmpty(etSearch.getText().toString().trim())){
                        ToastUtils.showToast(SearchActivity.this,getResources().getString(R.string.search_hint));
                    }else {
                        etSearch.clearFocus();
                        handler.sendEmptyMessage(0);
                    }
                    return true;
                }
                return false;
            }
        });
        // 点击返回，关闭进入页面
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Created while the activity is constructed on the main thread, so its messages run there;
     * message 0 starts a search and message 1 ends the pull-to-refresh animation.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // 搜索
                    LoadingDialog.stop();
                    LoadingDialog.start(SearchActivity.this,R.string.searching).show();
                    /*(1 正在搜索；
                    2搜索完成；
                    0搜索终止)*/
                    nas = GlobalContent.getInstance().getCurrentDevice();

                    // With no current device or blank text the dialog is just closed and nothing
                    // is sent.
                    if (nas != null && !TextUtils.isEmpty(etSearch.getText().toString().trim())) {
                        // When SingletonSetting reports no version support, the user is told to
                        // update the firmware and no request goes out.
                        boolean lowerVersion = (!SingletonSetting.getInstance().isVersionCode());
                        if (lowerVersion==true){
                            LoadingDialog.stop();
                            ToastUtils.showToast(SearchActivity.this, getResources()
                                    .getString(R.string.please_update_new_firmware));
                        }else {
                            // The search root is the relative path with backslashes turned into
                            // slashes, e.g. \share_guest\docs becomes /share_guest/docs; for a
                            // non-admin user the _guest/ part is then rewritten, giving
                            // /share/guest/docs.
                            String startIndex = fileItem.getRelativePath().replaceAll("\\\\","/");
                            if (!SingletonSetting.getInstance().isAdmin()){
                                startIndex = startIndex.replace("_guest/", "/guest/");
                            }

                            // This call sits in the branch where lowerVersion is false, so its
                            // last numeric argument is always 0; the other numbers are passed as
                            // fixed values.
                            nas.searchToNas(startIndex,etSearch.getText().toString(),1,1,0,100,lowerVersion ? 1 : 0, new DeviceRequestCallback() {
                                @Override
                                public void success(DeviceResponse response) {
                                    // Only a result of "101" counts as an accepted search; any
                                    // other result closes the dialog and starts no polling.
                                    if("101".equals(response.getResult())){
                                    }else {
                                        LoadingDialog.stop();
                                        return;
                                    }

                                    System.out.println("search nas fileitem -> "+response.getResult());

                                    // An existing Timer is reused, so the new task is scheduled on
                                    // it beside any task it already runs.
                                    if (timer == null) {
                                        timer = new Timer();
                                    }
                                    // The first poll runs one second after acceptance and then one
                                    // runs every second until a terminal state, a failure or
                                    // onDestroy cancels the timer.
                                    timer.schedule(new TimerTask() {
                                        @Override
                                        public void run() {
                                            // The reply arrives off the main thread, so every UI
                                            // change inside it is posted with runOnUiThread.
                                            nas.searchState(new DeviceRequestCallback() {
                                                @Override
                                                public void success(DeviceResponse response) {
                                                    // The dialog is closed on the first poll reply
                                                    // whatever its state, so later polls of a running
                                                    // search happen without it.
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            LoadingDialog.stop();
                                                        }
                                                    });

                                                    try {
                                                        // The reply must carry count, state and files; a
                                                        // missing key throws JSONException, which is only
                                                        // printed, and the timer goes on polling.
                                                        JSONObject resultObject = new JSONObject(response.getResult());
                                                        int count = resultObject.getInt("count");
                                                        int state = resultObject.getInt("state");
                                                        JSONArray files = resultObject.getJSONArray("files");
                                                        // The hits are rebuilt on every poll, so they hold
                                                        // only the files from the latest reply; the list
                                                        // shown is swapped on the UI thread.
                                                        final List<FileItem> hits = new ArrayList<>();
                                                        for (int i = 0; i < files.length(); i++) {
                                                            JSONObject file = (JSONObject) files.get(i);
                                                            long mtime = file.getLong("mtime");
                                                            String path = file.getString("path");
                                                            long size = file.getLong("size");
                                                            int type = file.getInt("type");
                                                            if(SingletonSetting.getInstance().isRemote()){
                                                                boolean isFold = false;
                                                                // Type 0 marks a folder, whose path gets a trailing
                                                                // slash and, for remote items, the folder flag.
                                                                if (type == 0) {
                                                                    path = path + "/";
                                                                    isFold = true;
                                                                }
                                                                // In remote mode each hit becomes a RemoteFileItem
                                                                // bound to the device, with its mtime and size.
                                                                hits.add(new RemoteFileItem(path,isFold,nas,mtime,size));
                                                            }else {
                                                                if (type == 0) {
                                                                    path = path + "/";
                                                                }
                                                                String pathUrl = path.startsWith("smb://") ? path : "smb://"+nas.getHost()+path;
                                                                hits.add(new SMBFileItem(pathUrl,nas.getHost(),
                                                                        SingletonSetting.getInstance().getUserName(),SingletonSetting.getInstance().getPassWord()));
                                                            }
                                                        }
                                                        // State 0 stops polling and drops this reply's hits,
                                                        // state 1 keeps polling, and state 2 stops polling
                                                        // and shows the hits; any other value leaves the
                                                        // timer running.
                                                        switch (state) {
                                                            case 0:
                                                                if(timer != null){
                                                                    timer.cancel();
                                                                }
                                                                timer = null;
                                                                break;
                                                            case 1:
                                                                break;
                                                            case 2:
                                                                if(timer != null){
                                                                    timer.cancel();
                                                                }
                                                                timer = null;

                                                                runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        // Only this assignment replaces the shown list, and
                                                                        // it runs on the UI thread after polling has
                                                                        // stopped.
                                                                        searchFileItems = hits;
                                                                        // An empty result only shows a toast and leaves the
                                                                        // adapter untouched, so earlier results stay on
                                                                        // screen.
                                                                        if (searchFileItems.size() == 0){
                                                                            ToastUtils.showToastOnUiThread(
                                                                                    SearchActivity.this,
                                                                                    getResources().getString(R.string.search_is_null));
                                                                            LoadingDialog.stop();
                                                                        }else {
                                                                            // A new adapter is built for every finished search
                                                                            // and replaces the one set before, which also
                                                                            // changes what onKeyDown climbs through.
                                                                            hlListViewAdapter = new
                                                                                    HLListViewFileListSearchFileAdapter(searchFileItems,
                                                                                    SearchActivity.this, etSearch,
                                                                                    lvSearch);
                                                                            lvSearch.setAdapter(hlListViewAdapter);
                                                                            hlListViewAdapter.notifyDataSetChanged();
                                                                            LoadingDialog.stop();
                                                                        }
                                                                    }
                                                                });
                                                                break;
                                                        }
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                }

                                                @Override
                                                public void exception(ApiException exception) {
                                                    // A failed poll ends the search: the timer is
                                                    // cancelled and the dialog closed, with no message
                                                    // to the user.
                                                    if(timer != null){
                                                        timer.cancel();
                                                    }
                                                    timer = null;
                                                    LoadingDialog.stop();

                                                }

                                                @Override
                                                public void error(ApiError error) {
                                                    if(timer != null){
                                                        timer.cancel();
                                                    }
                                                    timer = null;
                                                    LoadingDialog.stop();

                                                }
                                            });
                                        }
                                    }, 1000, 1000);
                                }

                                @Override
                                public void exception(ApiException exception) {
                                    // A failed start request only closes the dialog; no timer has
                                    // been made for it yet.
                                    LoadingDialog.stop();
                                }

                                @Override
                                public void error(ApiError error) {
                                    LoadingDialog.stop();
                                }
                            });


                        }
                    } else {
                        LoadingDialog.stop();
                    }
                    break;
                case 1:
                    lvSearch.onRefreshComplete();
                    break;
            }
        }
    };


    /**
     * 物理返回建
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With an adapter present, back climbs out of the folder the adapter shows instead of
        // leaving; without one the activity finishes and false lets the event pass on unconsumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            FileItem tab = null;
            if (hlListViewAdapter != null) {
                tab = hlListViewAdapter.getFileItem();
                // 返回上一级
                onBackParent(tab);
                return true;
            }
            this.finish();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }
    public void onBackParent(final FileItem tab) {
        // No item, or an item without a parent, means the top is reached, so the activity closes.
        if (tab != null && tab.getParent() != null) {
            jumpToFileVp(tab.getParent());
        } else {
            this.finish();
        }
    }

    public void jumpToFileVp(FileItem fileItem) {
        // With no adapter one is built from the last hits and the given item is not used;
        // otherwise the adapter is pointed at that item.
        if (hlListViewAdapter == null) {
            hlListViewAdapter = new HLListViewFileListSearchFileAdapter(searchFileItems, SearchActivity.this, etSearch, lvSearch);
            lvSearch.setAdapter(hlListViewAdapter);
        } else {
            hlListViewAdapter.setData(fileItem);

        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling here keeps poll tasks from running against a destroyed activity.
        if (timer != null) {
            timer.cancel();
        }
        timer = null;
        super.onDestroy();
    }

    private void showKeyBoard() {
        // Posting with zero delay runs the toggle after the current main-thread work;
        // toggleSoftInput shows the keyboard when hidden and hides it when shown.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                //调用系统输入法
                InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }, 0);
    }
}
