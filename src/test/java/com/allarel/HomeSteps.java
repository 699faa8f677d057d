package com.allarel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.allarel.activity.HomeActivity;
import com.calberio.nassdk.Disk;
import com.calberio.nassdk.adapter.HLBaseAdapter;
import com.calberio.nassdk.adapter.HLBaseFileItemAdapter;
import com.calberio.nassdk.file.FileItem;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import com.calberio.network.api.ApiCallBack;
import com.calberio.network.api.ApiError;
import com.calberio.network.api.ApiException;
import com.calberio.network.api.ApiResponse;
import com.calberio.user.api.UserApiImpl;
import com.calberio.user.api.UserInfo;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

/** Test helper: Home's disk rows and the file lists of the app's screens, driven by taps. */
public final class HomeSteps {
    private HomeSteps() {
    }

    /** The adapter a (pull-to-refresh) list view shows, once it has one. */
    public static ListAdapter adapterOf(View list) {
        ListView lv = list instanceof PullToRefreshListView ? ((PullToRefreshListView) list).getRefreshableView()
                : (ListView) list;
        ListAdapter a = lv.getAdapter();
        return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
    }

    /**
     * Runs the main looper until the condition holds, its clock going on with real time, so that
     * messages the screens post with a delay are handled as on a phone; fails after 30 s.
     */
    public static void runUntil(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 30000;
        try {
            while (!Boolean.TRUE.equals(condition.call())) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting for " + what);
                }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Puts the phone on Wi-Fi (the NAS's LAN), as the LAN screens expect. */
    public static void onWifi() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Home's disk rows, once the NAS's disks are listed. */
    public static ListAdapter diskRows(HomeActivity home) {
        runUntil("disk rows", () -> {
            View lv = home.findViewById(R.id.lv_home);
            return lv != null && adapterOf(lv) != null && adapterOf(lv).getCount() > 0;
        });
        return adapterOf(home.findViewById(R.id.lv_home));
    }

    /** Taps the row of the disk (e.g. "/sda1") on Home. */
    public static void tapDisk(HomeActivity home, String name) {
        ListAdapter rows = diskRows(home);
        for (int i = 0; i < rows.getCount(); i++) {
            if (((Disk) rows.getItem(i)).getName().equals(name)) {
                View row = rows.getView(i, null, ((PullToRefreshListView) home.findViewById(R.id.lv_home))
                        .getRefreshableView());
                row.findViewById(R.id.rl_device).performClick();
                return;
            }
        }
        throw new AssertionError("no disk " + name);
    }

    /** Opens the disk from Home and waits until its root folder is listed. */
    public static HLBaseFileItemAdapter openDisk(HomeActivity home, String name) {
        tapDisk(home, name);
        runUntil("root of " + name, () -> {
            View lv = home.findViewById(R.id.lv_fileList);
            return lv != null && lv.isShown() && adapterOf(lv) != null
                    && ((HLBaseFileItemAdapter) adapterOf(lv)).getFileItem() != null;
        });
        HLBaseFileItemAdapter files = (HLBaseFileItemAdapter) adapterOf(home.findViewById(R.id.lv_fileList));
        assertEquals(name, "/" + name(files.getFileItem()));
        return files;
    }

    /** A file item's name without a folder's trailing "/". */
    public static String name(Object item) {
        String n = ((FileItem) item).getName();
        return n.endsWith("/") ? n.substring(0, n.length() - 1) : n;
    }

    /** The names a list adapter shows, in order. */
    public static List<String> names(HLBaseAdapter adapter) {
        List<String> names = new ArrayList<>();
        for (Object item : new ArrayList<Object>(adapter.getList())) {
            names.add(name(item));
        }
        return names;
    }

    /** Waits until the adapter shows the folder (its name) and lists the given names. */
    public static void awaitListing(HLBaseFileItemAdapter adapter, String folder, String... shown) {
        runUntil(folder + " listed", () -> adapter.getFileItem() != null
                && folder.equals(name(adapter.getFileItem())) && names(adapter).containsAll(java.util.Arrays.asList(shown)));
    }

    /** The row view of the named item, built by the adapter as the list would build it. */
    public static View row(HLBaseAdapter adapter, View list, String name) {
        int i = names(adapter).indexOf(name);
        if (i < 0) {
            throw new AssertionError(name + " not in " + names(adapter));
        }
        ListView lv = list instanceof PullToRefreshListView ? ((PullToRefreshListView) list).getRefreshableView()
                : (ListView) list;
        View row = adapter.getView(i, null, lv);
        new FrameLayout(lv.getContext()).addView(row);   // a row in a parent, as in the list
        return row;
    }

    /** The NAS stand-in's sysId, from its state file. */
    public static String nasSysId() {
        try {
            File state = new File(StandIns.nasDisk("x").getParentFile().getParentFile(), "state.json");
            return new JSONObject(new String(Files.readAllBytes(state.toPath()), StandardCharsets.UTF_8)).getString("sysId");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Binds the NAS stand-in to the account as BindDeviceActivity4 does; while another test's
     * account holds it (5012) this waits for it to be unbound. Returns its sysId.
     */
    public static String bindTheNas(UserInfo user) {
        String sysId = nasSysId();
        long end = System.currentTimeMillis() + 120000;
        while (true) {
            AtomicReference<Object> reply = new AtomicReference<>();
            UserApiImpl.getInstance().bindDevice(user.getToken(), user.getUserId(), sysId, new ApiCallBack() {
                public void success(ApiResponse r) { reply.set(r.getState()); }
                public void exception(ApiException e) { reply.set(e); }
                public void error(ApiError e) { reply.set(e.getState()); }
            });
            Object o = StandIns.await("bind", reply);
            if (Integer.valueOf(2006).equals(o)) {
                return sysId;
            }
            if (!Integer.valueOf(5012).equals(o) || System.currentTimeMillis() > end) {
                throw new AssertionError("bind: " + o);
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Drags a pull-to-refresh list down from its top, or up from its end, as a finger does. */
    public static void pull(PullToRefreshListView list, boolean up) {
        ListView lv = list.getRefreshableView();
        runUntil("list at its " + (up ? "end" : "top"), () -> {
            lv.scrollListBy(up ? lv.getHeight() : -lv.getHeight());
            return up ? lv.getLastVisiblePosition() == lv.getCount() - 1 : lv.getFirstVisiblePosition() == 0;
        });
        long t = SystemClock.uptimeMillis();
        float x = list.getWidth() / 2f;
        float y = up ? list.getHeight() - 10 : 10;
        float step = up ? -10 : 10;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 50; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x, y + step * i, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, x, y + step * 50, 0));
    }

    /** The screen of the class that the activity started last (other intents, such as a permission request, are passed over), created and shown. */
    public static <T extends Activity> T opened(Activity from, Class<T> cls) {
        runUntil(cls.getSimpleName() + " started", () -> {
            Intent next = shadowOf(from).peekNextStartedActivity();
            if (next != null && (next.getComponent() == null || !next.getComponent().getClassName().equals(cls.getName()))) {
                shadowOf(from).getNextStartedActivity();
                return false;
            }
            return next != null;
        });
        return Robolectric.buildActivity(cls, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    /** The content of the popup window shown last. */
    public static View popup() {
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return p.getContentView();
    }
}
