/*
 * Shows the signed-in user's avatar and account name, with links to account safety, password
 * change, logout and avatar replacement. onResume reloads user info from local storage each time
 * and shows or hides the change-password row. Replacing the avatar goes through a gallery pick, a
 * MediaStore path lookup and a local preview, then a background upload. The upload's success
 * callback saves the returned URL into the local user info and hands it to the main-thread handler
 * for display. All avatar drawing goes through PlayServiceImpl with the shared circular options.
 */
package com.allarel.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.allarel.R;
import com.allarel.global.GlobalContent;
import com.allarel.utils.ToastUtils;
import com.calberio.nassdk.file.LocalFileItem;
import com.calberio.nassdk.service.play.PlayServiceImpl;
import com.calberio.network.api.ApiCallBack;
import com.calberio.network.api.ApiError;
import com.calberio.network.api.ApiException;
import com.calberio.network.api.ApiResponse;
import com.calberio.user.api.UserApi;
import com.calberio.user.api.UserApiImpl;
import com.calberio.user.api.UserInfo;
import com.calberio.utils.ThreadManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoActivity extends BaseActivity implements View.OnClickListener {

	private TextView tvTitle;
	private ImageView ivBack;
	private RelativeLayout rlUserIcon;
	private RelativeLayout rlChangePwd;
	private ImageView ivUserIcon;
	private TextView tvUserAccount;
	private LinearLayout llCancel;
	private RelativeLayout rlAccountSafe;
	private UserApi userApi;
	/**
	 * Request code that ties the gallery pick in onClick to its result in onActivityResult.
	 */
	private static final int IMAGE = 1;
	/**
	 * Path of the last picked image. The upload runnable reads this field when it runs, not a copy
	 * taken at pick time.
	 */
	private String filePath = null;
	private UserInfo userInfo;
	private View l_change_pwd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_user_info);
		userApi = UserApiImpl.getInstance();

		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-read on every resume, so an avatar URL saved by the upload callback is shown on
		// return.
		userInfo = userApi.getUsersInfo(this);
		PlayServiceImpl.getInstance().playImage(this,userInfo.getAvatar(), ivUserIcon, options);
		System.out.println("update icon UserInfoActivity onResume ->"+userInfo.getAvatar());
		boolean password_had_set = userInfo.isPassword_had_set();
		// The change-password row and the l_change_pwd view are shown only when the user info
		// reports that no password is set.
		if(password_had_set){
			rlChangePwd.setVisibility(View.GONE);
			l_change_pwd.setVisibility(View.GONE);
		}else{
			rlChangePwd.setVisibility(View.VISIBLE);
			l_change_pwd.setVisibility(View.VISIBLE);
		}
		tvUserAccount.setText(userInfo.getUserName());
	}

	private void initView() {
		tvTitle = (TextView) findViewById(R.id.tv_title);
		ivBack = (ImageView) findViewById(R.id.iv_back);
		rlUserIcon = (RelativeLayout) findViewById(R.id.rl_user_icon);
		rlChangePwd = (RelativeLayout) findViewById(R.id.rl_change_pwd);
		ivUserIcon = (ImageView) findViewById(R.id.iv_user_icon1);
		tvUserAccount = (TextView) findViewById(R.id.tv_user_account);
		llCancel = (LinearLayout) findViewById(R.id.ll_cancel);
		rlAccountSafe = (RelativeLayout) findViewById(R.id.rl_account_safe);

		tvTitle.setText(getResources().getString(R.string.userinfo));
		l_change_pwd = findViewById(R.id.l_change_pwd);

		ivBack.setOnClickListener(this);
		rlUserIcon.setOnClickListener(this);
		rlChangePwd.setOnClickListener(this);
		llCancel.setOnClickListener(this);
		rlAccountSafe.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.ll_cancel:
			// Finishes first, then logs out, clears the current device in GlobalContent and opens
			// the login screen.
			finish();
			userApi.logout2(UserInfoActivity.this);
			GlobalContent.getInstance().setCurrentDevice(null);
			startActivity(new Intent(UserInfoActivity.this, LoginActivity.class));
			break;
		case R.id.rl_account_safe:
			startActivity(new Intent(this, AccountSafeActivity.class));
			break;
		case R.id.rl_change_pwd:
			startActivity(new Intent(this, ChangePwdActivity.class));
			break;
		case R.id.rl_user_icon:
			Intent intent = new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(intent, IMAGE);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == IMAGE && resultCode == Activity.RESULT_OK) {
			if (data != null) {
				if (resultCode == Activity.RESULT_OK) {
					Uri selectedImage = data.getData();
					// Looks up the file path through the MediaStore DATA column of the returned
					// content URI. A null cursor, an empty result or a missing column ends here
					// with no preview or upload.
					String[] filePathColumn = { MediaStore.Images.Media.DATA };
					Cursor c = getContentResolver().query(selectedImage,
							filePathColumn, null, null, null);
					if (c == null) {
						return;
					}
					boolean hasRow = c.moveToFirst();
					int columnIndex = c.getColumnIndex(filePathColumn[0]);
					filePath = hasRow && columnIndex >= 0 ? c.getString(columnIndex) : null;
					c.close();
					if (filePath == null) {
						return;
					}
					// The local file is previewed at once, before the upload finishes, so the icon
					// changes even if the upload later fails.
					showImage(filePath);
					// The upload runs on a ThreadManager thread. Its callbacks show toasts through
					// showToastOnUiThread and route the view update through handler instead of
					// touching ivUserIcon directly.
					ThreadManager.exec(new Runnable() {
						
						@Override
						public void run() {
							final UserInfo userInfo = userApi.getUserInfo();
							userApi.uploadIcon(userInfo.getToken(), new File(filePath),new ApiCallBack() {
								
								@Override
								public void success(ApiResponse response) {
									// The success toast comes before parsing, so it appears even
									// when the response holds no usable URL. A JSON failure is
									// only printed, leaving the preview and saving nothing.
									ToastUtils.showToastOnUiThread(UserInfoActivity.this, getResources().getString(R.string.update_succ));
									try {
										JSONObject jsonObject = new JSONObject(response.getMessage());
										// The "result" string of the response JSON is taken as the
										// new avatar URL.
										String userIconUrl = jsonObject.getString("result");
										UserInfo userInfo2 = userApi.getUsersInfo(UserInfoActivity.this);
										System.out.println("update icon success url -> "+userIconUrl);
										userInfo2.setAvatar(userIconUrl);
										// Saving the URL locally is what lets the next onResume
										// load the new avatar.
										userApi.saveUsersInfoToLocal(UserInfoActivity.this, userInfo2);
										Message msg = handler.obtainMessage(0, userIconUrl);
										handler.sendMessage(msg);
									} catch (JSONException e) {
										e.printStackTrace();
									}
									
								}
								
								@Override
								public void exception(ApiException exception) {
									ToastUtils.showToastOnUiThread(UserInfoActivity.this, getResources().getString(R.string.upload_head_exception));
								}
								
								@Override
								public void error(ApiError error) {
									ToastUtils.showToastOnUiThread(UserInfoActivity.this, getResources().getString(R.string.upload_head_error));
								}
							});

						}
					});
					
				}
			}
		}

	}

	/**
	 * Created with the no-argument constructor while the activity is built on the main thread, so
	 * its messages run there. Message what 0 carries the uploaded avatar URL.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				String url = (String) msg.obj;
				
				System.out.println("update icon handler path -> "+url);
				PlayServiceImpl.getInstance().playImage(UserInfoActivity.this, url, ivUserIcon, options);
				break;
			}
		};
	};
	
	private void showImage(String imaePath) {
		PlayServiceImpl.getInstance().playImage(this, new LocalFileItem(imaePath), ivUserIcon, options);
	}

	/**
	 * Shared by every avatar load: caches in memory and on disk, clears the view before loading,
	 * crops to a circle, stretches to the view size and decodes as RGB_565, two bytes per pixel
	 * with no alpha.
	 */
	DisplayImageOptions options = new DisplayImageOptions.Builder()
			.cacheInMemory(true).cacheOnDisk(true)
			.displayer(new CircleBitmapDisplayer())
			.resetViewBeforeLoading(true)
			.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
			.bitmapConfig(Bitmap.Config.RGB_565).build();

}
