/*
 * Fifth step, shown after a successful bind: both the back icon and the close text leave the flow
 * by starting HomeActivity and finishing this screen. getBindDevice fetches the user's bound
 * devices with the stored token and user id and stores the JSON "result" array in the
 * GlobalContent singleton. It then sends message 0 to handler, which stops the loading dialog and
 * finishes the screen.
 */
package com.allarel.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.allarel.R;
import com.allarel.global.GlobalContent;
import com.allarel.utils.ToastUtils;
import com.calberio.nassdk.view.LoadingDialog;
import com.calberio.network.api.ApiCallBack;
import com.calberio.network.api.ApiError;
import com.calberio.network.api.ApiException;
import com.calberio.network.api.ApiResponse;
import com.calberio.user.api.UserApi;
import com.calberio.user.api.UserApiImpl;
import com.calberio.user.api.UserInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 第5步 绑定成功
 *
 */

public class BindDeviceActivity5 extends BaseActivity implements View.OnClickListener{

    private UserApi userApi;
    private GlobalContent globalContent;
    /**
     * Message 0 is the only one handled. It is sent after the devices are saved, on any exception
     * and on any error, so each of those replies ends with the dialog stopped and the screen
     * finished.
     */
    Handler handler = new Handler(){
        public void handleMessage(Message msg) {
            if(msg.what == 0){
                LoadingDialog.stop();
                finish();
            }

        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_bind_device5);
        userApi = UserApiImpl.getInstance();
        globalContent = GlobalContent.getInstance();
        initView();
    }
    private void initView() {
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        ImageView ivBack = (ImageView) findViewById(R.id.iv_back);
        TextView tvClose = (TextView) findViewById(R.id.tv_close);
        tvTitle.setText(R.string.add_device);
        ivBack.setOnClickListener(this);
        tvClose.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_back:
            // Both views share one branch, so the user always lands on HomeActivity rather than
            // returning to earlier steps.
            case R.id.tv_close:
                startActivity(new Intent(this,HomeActivity.class));
                finish();
                break;
        }
    }

    private void getBindDevice() {
        UserInfo userInfo = userApi.getUserInfo();
        userApi.getBindDevice(userInfo.getToken(), userInfo.getUserId(), new ApiCallBack() {
            @Override
            public void success(ApiResponse apiResponse) {
                if (apiResponse != null) {
                    String msg = apiResponse.getMessage();
                    System.out.println("getBindDevice msg success -> " + msg);
                    try {
                        // The message text must be a JSON object holding a "result" array. If
                        // parsing fails the exception is only printed and no message is sent, so
                        // for that reply the handler never runs.
                        JSONObject jsonObject = new JSONObject(msg);
                        JSONArray jsonArray = jsonObject.getJSONArray("result");
                        GlobalContent.getInstance().saveDeivces(jsonArray);
                        handler.sendEmptyMessage(0);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void exception(ApiException e) {
                handler.sendEmptyMessage(0);
            }

            @Override
            public void error(ApiError apiError) {
                // State 5003 adds a toast first; every error state then sends the same closing
                // message.
                if(apiError.getState() == 5003){
                    ToastUtils.showToastOnUiThread(BindDeviceActivity5.this,
                            BindDeviceActivity5.this.getResources().getString(R.string.user_no_bind_device));
                }
                handler.sendEmptyMessage(0);
            }
        });
    }
}
