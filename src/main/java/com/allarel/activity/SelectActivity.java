/*
 * Lets the user pick a folder, starting from a FileItem passed in through ParamsCached, and
 * returns the pick to the caller. An HLListViewAdapter lists the folders, and its row callback
 * records the adapter's current item as targetFileItem and shows its path. The select button sends
 * that item back under a fresh ParamsCached key and closes the screen.
 */
package com.allarel.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.allarel.R;
import com.allarel.adapter.HLListViewAdapter;
import com.allarel.utils.ToastUtils;
import com.allarel.view.FlowLayout;
import com.calberio.HlinkCallBack;
import com.calberio.nassdk.file.FileItem;
import com.calberio.nassdk.utils.ParamsCached;

public class SelectActivity extends BaseActivity implements View.OnClickListener {
    private FlowLayout mFlowLayout;
    private ListView lvPath;
    private FileItem fileItem;
    private TextView tvEdit;
    private TextView tvSelect;
    private TextView tvNew;
    private HLListViewAdapter adapter;
    private TextView tvUploadPath;
    /**
     * Stays null until the row callback first fires, and tv_select passes it on as it stands at
     * that moment.
     */
    public FileItem targetFileItem;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_select);
        String paramsKey = getIntent().getStringExtra("paramsKey");
        Object params = ParamsCached.getParams(paramsKey);
        // A missing cache entry leaves fileItem null, and the adapter is then built with null as
        // its start.
        if (params != null) {
            fileItem = (FileItem) params;
        }
        initView();
    }

    private void initView() {
        mFlowLayout = (FlowLayout) findViewById(R.id.flowLayout);

        lvPath = (ListView) findViewById(R.id.lv_path);
        tvEdit = (TextView) findViewById(R.id.tv_edit);
        tvSelect = (TextView) findViewById(R.id.tv_select);
        tvNew = (TextView) findViewById(R.id.tv_new);
        tvUploadPath = (TextView) findViewById(R.id.tv_upload_path);
        tvEdit.setVisibility(View.GONE);
        tvNew.setVisibility(View.VISIBLE);
        tvUploadPath.setOnClickListener(this);
        tvSelect.setOnClickListener(this);
        tvNew.setOnClickListener(this);
        // Edit is hidden and New shown before the adapter is made, so this screen offers only
        // picking and the new-folder button.
        adapter = new HLListViewAdapter(fileItem, this, lvPath);
        // 目录选择
        adapter.setListFileItemOnClickCallBack(new HlinkCallBack() {
            @Override
            public void success(Object o) {
                // The callback's argument is ignored; the path and the target are read from the
                // adapter's current item after the tap.
                String path = adapter.getFileItem().getPath();
                targetFileItem = adapter.getFileItem();
                tvUploadPath.setText(path);
            }

            @Override
            public void exception(Exception e) {

            }

            @Override
            public void error(Object o) {

            }
        });
        lvPath.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_new:
                // 新建目录
                ToastUtils.showToast(SelectActivity.this,getResources().getString(R.string.new_folder));
                break;
            case R.id.tv_select:
                // Hands targetFileItem back to the caller under a ParamsCached key, as it came in.
                setResult(RESULT_OK, new Intent().putExtra("paramsKey", ParamsCached.putPrams(targetFileItem)));
                finish();
                break;

        }
    }

}
