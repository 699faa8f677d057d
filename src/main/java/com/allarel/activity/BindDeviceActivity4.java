/*
 * Fourth step: binds the system id received from step three to the user's account as soon as the
 * screen is created. It routes to step five on success and to step six on the listed failure
 * states. bindDevice runs the request on a ThreadManager worker using the stored user's token and
 * id. View changes go through bHandler so they run on the main thread, while toasts use the
 * on-UI-thread helper. Every error and exception path finishes this screen.
 */
package com.allarel.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.allarel.R;
import com.allarel.global.GlobalContent;
import com.allarel.utils.ToastUtils;
import com.calberio.network.api.ApiCallBack;
import com.calberio.network.api.ApiError;
import com.calberio.network.api.ApiException;
import com.calberio.network.api.ApiResponse;
import com.calberio.user.api.UserApi;
import com.calberio.user.api.UserApiImpl;
import com.calberio.user.api.UserInfo;
import com.calberio.utils.ThreadManager;

import org.json.JSONException;
import org.json.JSONObject;

public class BindDeviceActivity4 extends BaseActivity implements View.OnClickListener{

    private TextView tvCancelBind;
    private ImageView ivSuccess;
    private ProgressBar progress;
    private TextView tvMiaoShu2;
    private GlobalContent globalContent;
    private UserApi userApi;
    private String sysId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_bind_device4);
        userApi = UserApiImpl.getInstance();
        globalContent = GlobalContent.getInstance();
        // sysId is null if the extra is missing; it is passed to bindDevice unchanged.
        sysId = getIntent().getStringExtra("sysId");
        System.out.println("bindDevice 5 ->");
        initView();
        // Binding starts only after initView, because bHandler later updates the progress bar, the
        // success icon and the two texts that initView looks up.
        bindDevice();

    }

    private void bindDevice() {
        ThreadManager.exec(new Runnable() {
            @Override
            public void run() {
                // The token and user id are taken from the user API's stored user info at the
                // moment the worker runs.
                UserInfo userInfo = userApi.getUserInfo();
                userApi.bindDevice(userInfo.getToken(), userInfo.getUserId(), sysId, new ApiCallBack() {
                    @Override
                    public void success(ApiResponse apiResponse) {
                        // Only state 2006 counts as bound: the success view is queued on bHandler
                        // and step five starts at once. A success with any other state leaves this
                        // screen open with the progress bar still showing.
                        if (apiResponse.getState() == 2006) {
                            bHandler.sendEmptyMessage(0);
                            BindDeviceActivity4.this.startActivity(new Intent(BindDeviceActivity4.this,BindDeviceActivity5.class));
                            BindDeviceActivity4.this.finish();
                        }
                    }

                    @Override
                    public void exception(ApiException e) {
                            // Any exception ends the flow here with the bind_exception toast and
                            // finishes the screen without opening another step.
                            System.out.println("ApiException ->>"+e);
                        ToastUtils.showToastOnUiThread(BindDeviceActivity4.this,
                                BindDeviceActivity4.this.getResources().getString(R.string.bind_exception)); //绑定异常
                        BindDeviceActivity4.this.finish();
                    }

                    @Override
                    public void error(ApiError apiError) {
                        System.out.println("ApiError ->>"+apiError);
                        // States 5009 and 4012 both open step six without an account extra, so
                        // that screen shows its plain failure text.
                        if (apiError.getState() == 5009 || apiError.getState()== 4012) {
                            ToastUtils.showToastOnUiThread(BindDeviceActivity4.this,
                                    BindDeviceActivity4.this.getResources().getString(R.string.device_bind_lose1));
                            BindDeviceActivity4.this.startActivity(new Intent(BindDeviceActivity4.this,BindDeviceActivity6.class));
                            BindDeviceActivity4.this.finish();
                        }
                        // For state 5012 the error description is parsed as JSON and its "account"
                        // field is passed to step six; for example, a desc of {"account":"a1"}
                        // opens step six with account "a1". An empty desc only shows a toast, and
                        // a missing field or invalid JSON is just printed. In every case, finally
                        // finishes this screen.
                        if(apiError.getState() == 5012){
                            String result = apiError.getDesc();
                            try {
                                if(!TextUtils.isEmpty(result)) {
                                    JSONObject jsonObject = new JSONObject(result);
                                    String account = jsonObject.getString("account");
                                    Intent intent = new Intent(BindDeviceActivity4.this,BindDeviceActivity6.class);
                                    intent.putExtra("account",account);
                                    BindDeviceActivity4.this.startActivity(intent);
                                }else{
                                    ToastUtils.showToastOnUiThread(BindDeviceActivity4.this,
                                            BindDeviceActivity4.this.getResources().getString(R.string.device_bind_lose5));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }finally {
                                BindDeviceActivity4.this.finish();
                            }
                        }
                        // Excludes the three states handled above, so each error state takes
                        // exactly one branch and finish is called once.
                        if (apiError.getState() != 5009 && apiError.getState() != 4012 && apiError.getState() != 5012) {
                            ToastUtils.showToastOnUiThread(BindDeviceActivity4.this,
                                    BindDeviceActivity4.this.getResources().getString(R.string.bind_exception));
                            BindDeviceActivity4.this.finish();
                        }
                    }
                });
            }
        });
    }
    /**
     * Created with the no-argument constructor while the activity is being constructed on the main
     * thread, so its messages run there. This is why the success callback sends message 0 instead
     * of changing views itself.
     */
    private Handler bHandler = new Handler(){
        public void handleMessage(Message msg) {
            if(msg.what == 0){
                ToastUtils.showToast(BindDeviceActivity4.this,
                        BindDeviceActivity4.this.getResources().getString(R.string.device_bind_success) );
                progress.setVisibility(View.GONE);
                ivSuccess.setVisibility(View.VISIBLE);
                tvMiaoShu2.setText(R.string.device_bind_success);
                tvCancelBind.setText(R.string.device_bind_success);
            }
        }
    };

    private void initView() {
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        ImageView ivBack = (ImageView) findViewById(R.id.iv_back);
        tvCancelBind = (TextView) findViewById(R.id.tv_cancel_bind);
        progress = (ProgressBar) findViewById(R.id.progress);
        ivSuccess = (ImageView) findViewById(R.id.iv_success);
        tvMiaoShu2 = (TextView) findViewById(R.id.tv_miaoshu2);
        tvTitle.setText(R.string.add_device);
        ivBack.setOnClickListener(this);
        tvCancelBind.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // Back only finishes this screen; a bind already handed to the worker keeps running,
            // and its callback may still start another step.
            case R.id.iv_back:
                finish();
                break;
        }

    }
}
