/*
 * Runs the registration screen, which switches between phone and email sign-up. Phone sign-up
 * sends an SMS code with getSmsCode and checks it once six characters are typed. Email sign-up
 * fetches a picture code when the user switches modes and checks it once four characters are
 * typed. Each successful check stores a tempToken from the response JSON. The register button
 * sends that token, the account, password, language and device id to userMobileReg or
 * userEmailReg. Mode switches go through regHanlder, whose view initializers reset both checked
 * flags and clear every input field.
 */
package com.allarel.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.allarel.R;
import com.allarel.country.CountryActivity;
import com.allarel.utils.HLUtils;
import com.allarel.utils.ToastUtils;
import com.calberio.network.api.ApiCallBack;
import com.calberio.network.api.ApiError;
import com.calberio.network.api.ApiException;
import com.calberio.network.api.ApiResponse;
import com.calberio.user.api.UserApi;
import com.calberio.user.api.UserApiImpl;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册页面
 */
public class RegisterActivity extends BaseActivity implements OnClickListener {
	private TextView tv_countryName, tvSendCode, tvEmailReg;
	private EditText etNum, etPwd, editText_countryNum, etCode, etPicCode, etEmail;
	private ImageView ivBack, ivPicCode;
	private RelativeLayout rlReg, rlSmsCode, rlCountry;
	/**
	 * Countdown started after the server accepts an SMS request; it keeps the send button
	 * unclickable until onFinish and is cancelled in onDestroy.
	 */
	private TimeCount time;
	private UserApi userApi;
	/**
	 * Each flag becomes true only in a check's success callback. Mode switches reset both. A new
	 * SMS send resets the SMS flag, and a new or reloaded picture resets the picture flag.
	 */
	private boolean smsCodeChecked = false, picCodeChecked = false;//图形验证和短信验证默认为false 
	/**
	 * Holds the tempToken from whichever code check succeeded last; both register calls send it,
	 * and mode switches leave it unchanged.
	 */
	private String tmpToken = null;
	/**
	 * Token returned with the picture by getPicCode; the picture-code check sends it together with
	 * the typed text.
	 */
	private String codeToken = null;
	/**
	 * Number whose SMS code passed the check; registration compares the current field against it,
	 * so a code verified for one number cannot register another.
	 */
	private String smsCheckedNum = null;
	private LinearLayout llNum,llPicCode;
	private View line;
	String beforText = null;
	/**
	 * Replaced in onCreate by the device locale's language code, which is passed to the SMS and
	 * register requests.
	 */
	private static String lang = "zh";

	private TelephonyManager telephonyManager;
	/**
	 * Overwritten in onCreate with TelephonyManager.getDeviceId and sent with both register calls.
	 */
	private static String imei = "defaultIMEI";

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 去掉标题栏
		setContentView(R.layout.activity_register);
		rlReg = (RelativeLayout) findViewById(R.id.rl_reg);
		ivBack = (ImageView) findViewById(R.id.iv_back);
		tvSendCode = (TextView) findViewById(R.id.tv_send_code);
		editText_countryNum = (EditText) findViewById(R.id.edt_chosed_country_num);
		etNum = (EditText) findViewById(R.id.et_num);
		tv_countryName = (TextView) findViewById(R.id.tv_chosed_country);
		llPicCode = (LinearLayout)findViewById(R.id.ll_picCode);
		etPwd = (EditText) findViewById(R.id.et_pwd);
		tvEmailReg = (TextView) findViewById(R.id.tv_email_reg);
		rlSmsCode = (RelativeLayout) findViewById(R.id.rl_sms_code);
		rlCountry = (RelativeLayout) findViewById(R.id.rl_country);
		llNum = (LinearLayout)findViewById(R.id.ll_num);
		ivPicCode = (ImageView) findViewById(R.id.iv_picCode);
		etCode = (EditText) findViewById(R.id.et_code);
		etPicCode = (EditText)findViewById(R.id.et_picCode);
		etEmail = (EditText)findViewById(R.id.et_email);
		line = (View)findViewById(R.id.send_sms_code_line);
		// The screen starts in phone mode, so the picture-code row stays hidden until the user
		// switches to email.
		tvEmailReg.setTextColor(getResources().getColor(R.color.green_a));
		llPicCode.setVisibility(View.GONE);
		{
			rlCountry.setOnClickListener(this);
			tvEmailReg.setOnClickListener(this);
			tvSendCode.setOnClickListener(this);

			lang = Locale.getDefault().getLanguage();

			telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			imei = telephonyManager.getDeviceId(); // 获取设备imei

			ivBack.setOnClickListener(this);
			// Runs for 60000 ms with a tick every 1000 ms, so the send button stays disabled for
			// one minute after each accepted request.
			time = new TimeCount(60000, 1000);
			
			userApi = UserApiImpl.getInstance();
			
			etPicCode.addTextChangedListener(new TextWatcher(){

				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
					
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
					
				}

				@Override
				public void afterTextChanged(Editable s) {
					// The check fires only when exactly four characters are present. Typing a
					// fifth character or deleting below four sends nothing.
					if(s.length() == 4){
						
						userApi.checkCode(0, codeToken, s.toString(),new ApiCallBack(){

							@Override
							public void success(ApiResponse arg0) {
								// The flag is set before parsing, so a response without
								// result.tempToken still counts as checked while tmpToken keeps
								// its earlier value.
								picCodeChecked = true;
								String msg = arg0.getMessage();
								System.out.println("arg0.getMessage() -> " + arg0.getMessage());
								JSONObject resultStr;
								try {
									resultStr = new JSONObject(msg);
									String tempToken = resultStr.getJSONObject("result").getString("tempToken");
									tmpToken = tempToken;
									System.out.println("tmpToken 1 ->" + tmpToken);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}

							@Override
							public void exception(ApiException arg0) {
								
							}

							@Override
							public void error(ApiError arg0) {
								ToastUtils.showToast(RegisterActivity.this, getResources().getString(R.string.checkcode_error));
								// Clearing the field re-enters this watcher with length zero,
								// which sends no request, so the user just types a new code.
								etPicCode.setText("");
							}
							
						});
					}
				}
				
			});
			
			etCode.addTextChangedListener(new TextWatcher(){

				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					if(s.length() == 6){
						// Captured as final so the callback records exactly the number that was
						// checked, even if the field changes while the request is in flight.
						final String checkNum = etNum.getText().toString();
						userApi.checkCode(1, checkNum, s.toString(), new ApiCallBack(){

							@Override
							public void success(ApiResponse arg0) {
								smsCodeChecked = true;
								smsCheckedNum = checkNum;
								arg0.getState();
								String msg = arg0.getMessage();
								System.out.println("msg ->" + msg);
								try {
									// Expects a body of the form result.tempToken. A parse failure
									// is only printed, and smsCodeChecked has already been set to
									// true.
									JSONObject result = new JSONObject(msg).getJSONObject("result");
									System.out.println("checkCode result ->" + result);
									tmpToken = result.getString("tempToken");
									System.out.println("tempToken sms ->" + tmpToken);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								
							}

							@Override
							public void exception(ApiException arg0) {
							}

							@Override
							public void error(ApiError arg0) {
								etCode.setText("");
								ToastUtils.showToast(RegisterActivity.this, getResources().getString(R.string.checkcode_error));
							}
							
						});
					}
				}
				
			});
			// Validation order: account empty, SMS code checked (phone only), password empty,
			// password format, then email format and checked picture code (email only). Each
			// failure shows one toast and returns before any request is sent.
			rlReg.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					String account = null;
					if(isEmailReg){
						account = etEmail.getText().toString();
					}else {
						account = etNum.getText().toString();
					}
					String pwd = etPwd.getText().toString();
					// Strips the plus sign and surrounding spaces, so a selected "+44" is sent as
					// "44".
					String countryNum = editText_countryNum.getText().toString().replace("+", "").trim();
					if(!isEmailReg && TextUtils.isEmpty(etNum.getText())){
						ToastUtils.showToast(getApplicationContext(),getResources().getString(R.string.please_input_mobile_number));
						return;
					} else if(isEmailReg && TextUtils.isEmpty(etEmail.getText())){
						ToastUtils.showToast(getApplicationContext(),getResources().getString(R.string.please_input_email_account));
						return;
					} else if(!isEmailReg && (!smsCodeChecked || !account.equals(smsCheckedNum))){
						ToastUtils.showToast(getApplicationContext(),getResources().getString(R.string.please_input_sms_checkcode));
						return;
					} 
					if(TextUtils.isEmpty(pwd)){
						ToastUtils.showToast(getApplicationContext(),getResources().getString(R.string.pwd_not_null));
						return;
					} else if(!HLUtils.isPassword(pwd)){
						ToastUtils.showToast(getApplicationContext(),getResources().getString(R.string.pwd_format_error));
						return;
					}
					if(isEmailReg){//邮箱注册则校验邮箱
						if(!HLUtils.isEmail(account)){
							ToastUtils.showToast(getApplicationContext(),getResources().getString(R.string.please_input_right_format_email));
							return;
						} else if(TextUtils.isEmpty(etPicCode.getText()) || !picCodeChecked){//图形验证码为空提示用户图形验证不能为空
							ToastUtils.showToast(getApplicationContext(),getResources().getString(R.string.edit_pic_code));
							return;
						}
						
						// Sends the token from the last successful check. Only the success
						// callback leaves this screen, opening RegSuccessActivity and finishing.
						userApi.userEmailReg(tmpToken, lang, account, pwd, imei, new ApiCallBack(){

							@Override
							public void success(ApiResponse arg0) {
								ToastUtils.showToast(getApplicationContext(), getResources().getString(R.string.reg_success));
								startActivity(new Intent(getApplicationContext(),RegSuccessActivity.class));
								finish();
							}

							@Override
							public void exception(ApiException arg0) {
								ToastUtils.showToast(RegisterActivity.this,getResources().getString(R.string.network_conn_lose));
							}

							@Override
							public void error(ApiError arg0) {
								// Only the listed states produce a toast; any other error state is
								// ignored without feedback.
								int state = arg0.getState();
								switch (state) {
								case 4005:
									ToastUtils.showToast(RegisterActivity.this,getResources().getString(R.string.pwd_easy));
									break;
								case 5001:
									ToastUtils.showToast(RegisterActivity.this,getResources().getString(R.string.regist_error));
									break;
								case 5002:
									ToastUtils.showToast(RegisterActivity.this,getResources().getString(R.string.registered));
									break;
								case 5005:
									ToastUtils.showToast(RegisterActivity.this,getResources().getString(R.string.registered_email));
									break;
								default:
									break;
								}
							}
							
						});
					}else{//手机注册则校验手机号
						// The number's format is checked after the SMS check. The send button also
						// refuses numbers that fail isMobile, so a code is never requested for
						// them.
						if(!HLUtils.isMobile(account)){
							ToastUtils.showToast(getApplicationContext(),getResources().getString(R.string.please_input_right_format_phone_number));
							return;
						}
						
						// Unlike the email call, this request also carries the country code read
						// from the country field.
						userApi.userMobileReg(tmpToken,countryNum, lang, account, pwd, imei, new ApiCallBack(){

							@Override
							public void success(ApiResponse arg0) {
								ToastUtils.showToast(getApplicationContext(), getResources().getString(R.string.reg_success));
								startActivity(new Intent(getApplicationContext(),RegSuccessActivity.class));
								finish();
							}

							@Override
							public void exception(ApiException arg0) {
								ToastUtils.showToast(RegisterActivity.this,getResources().getString(R.string.network_conn_lose));
							}

							@Override
							public void error(ApiError arg0) {
								// Same mapping as the email path, except that the last listed
								// state is 5007 here and 5005 there.
								int state = arg0.getState();
								switch (state) {
								case 4005:
									ToastUtils.showToast(RegisterActivity.this,getResources().getString(R.string.pwd_easy));
									break;
								case 5001:
									ToastUtils.showToast(RegisterActivity.this,getResources().getString(R.string.regist_error));
									break;
								case 5002:
									ToastUtils.showToast(RegisterActivity.this,getResources().getString(R.string.registered));
									break;
								case 5007:
									ToastUtils.showToast(RegisterActivity.this,getResources().getString(R.string.registered_mobile));
									break;
								default:
									break;
								}
							}
							
						});
					}
					
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		// Handles the back icon, the mode toggle, the country picker and the SMS send button. The
		// register button has its own listener set in onCreate.
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			// finish only schedules this activity's destruction, so LoginActivity is still started
			// afterwards.
			startActivity(new Intent(this, LoginActivity.class));
			break;
		case R.id.tv_email_reg:
			// In phone mode, the handler switches the layout to email and a fresh picture code is
			// requested. In email mode, the flag is flipped and the handler restores the phone
			// layout. isEmailReg becomes true only when the handler runs initViewToUserEmailReg.
			if(!isEmailReg){
				regHanlder.sendEmptyMessage(0);
				isEmailReg = false;
				
				// On success, this stores codeToken, initializes the image loader with a default
				// configuration on first use, shows the picture and makes the image tappable to
				// reload it.
				userApi.getPicCode(new ApiCallBack(){

					@Override
					public void success(ApiResponse arg0) {
						String msg = arg0.getMessage();
						picCodeChecked = false;
						if(msg != null){
							System.out.println("msg -> " + msg);
							try {
								JSONObject result = new JSONObject(msg).getJSONObject("result");
								String picUrl = result.getString("picCodeUrl");
								codeToken = result.getString("codeToken");
								System.out.println("picUrl ->" + picUrl + " \t codeToken" + codeToken);
								ImageLoader imloader = ImageLoader.getInstance();
								if(!imloader.isInited()){
									ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
											getApplicationContext()).build();
									imloader.init(config);
								}
								imloader.displayImage(picUrl, ivPicCode);
								// Tapping reloads the same URL and clears picCodeChecked, so a
								// code verified for the earlier image no longer counts.
								ivPicCode.setOnClickListener(new OnClickListener(){

									@Override
									public void onClick(View v) {
										picCodeChecked = false;
										imloader.displayImage(picUrl, ivPicCode);
									}
								});//用于刷新图形验证码
							} catch (JSONException e) {
								e.printStackTrace();
								ToastUtils.showToast(getApplicationContext(), getResources().getString(R.string.request_error));
							}
						}
					}

					@Override
					public void exception(ApiException arg0) {
						ToastUtils.showToastOnUiThread(RegisterActivity.this,
								getResources().getString(R.string.network_conn_lose));
					}

					@Override
					public void error(ApiError arg0) {
						ToastUtils.showToast(RegisterActivity.this, getResources().getString(R.string.request_error));
					}
					
				});
			} else {
				isEmailReg = true;
				regHanlder.sendEmptyMessage(1);
			}
			break;
		case R.id.rl_country:
			Intent countryIntent = new Intent(this, CountryActivity.class);
			// Request code 12 is matched in onActivityResult to read the chosen country.
			startActivityForResult(countryIntent, 12);
			break;
		case R.id.tv_send_code:
			final String num = etNum.getText().toString();
			String countryNum = editText_countryNum.getText().toString().replace("+", "").trim();
			// The same isMobile rule is applied again at registration, so the number is validated
			// before sending and before registering.
			if(!HLUtils.isMobile(num)){
				ToastUtils.showToast(this, getResources().getString(R.string.please_input_mobile_number));
				return;
			}
				userApi.getSmsCode(countryNum, num, lang, 0, new ApiCallBack(){

					@Override
					public void success(ApiResponse arg0) {
						// The countdown starts only after the server accepts the request. Any
						// earlier SMS verification is discarded, so the new code must be checked.
						time.start();
						smsCodeChecked = false;
					}

					@Override
					public void exception(ApiException arg0) {
						// Network exceptions show the connection message through the UI-thread
						// toast helper.
						System.out.println("reg ApiException ->" + arg0.getStackTrace());
						ToastUtils.showToastOnUiThread(RegisterActivity.this,
								getResources().getString(R.string.network_conn_lose));
					}

					@Override
					public void error(ApiError arg0) {
						int state = arg0.getState();
						switch (state) {
						case 4007:
							ToastUtils.showToast(RegisterActivity.this,getResources().getString(R.string.sixty_not_send));
							break;
						case 4013:
							// For this state the picture-code row is shown even in phone mode,
							// before the toast.
							showPicCode();
							ToastUtils.showToast(RegisterActivity.this,
									getResources().getString(R.string.too_more));
							break;
						case 4008:
							ToastUtils.showToast(RegisterActivity.this,getResources().getString(R.string.registered_mobile));
							break;
						default:
							break;
						}
					}
					
				});
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode,
			Intent data) {
		// Extras are read only for a successful result with request code 12. countryNumber goes
		// into the field that the SMS and registration requests read.
		if (requestCode == 12 && resultCode == Activity.RESULT_OK) {
			Bundle bundle = data.getExtras();
			String countryName = bundle.getString("countryName");
			String countryNumber = bundle.getString("countryNumber");
			editText_countryNum.setText(countryNumber);
			tv_countryName.setText(countryName);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@SuppressLint("HandlerLeak")
	private Handler regHanlder = new Handler(){//用于控制是邮箱注册还是手机注册的显示

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				initViewToUserEmailReg();//初始化为邮箱注册view
				break;
			case 1:
				initViewToUserMoblieNumReg();//初始化为手机注册view
				break;
			default:
				break;
			}
		}
		
	};
	
	/**
	 * 计时器
	 */
	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			// Restores the original label, background and clickability once the full minute has
			// passed.
			tvSendCode.setText(getResources().getString(R.string.getSmsCode));
			tvSendCode.setClickable(true);
			tvSendCode.setBackgroundResource(R.drawable.sms_code_shape);
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			tvSendCode.setClickable(false);
			tvSendCode.setBackgroundResource(R.drawable.sms_code_shape2);
			// Remaining milliseconds use integer division, so 42999 ms shows the sended text
			// followed by 42s.
			tvSendCode.setText(getResources().getString(R.string.sended) + millisUntilFinished / 1000 + "s");
		}
	}
	
	/**
	 * Read by the register listener to choose the account field and the request. Both view
	 * initializers set it, and the toggle branch in onClick flips it to false.
	 */
	private boolean isEmailReg = false;//判断是否是邮箱注册，如果是，为true

	/**
	 * 初始化至邮箱注册view
	 */
	private void initViewToUserEmailReg(){//初始化至邮箱注册view
		tvSendCode.setVisibility(View.GONE);
		etEmail.setVisibility(View.VISIBLE);
		etNum.setVisibility(View.GONE);
		tv_countryName.setVisibility(View.GONE);
		editText_countryNum.setVisibility(View.GONE);
		rlSmsCode.setVisibility(View.GONE);
		llPicCode.setVisibility(View.VISIBLE);
		tvEmailReg.setText(getResources().getText(R.string.user_num_reg));
		rlCountry.setVisibility(View.GONE);
		line.setVisibility(View.GONE);
		isEmailReg = true;
		ivPicCode.setVisibility(View.VISIBLE);
		// Clearing the fields re-enters the text watchers with empty text, so no check request is
		// sent. The checked flags are reset; tmpToken is not touched.
		smsCodeChecked = false;
		picCodeChecked = false;
		etNum.setText("");
		etPwd.setText("");
		etCode.setText("");
		etPicCode.setText("");
		etEmail.setText("");
		// Makes the picture-code row visible; the picture itself comes from the getPicCode request
		// started in onClick.
		showPicCode();
	}
	
	/**
	 * 初始化至用户手机注册view
	 */
	private void initViewToUserMoblieNumReg(){//初始化至用户手机注册view
		etEmail.setVisibility(View.GONE);
		llNum.setVisibility(View.VISIBLE);
		etNum.setVisibility(View.VISIBLE);
		tvSendCode.setVisibility(View.VISIBLE);
		tv_countryName.setVisibility(View.VISIBLE);
		editText_countryNum.setVisibility(View.VISIBLE);
		etNum.setHint(getResources().getString(R.string.please_enter_mobile_account));
		rlSmsCode.setVisibility(View.VISIBLE);
		llPicCode.setVisibility(View.GONE);
		tvEmailReg.setText(getResources().getText(R.string.user_email_reg));
		rlCountry.setVisibility(View.VISIBLE);
		isEmailReg = false;
		smsCodeChecked = false;
		picCodeChecked = false;
		ivPicCode.setVisibility(View.GONE);
		line.setVisibility(View.VISIBLE);
		etNum.setText("");
		etPwd.setText("");
		etCode.setText("");
		etPicCode.setText("");
		etEmail.setText("");
		// Hides the whole picture-code row, including the row that showPicCode may have revealed
		// after an SMS error.
		hidePicCode();
	}
	
	
	private void showPicCode(){//显示图形验证码
		llPicCode.setVisibility(View.VISIBLE);
		etPicCode.setVisibility(View.VISIBLE);
		ivPicCode.setVisibility(View.VISIBLE);
	}
	
	private void hidePicCode(){//关闭图形验证码
		llPicCode.setVisibility(View.GONE);
		etPicCode.setVisibility(View.GONE);
		ivPicCode.setVisibility(View.GONE);
	}

	@Override
	protected void onDestroy() {
		// Cancelling stops pending ticks that would otherwise update tvSendCode after the activity
		// is destroyed.
		time.cancel();
		super.onDestroy();
	}

	/**
	 * 物理键返回键监听，返回登录页面。
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key returns to LoginActivity rather than the previous screen. The event is
		// still passed to super, which returns its result.
		if (keyCode == KeyEvent.KEYCODE_BACK) {// 返回键
			finish();
			startActivity(new Intent(this, LoginActivity.class));
		}
		return super.onKeyDown(keyCode, event);
	}
	
	
}
