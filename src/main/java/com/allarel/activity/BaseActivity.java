package com.allarel.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app's plain screens. onCreate sets no content, because subclasses call
 * requestWindowFeature after super.onCreate. Every instance is kept in AtyContainer from onCreate
 * to onDestroy.
 */
public abstract class BaseActivity extends Activity {

    /**
     * Main-looper handler; each message it receives goes to performHandleMessage.
     */
    protected Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            performHandleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AtyContainer.getInstance().addActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AtyContainer.getInstance().removeActivity(this);
    }

    /**
     * Called on the main thread for each message sent to mHandler. Does nothing here.
     */
    protected void performHandleMessage(Message msg) {
    }

    /**
     * The open activities, so the app can finish them all at once on exit.
     */
    public static class AtyContainer {

        private static final AtyContainer instance = new AtyContainer();

        private final List<Activity> activities = new ArrayList<Activity>();

        private AtyContainer() {
        }

        public static AtyContainer getInstance() {
            return instance;
        }

        public synchronized void addActivity(Activity activity) {
            if (!activities.contains(activity)) {
                activities.add(activity);
            }
        }

        public synchronized void removeActivity(Activity activity) {
            activities.remove(activity);
        }

        /**
         * Finishes every activity still held and forgets them.
         */
        public void finishAllActivity() {
            List<Activity> open;
            synchronized (this) {
                open = new ArrayList<Activity>(activities);
                activities.clear();
            }
            for (Activity activity : open) {
                if (!activity.isFinishing()) {
                    activity.finish();
                }
            }
        }
    }
}
