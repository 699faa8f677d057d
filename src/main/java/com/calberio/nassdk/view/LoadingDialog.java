/*
 * Full-width loading dialog pinned to the bottom of the screen, showing a message and a frame
 * animation, with one instance shared through the static field ld. start fetches or builds the
 * instance, sets the message and starts the animation; stop and dismiss halt the animation and
 * clear ld so the next start builds a new dialog. Back presses and outside touches cannot cancel
 * it, so it closes only through dismiss.
 */
package com.calberio.nassdk.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.calberio.nassdk.R;

/**
 * One shared dialog is held in ld until it is dismissed or another activity asks for one. After
 * that, the next start builds a fresh one.
 */
public class LoadingDialog extends Dialog {

	private static LoadingDialog ld = null;
	AnimationDrawable mAnimation = null;
	ImageView ivLoading = null;
	TextView tvLoadingMsg = null;
	
	private LoadingDialog(Context context) {
		super(context);
		// Dialog does not record its activity by itself; getInstance compares against it.
		if (context instanceof Activity) {
			setOwnerActivity((Activity) context);
		}
		initView(context);
	}
	
	public static LoadingDialog getInstance(Context context) {
		// A dialog owned by a different activity is replaced; one built from a non-activity
		// context has no owner and is reused for any caller.
		if (ld == null || (ld.getOwnerActivity() != null && ld.getOwnerActivity() != context)) {
			ld = new LoadingDialog(context);
		}
		return ld;
	}
	
	
	private View initView(Context context){
		View view = View.inflate(context, R.layout.loading_dialog, null);
		setContentView(view);
		Window window = getWindow();

		WindowManager wm= window.getWindowManager();
		Display d = wm.getDefaultDisplay();
		
		WindowManager.LayoutParams p = getWindow().getAttributes();
		// Height is 30% of the display width; for example, a display 1080 pixels wide gives a
		// height of 324 pixels.
		p.height = (int) (d.getWidth() * 0.3);
		p.width = WindowManager.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(p);
		window.setGravity(Gravity.BOTTOM);
		window.setBackgroundDrawableResource(android.R.color.transparent);
		setCanceledOnTouchOutside(false);
		setCancelable(false);
		
		tvLoadingMsg = (TextView) view.findViewById(R.id.tv_loadingmsg);
		ivLoading = (ImageView) view.findViewById(R.id.iv_loading);
		// The cast needs the background of iv_loading to be an AnimationDrawable.
		mAnimation = (AnimationDrawable) ivLoading.getBackground();
		
		return view;
	}
	
	

	public static LoadingDialog start(Context context, int msgId) {
		String string = context.getResources().getString(msgId);
		return LoadingDialog.start(context, string);
	}
	
	public static LoadingDialog start(Context context, String msg) {
		LoadingDialog dialog = getInstance(context);
		
		dialog.tvLoadingMsg.setText(msg);
		dialog.mAnimation.start();
		return dialog;
	}
	
	public static void stop() {
		if (ld != null) {
			ld.dismiss();
		}
	}

	@Override
	public void dismiss() {
		mAnimation.stop();
		super.dismiss();
		// Clearing ld after the super call lets getInstance build a new dialog the next time.
		ld = null;
	}

}
