package com.allarel.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import com.allarel.AppDriver;
import com.allarel.R;
import com.allarel.StandIns;
import com.calberio.nassdk.SingletonSetting;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.concurrent.atomic.AtomicReference;

/** Test support for the backup and camera jobs: from a LAN admin login to a tool's screen. */
public final class JobSteps {
    private JobSteps() {
    }

    /** LAN admin login into Home, then its Tools tab. */
    public static HomeActivity toolsTab() {
        HomeActivity home = AppDriver.loginLan("admin", "admin");
        StandIns.idleUntil("NAS session", () -> SingletonSetting.getInstance().getCurrentDevice() != null
                && SingletonSetting.getInstance().getCurrentDevice().isLogin());
        home.findViewById(R.id.ll_tools).performClick();
        return home;
    }

    /** Taps a view of the Tools tab and opens the screen it starts (after the NAS's answer). */
    public static <A extends Activity> A open(Activity from, int entry, Class<A> screen) {
        from.findViewById(entry).performClick();
        return follow(from, screen);
    }

    /** The next screen an activity starts, once it has started it. */
    public static <A extends Activity> A follow(Activity from, Class<A> screen) {
        AtomicReference<Intent> next = new AtomicReference<>();
        StandIns.idleUntil(screen.getSimpleName() + " started", () -> {
            next.compareAndSet(null, shadowOf(from).getNextStartedActivity());
            return next.get() != null;
        });
        assertEquals(screen.getName(), next.get().getComponent().getClassName());
        return Robolectric.buildActivity(screen, next.get()).setup().get();
    }

    /**
     * Builds a service as the host would and hands its binder to the next bindService for it
     * (Robolectric connects binders only when told which).
     */
    public static <S extends Service> ServiceController<S> bindable(Class<S> cls) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, cls);
        ServiceController<S> controller = Robolectric.buildService(cls, intent).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls),
                controller.get().onBind(intent));
        return controller;
    }

    /** Follows the screen's startService for the service (passing others by), as the host would. */
    public static void started(ServiceController<?> service) {
        String name = service.get().getClass().getName();
        StandIns.idleUntil(name + " started", () -> {
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            return started != null && name.equals(started.getComponent().getClassName());
        });
        service.startCommand(0, 1);
    }

    /** A finger tap (down and up) on a view that reads touches. */
    public static void tap(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
    }
}
