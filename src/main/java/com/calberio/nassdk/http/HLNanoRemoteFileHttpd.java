package com.calberio.nassdk.http;

import android.net.Uri;
import android.util.Log;

import com.calberio.device.api.DeviceRequestCallback;
import com.calberio.device.api.DeviceResponse;
import com.calberio.nassdk.file.FileItem;
import com.calberio.nassdk.file.RemoteFileItem;
import com.calberio.nassdk.remotefile2.FTInputStream;
import com.calberio.nassdk.service.play.FileUtil;
import com.calberio.network.api.ApiError;
import com.calberio.network.api.ApiException;
import com.calberio.user.api.UserApiImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import fi.iki.elonen.NanoHTTPD;

/**
 * The app's local HTTP server for NAS files reached through the relay (remote mode). Each
 * request opens its own relay stream (FTInputStream) after announcing it to the NAS with
 * playFile, the way RemoteFileItem.getInputStream does, so a player may read several ranges at
 * once. A file is served at http://127.0.0.1:&lt;port&gt;/hl=&lt;URL-encoded NAS path&gt;,
 * with the same Range handling as HLNanoSmbFileHttpd. On start it records its address in
 * FileUtil.remoteIp and FileUtil.remotePort.
 */
public class HLNanoRemoteFileHttpd extends NanoHTTPD {

    private static final String TAG = "HLNanoRemoteFileHttpd";

    private static HLNanoRemoteFileHttpd instance;

    /**
     * Items handed out by getRequestUri, by NAS path; the server needs their device.
     */
    private final Map<String, RemoteFileItem> files = new ConcurrentHashMap<String, RemoteFileItem>();

    private HLNanoRemoteFileHttpd() {
        super(HLNanoSmbFileHttpd.HOST, 0);
    }

    public static synchronized HLNanoRemoteFileHttpd getInstance() {
        if (instance == null) {
            instance = new HLNanoRemoteFileHttpd();
        }
        return instance;
    }

    @Override
    public synchronized void start() throws IOException {
        if (!isAlive()) {
            super.start(SOCKET_READ_TIMEOUT, true);
            FileUtil.remoteIp = HLNanoSmbFileHttpd.HOST;
            FileUtil.remotePort = getListeningPort();
            Log.i(TAG, "listening on " + HLNanoSmbFileHttpd.HOST + ":" + getListeningPort());
        }
    }

    @Override
    public synchronized void stop() {
        super.stop();
    }

    /**
     * The local URL of a remote file; starts the server if it is not running yet.
     */
    public static Uri getRequestUri(FileItem fileItem) {
        HLNanoRemoteFileHttpd server = getInstance();
        try {
            server.start();
        } catch (IOException e) {
            Log.e(TAG, "cannot start the local http server", e);
        }
        String path = fileItem.getPath();
        if (fileItem instanceof RemoteFileItem) {
            server.files.put(path, (RemoteFileItem) fileItem);
        }
        try {
            return Uri.parse("http://" + HLNanoSmbFileHttpd.HOST + ":" + server.getListeningPort()
                    + HLNanoSmbFileHttpd.PATH_PREFIX + URLEncoder.encode(path, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected boolean useGzipWhenAccepted(Response r) {
        return false;
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        RemoteFileItem item = null;
        if (uri != null && uri.startsWith(HLNanoSmbFileHttpd.PATH_PREFIX)) {
            item = files.get(uri.substring(HLNanoSmbFileHttpd.PATH_PREFIX.length()));
        }
        if (item == null || item.isDir()) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found");
        }
        final RemoteFileItem fileItem = item;
        final long size = fileItem.getSize();
        try {
            return HLNanoSmbFileHttpd.serveRange(session, getMimeTypeForFile(fileItem.getName()), size,
                    new HLNanoSmbFileHttpd.StreamOpener() {
                        @Override
                        public InputStream open(long offset) throws IOException {
                            InputStream in = openStream(fileItem, size);
                            in.skip(offset);
                            return in;
                        }
                    });
        } catch (IOException e) {
            Log.e(TAG, "cannot serve " + fileItem.getPath(), e);
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, "Error: " + e.getMessage());
        }
    }

    /**
     * A new relay stream for the file; skip() on it only moves the read position.
     */
    private static InputStream openStream(RemoteFileItem fileItem, long size) {
        int taskId = new Random().nextInt(10000);
        fileItem.getNas().playFile(fileItem.getPath(), taskId, new DeviceRequestCallback() {
            @Override
            public void success(DeviceResponse deviceResponse) {
            }

            @Override
            public void exception(ApiException apiException) {
                Log.e(TAG, "playFile failed for " + fileItem.getPath());
            }

            @Override
            public void error(ApiError apiError) {
                Log.e(TAG, "playFile refused for " + fileItem.getPath());
            }
        });
        return new FTInputStream(UserApiImpl.getInstance().getUserInfo().getUserId(), fileItem.getNas().getSysId(),
                taskId, fileItem.getPath(), size);
    }
}
