/*
 * Builds a screen of outbound link rows whose Chinese or English sections are shown according to
 * the language flag from SingletonSetting. Most row clicks open an address in WebViewActivity
 * after passing it through ParamsCached.putPrams. One row hands its address to an external viewer,
 * and the official-account row opens a QR-code popup that dims the window behind it. That popup's
 * save button decodes the QR image on a ThreadManager worker and writes it as a JPEG to external
 * storage, then closes the popup back on the UI thread. The popup is shared through one field, so
 * saving and cancelling rely on showQRcodePopwindow having run first.
 */
package com.allarel.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.allarel.R;
import com.allarel.activity.WebViewActivity;
import com.allarel.fragment.base.BaseFragment;
import com.allarel.utils.ToastUtils;
import com.calberio.nassdk.SingletonSetting;
import com.calberio.nassdk.utils.ParamsCached;
import com.calberio.utils.ThreadManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Acts as its own click listener: initView registers each row on this instance, and onClick
 * dispatches by view id.
 */
public class OricoFragment extends BaseFragment implements View.OnClickListener {


    /**
     * Each row is given this fragment as its click listener in initView, and rlWechat also serves
     * as the anchor view for the QR popup.
     */
    private RelativeLayout rlOricoHome, rlFourm, rlTmall, rlJd, rlWechat, rlWeibo, rlTwitter, rlFaceBook, rlYoutobe, rlOfficialWechat, rlOricoHomeEn;
    /**
     * Language-dependent sections: showZHView and showENView give llEN and llEN4 one visibility
     * and the other four the opposite one.
     */
    private LinearLayout llZH1, llZH, llEN, llZH1_2, llEN4, llsubT2;
    /**
     * Assigned on each showQRcodePopwindow call and read later by the cancel button and
     * saveBitmapFile; it stays null until the popup has been shown once.
     */
    private PopupWindow twoCodePopupWindow;

    @Override
    public View initView() {
        // Inflated without a parent; the visibility switch at the end must follow the findViewById
        // calls because it dereferences the LinearLayout fields.
        View view = View.inflate(mActivity, R.layout.fragment_orico, null);
        rlOricoHome = (RelativeLayout) view.findViewById(R.id.rl_orico_home);
        rlFourm = (RelativeLayout) view.findViewById(R.id.rl_official_forum);
        rlTmall = (RelativeLayout) view.findViewById(R.id.rl_tmall);
        rlJd = (RelativeLayout) view.findViewById(R.id.rl_jd);
        rlWechat = (RelativeLayout) view.findViewById(R.id.rl_wechat);
        rlWeibo = (RelativeLayout) view.findViewById(R.id.rl_official_wb);
        rlTwitter = (RelativeLayout) view.findViewById(R.id.rl_twitter);
        rlFaceBook = (RelativeLayout) view.findViewById(R.id.rl_facebook);
        rlYoutobe = (RelativeLayout) view.findViewById(R.id.rl_youtobe);
        rlOfficialWechat = (RelativeLayout) view.findViewById(R.id.rl_official_wx);
        llZH1 = (LinearLayout) view.findViewById(R.id.ll_1);
        llZH = (LinearLayout) view.findViewById(R.id.ll_2);
        llEN = (LinearLayout) view.findViewById(R.id.ll_3);
        llZH1_2 = (LinearLayout) view.findViewById(R.id.ll_1_2);
        llEN4 = (LinearLayout) view.findViewById(R.id.ll_4);
        llsubT2 = (LinearLayout) view.findViewById(R.id.ll_sub_title2);
        rlOricoHomeEn = (RelativeLayout) view.findViewById(R.id.rl_orico_home_en);
        rlOricoHomeEn.setOnClickListener(this);
        rlOricoHome.setOnClickListener(this);
        rlFourm.setOnClickListener(this);
        rlTmall.setOnClickListener(this);
        rlJd.setOnClickListener(this);
        rlWechat.setOnClickListener(this);
        rlWeibo.setOnClickListener(this);
        rlTwitter.setOnClickListener(this);
        rlFaceBook.setOnClickListener(this);
        rlYoutobe.setOnClickListener(this);
        rlOfficialWechat.setOnClickListener(this);
        switchZhOrEnView();
        return view;
    }

    /**
     * The flag is read only here, and within this class this runs only from initView, so a
     * language change shows once the view is built again.
     */
    private void switchZhOrEnView() {
        boolean isZhLanguage = SingletonSetting.getInstance(). isZhLanguage(mActivity);

        if (isZhLanguage) {
            showZHView();
        } else {
            showENView();

        }
    }

    /**
     * GONE rather than INVISIBLE, so hidden sections take no layout space.
     */
    public void showZHView() {
        llEN.setVisibility(View.GONE);
        llEN4.setVisibility(View.GONE);
        llZH1_2.setVisibility(View.VISIBLE);
        llZH.setVisibility(View.VISIBLE);
        llsubT2.setVisibility(View.VISIBLE);
        llZH1.setVisibility(View.VISIBLE);
    }

    public void showENView() {
        llEN4.setVisibility(View.VISIBLE);
        llEN.setVisibility(View.VISIBLE);
        llZH1_2.setVisibility(View.GONE);
        llZH.setVisibility(View.GONE);
        llsubT2.setVisibility(View.GONE);
        llZH1.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        // Ids not listed in the switch fall through with no effect; every WebViewActivity branch
        // passes its address under the "url" extra and then plays the same slide transition.
        Intent intent;
        String urlAdress;

        switch (v.getId()) {
            // Both home rows share one branch, and the address depends on the language flag at
            // click time, not on which row was tapped.
            case R.id.rl_orico_home:
            case R.id.rl_orico_home_en:

                intent = new Intent(mActivity, WebViewActivity.class);
                boolean isZhLanguage = SingletonSetting.getInstance().isZhLanguage(mActivity);

                if (isZhLanguage) {
                    SingletonSetting.getInstance();
                    urlAdress = ParamsCached.putPrams("http://www.examplebrand-cn.example");

                } else {
                    SingletonSetting.getInstance();
                    urlAdress = ParamsCached.putPrams("http://www.examplebrand.example/");
                }
                intent.putExtra("url", urlAdress);
                startActivity(intent);
                // Called right after startActivity so this slide pair replaces the default
                // activity animation.
                mActivity.overridePendingTransition(R.anim.anim_activity_translation_right2, R.anim.anim_activity_translation_left2);
                break;

            case R.id.rl_official_forum:

                intent = new Intent(mActivity, WebViewActivity.class);
                SingletonSetting.getInstance();
                urlAdress = ParamsCached.putPrams("http://bbs.examplebrand-cn.example/portal.php");
                intent.putExtra("url", urlAdress);
                startActivity(intent);
                mActivity.overridePendingTransition(R.anim.anim_activity_translation_right2, R.anim.anim_activity_translation_left2);
                break;
            case R.id.rl_tmall:

                // Unlike the other rows, this one sends the raw address to whatever app handles
                // ACTION_VIEW, with no putPrams call and no custom transition.
                SingletonSetting.getInstance();
                Uri uri = Uri.parse("https://examplebrand.tmall.com/index.htm?spm=a1z10.1-b-s.w5001-15957632305.2.56223263CJlDBv");
                intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);

                break;
            case R.id.rl_jd:
                intent = new Intent(mActivity, WebViewActivity.class);
                SingletonSetting.getInstance();
                urlAdress = ParamsCached.putPrams("https://mall.jd.com/index-1000000001.html");
                intent.putExtra("url", urlAdress);
                startActivity(intent);
                mActivity.overridePendingTransition(R.anim.anim_activity_translation_right2, R.anim.anim_activity_translation_left2);
                break;
            case R.id.rl_wechat:
                intent = new Intent(mActivity, WebViewActivity.class);
                SingletonSetting.getInstance();
                urlAdress = ParamsCached.putPrams("http://n.weixin12315.com/Custom/Index.aspx?m=10000001&id=100001&openid=");
                intent.putExtra("url", urlAdress);
                startActivity(intent);
                mActivity.overridePendingTransition(R.anim.anim_activity_translation_right2, R.anim.anim_activity_translation_left2);

                break;
            // Shows the QR popup instead of opening a page.
            case R.id.rl_official_wx:
                showQRcodePopwindow();
                break;
            case R.id.rl_official_wb:

                intent = new Intent(mActivity, WebViewActivity.class);
                SingletonSetting.getInstance();
                urlAdress = ParamsCached.putPrams("http://weibo.com/u/1000000001");
                intent.putExtra("url", urlAdress);
                startActivity(intent);
                mActivity.overridePendingTransition(R.anim.anim_activity_translation_right2, R.anim.anim_activity_translation_left2);

                break;
            case R.id.rl_twitter:

                intent = new Intent(mActivity, WebViewActivity.class);
                SingletonSetting.getInstance();
                urlAdress = ParamsCached.putPrams("https://twitter.com/ExampleBrand");
                intent.putExtra("url", urlAdress);
                startActivity(intent);
                mActivity.overridePendingTransition(R.anim.anim_activity_translation_right2, R.anim.anim_activity_translation_left2);

                break;
            case R.id.rl_facebook:

                intent = new Intent(mActivity, WebViewActivity.class);
                SingletonSetting.getInstance();
                urlAdress = ParamsCached.putPrams("https://www.facebook.com/ExampleBrand");
                intent.putExtra("url", urlAdress);
                startActivity(intent);
                mActivity.overridePendingTransition(R.anim.anim_activity_translation_right2, R.anim.anim_activity_translation_left2);

                break;
            case R.id.rl_youtobe:

                intent = new Intent(mActivity, WebViewActivity.class);
                SingletonSetting.getInstance();
                urlAdress = ParamsCached.putPrams("https://www.youtube.com/user/ExampleBrandChannel");
                intent.putExtra("url", urlAdress);
                startActivity(intent);
                mActivity.overridePendingTransition(R.anim.anim_activity_translation_right2, R.anim.anim_activity_translation_left2);

                break;

        }
    }

    /**
     * Builds a new popup on every call and overwrites twoCodePopupWindow, so the cancel and save
     * handlers always act on the most recently shown popup.
     */
    private void showQRcodePopwindow() {
        View contentView = View.inflate(mActivity, R.layout.show_qr_code_popwindow, null);
        final ImageView ivCancel = (ImageView) contentView.findViewById(R.id.iv_cancel);
        TextView saveCode = (TextView) contentView.findViewById(R.id.tv_save_code);
        WindowManager wm = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getWidth();
        twoCodePopupWindow = new PopupWindow(contentView, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        // Focusable plus outside-touchable with a background drawable set lets a tap outside close
        // the popup, which then runs the dismiss listener.
        twoCodePopupWindow.setFocusable(true);
        twoCodePopupWindow.setOutsideTouchable(true);
        twoCodePopupWindow.setBackgroundDrawable(new BitmapDrawable());
        // Dims the whole activity window to half opacity; the dismiss listener restores 1, so any
        // way the popup closes, whether cancel, outside tap or the save path, undoes the dim.
        backgroundAlpha(0.5f);
        twoCodePopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                backgroundAlpha(1f);
            }
        });
        twoCodePopupWindow.setAnimationStyle(R.style.popwindow_anim_style);
        // Centred in the window; rlWechat only supplies the window to attach to.
        twoCodePopupWindow.showAtLocation(rlWechat, Gravity.CENTER, 0, 0);

        saveCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Decoding and writing run on a worker so file I/O stays off the UI thread;
                // saveBitmapFile posts its own UI work back.
                ThreadManager.exec(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.orico_qr_code);
                        saveBitmapFile(bitmap);

                    }
                });

            }
        });
        ivCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                twoCodePopupWindow.dismiss();
            }

        });
    }

    /**
     * Writes the bitmap as a JPEG into a fixed folder. The popup is closed afterwards whatever the
     * outcome; the path toast is shown only when the write succeeded.
     */
    public void  saveBitmapFile( Bitmap bitmap ){
        // Uses the root of external storage, and the mkdir result is not checked; if the folder is
        // still absent, opening the stream throws FileNotFoundException, an IOException, which the
        // catch below handles.
        File appDir = new File(Environment.getExternalStorageDirectory(), "ExampleBrand");
        if (!appDir.exists()) {
            appDir.mkdir();
        }
        // The name is fixed, so each save overwrites the previous file.
        String fileName = "ExampleBrand_QR_Code.jpg";
        File file = new File(appDir, fileName);

        BufferedOutputStream bos = null;
        boolean written = false;
        try {
            bos = new BufferedOutputStream(new FileOutputStream(file));
            // Quality 100 is the highest JPEG setting.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            bos.flush();
            bos.close();
            // Set only after close returns normally; the finally block uses it to avoid closing
            // the stream a second time.
            written = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closes the stream only on the failure path, when the try block did not reach its own
            // close.
            if (bos != null && !written) {
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Copied into a final local so the anonymous Runnable can read it.
            final boolean saved = written;
            // Runs after both a successful write and an IOException, so the popup always closes;
            // the path toast appears only after a successful write. It is posted to the UI thread
            // because this method is called from a ThreadManager worker.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    twoCodePopupWindow.dismiss();
                    if (saved) {
                        ToastUtils.showToast(mActivity, getResources().getString(R.string.save_to_path) + file.getAbsolutePath());
                    }

                }
            });

        }

    }

    /**
     * 设置背景透明度
     *
     * @param bgAlpha
     */
    public void backgroundAlpha(float bgAlpha) {
        // Changes the alpha of the whole activity window, not the popup's; values run from 0.0 to
        // 1.0, and this class uses 0.5 to dim and 1 to restore.
        WindowManager.LayoutParams lp = mActivity.getWindow().getAttributes();
        lp.alpha = bgAlpha; //0.0-1.0
        mActivity.getWindow().setAttributes(lp);
    }


}
