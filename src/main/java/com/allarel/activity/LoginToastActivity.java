/*
 * Shows a three-page image carousel in portrait and closes it to open OricoLoginActivity when the
 * go text is tapped. onCreate calls initView, which wires the pager, its adapter and the circle
 * indicator. It then calls initData, which reads the language flag, starts a 2000 ms auto-advance
 * timer and pauses that timer while the user drags a page. The handler posts its next message each
 * time it runs, so a single pending message keeps the loop going until onDestroy empties the
 * queue. The adapter chooses the Chinese or English image set from isZhLanguage.
 */
package com.allarel.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.allarel.R;
import com.calberio.nassdk.SingletonSetting;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * 首次安装角度引导页面
 * <P>文件名：LoginToastActivity.java</P>
 * */
public class LoginToastActivity extends Activity {
	private ViewPager vp;
	private CirclePageIndicator indicator;
	private List<View> imageList = new ArrayList<View>();
	/**
	 * The page count comes from this array's length (3), and imageEnId is read with the same
	 * index, so both arrays must stay the same length.
	 */
	private int [] imageId = {R.mipmap.bg_firing_01,R.mipmap.bg_firing_02,R.mipmap.bg_firing_03};
	private int [] imageEnId = {R.mipmap.bg_firing_en_01,R.mipmap.bg_firing_en_02,R.mipmap.bg_firing_en_03};
	private boolean isZhLanguage;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 去除Activity标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login_toast);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		initView();
		initData();
	}
	private void initView() {
		TextView tvGo = (TextView) findViewById(R.id.tv_go);
		tvGo.setOnClickListener(new TvGoToClickListener());
		//第一步：实例化ViewPager
		vp = (ViewPager) findViewById(R.id.vp_ViewPager);
		//第二步：实例化PagerAdapter适配器，并传入图片列表
		vp.setAdapter(new LoginToastPagerAdapter(imageList));
		// Indicator 实例化
		indicator = (CirclePageIndicator) findViewById(R.id.indicator);
		indicator.setViewPager(vp);
		indicator.setPadding(40, 0, 0, 0);
		// The density converts dp to pixels, so on a density-3 screen a radius of 4 becomes 12 px
		// and a stroke of 1 becomes 3 px.
		final float density = getResources().getDisplayMetrics().density;
		indicator.setBackgroundColor(0xFFFFFFFF);
		indicator.setRadius(4 * density);
		indicator.setPageColor(0xFFFFFFFF);
		indicator.setFillColor(0xFF3E85C6);
		indicator.setStrokeColor(0xFFE6E6E6);
		indicator.setStrokeWidth(1 * density);
	}
	class LoginToastPagerAdapter extends PagerAdapter{
		private ImageView ivToastPager;
		List<View> imageList = new ArrayList<View>();
		public LoginToastPagerAdapter(List<View> imageList){
			this.imageList = imageList;
		}
		
		@Override
		public int getCount() {
			// The count comes from the image array rather than the list, so the pager always has
			// three pages.
			return imageId.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object arg1) {
			//两个参数进行判断，相等则为true，否则为false  
	        return view == arg1;  
		}
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view;
			// Each call inflates one page per image and appends it to the shared list, then
			// returns the entry at position; the first call fills indices 0 to 2, so position 1
			// returns the second inflated page.
			for (int i = 0; i < imageId.length; i++) {
				view = View.inflate(LoginToastActivity.this, R.layout.login_toast_pager, null);
				ivToastPager = (ImageView) view.findViewById(R.id.iv_toast_pager);
				if(isZhLanguage){
					ivToastPager.setBackground(getResources().getDrawable(imageId[i]));
				}else{
					ivToastPager.setBackground(getResources().getDrawable(imageEnId[i]));
				}
				imageList.add(view);
			}
			view = imageList.get(position);
			// The returned view is the page key, and isViewFromObject matches it by identity.
			container.addView(view);//添加viewpager的子view
			
			return view;
		}
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
		     // The view is detached from the container only; imageList still holds it.
		     container.removeView((View) object);
		}
	}
	private void initData() {
		isZhLanguage = SingletonSetting.getInstance().isZhLanguage(this);
		// Message 0 is the only message this handler acts on, and each one advances one page.
		mHandler.sendEmptyMessageDelayed(0, 2000);
		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int arg0) {
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
				// State 0 is the idle state, and any other value means a drag or settle is in
				// progress, so the pending advance is dropped and armed again 2000 ms after the
				// pager comes to rest.
				if (arg0 != 0) {
					mHandler.removeMessages(0);
				} else {
					mHandler.sendEmptyMessageDelayed(0, 2000);
				}
			}
		});
	}
	
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			int item = vp.getCurrentItem();
			// Wraps at the end: with 3 pages, item 2 gives 3 > 2 and goes back to 0, while item 1
			// moves to 2.
			if (item + 1 > vp.getAdapter().getCount()-1) {
				item = 0;
			}else {
				item++;
			}
			vp.setCurrentItem(item);
			mHandler.sendEmptyMessageDelayed(0, 2000);
		}
	};
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onDestroy() {
		// A null token removes every pending message, so the timer cannot touch vp after the
		// activity is destroyed.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	}
	class TvGoToClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			// Finishing first keeps this screen off the back stack, and the override swaps in the
			// alpha enter and exit animations.
			finish();
			Intent  intent = new Intent(LoginToastActivity.this,OricoLoginActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.anim_activity_alpha_2, R.anim.anim_activity_alpha_1);
		}
	}
}
