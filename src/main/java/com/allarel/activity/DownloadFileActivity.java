/*
 * Shows the contents of a download folder in a pull-to-refresh list, and lets the back key walk up
 * the folder tree. initView builds an HLTransferFinishedAdapter from the folder item held by
 * GlobalContent. onKeyDown asks that adapter for its current FileItem and passes it to
 * onBackParent. onBackParent either reloads the list from the item's parent through jumpToFileVp
 * or closes the screen.
 */
package com.allarel.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.allarel.R;
import com.allarel.adapter.HLTransferFinishedAdapter;
import com.allarel.global.GlobalContent;
import com.calberio.nassdk.file.FileItem;

public class DownloadFileActivity extends BaseActivity {

    private PullToRefreshListView lvDownloadFile;

    private HLTransferFinishedAdapter downloadFileAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Has to run before setContentView, because Android rejects window features that are
        // requested after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_download_file);
        initView();
    }

    private void initView() {
        TextView tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText(getResources().getString(R.string.downloaded_list));
        ImageView ivBack = findViewById(R.id.iv_back);
        lvDownloadFile = findViewById(R.id.lv_download_file);

        FileItem downloadFolderFileItem = GlobalContent.getInstance().getDownloadFolderFileItem();
        // The adapter gets the list view as well as the folder item. jumpToFileVp reuses this
        // adapter later rather than making a new one.
        downloadFileAdapter = new HLTransferFinishedAdapter(downloadFolderFileItem, this,lvDownloadFile);
        lvDownloadFile.setAdapter(downloadFileAdapter);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the key-down of back is consumed. In that case the method returns true, so the
        // default back handling never runs, and the screen closes only through onBackParent once
        // the top folder is reached.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            FileItem tab = downloadFileAdapter.getFileItem();
            onBackParent(tab);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * 返回上级目录下的文件
     */
    public void onBackParent(FileItem tab) {
        // A null parent marks the top folder. In that case back leaves the screen instead of
        // reloading the list.
        if (tab.getParent() != null) {
            jumpToFileVp(tab.getParent());
        } else {
            finish();
        }
    }

    /**
     * 重新显示下载目录下的文件
     */
    public void jumpToFileVp(FileItem fileItem) {

        // The adapter is normally built in initView, so this branch only runs if initView has not.
        // Either way, the view is reloaded from the given folder item.
        if (downloadFileAdapter == null) {
            downloadFileAdapter = new HLTransferFinishedAdapter(fileItem, this,lvDownloadFile);
            lvDownloadFile.setAdapter(downloadFileAdapter);
        } else {
            // Swapping the data on the existing adapter keeps the list view bound to the same
            // adapter instance.
            downloadFileAdapter.setData(fileItem);
        }
    }

}
