package com.calberio.nassdk.service.play;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.calberio.nassdk.http.HLNanoRemoteFileHttpd;
import com.calberio.nassdk.http.HLNanoSmbFileHttpd;
import com.calberio.utils.ThreadManager;

import java.io.IOException;

/**
 * Runs the app's local HTTP servers, through which players and viewers read NAS files:
 * HLNanoSmbFileHttpd (LAN) and HLNanoRemoteFileHttpd (relay). HomeActivity starts it; starting
 * it again while the servers run changes nothing. The servers stop with the service.
 */
public class PlayFileService extends Service {

    private static final String TAG = "PlayFileService";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ThreadManager.exec(new Runnable() {
            @Override
            public void run() {
                try {
                    HLNanoSmbFileHttpd.getInstance().start();
                    HLNanoRemoteFileHttpd.getInstance().start();
                } catch (IOException e) {
                    Log.e(TAG, "cannot start the local http server", e);
                }
            }
        });
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        HLNanoSmbFileHttpd.getInstance().stop();
        HLNanoRemoteFileHttpd.getInstance().stop();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
