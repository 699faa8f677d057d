package com.calberio.nassdk.utils;

import com.calberio.nassdk.callback.AppDownloadCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;

/**
 * Downloads a URL into a folder over HTTP. download blocks, so it runs on a worker thread; the
 * callback is called on that thread.
 */
public class HttpDownload {

    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;

    /**
     * Saves url into destDir under the last segment of the URL path (for example
     * "http://host/app/NAS_1.7.2.apk?x=1" gives "NAS_1.7.2.apk"), replacing any file of that name.
     * Reports onTotalSize once, then onCurrentSize and onProgress (0-100, each time the
     * percentage changes) as bytes arrive, and onFinished(File) at the end. Any failure, including
     * an HTTP status other than 200, ends in onError(exception) instead.
     */
    public static void download(String url, String destDir, AppDownloadCallBack callBack) {
        HttpURLConnection conn = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setInstanceFollowRedirects(true);
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            long total = conn.getContentLength();
            callBack.onTotalSize(total);

            File dir = new File(destDir);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File file = new File(dir, getFileName(conn.getURL().getPath()));
            in = conn.getInputStream();
            out = new FileOutputStream(file);
            byte[] buf = new byte[8192];
            long current = 0;
            int lastProgress = -1;
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
                current += n;
                callBack.onCurrentSize(current);
                if (total > 0) {
                    int progress = (int) (current * 100 / total);
                    if (progress != lastProgress) {
                        lastProgress = progress;
                        callBack.onProgress(progress);
                    }
                }
            }
            out.flush();
            out.close();
            out = null;
            if (total > 0 && current != total) {
                throw new IOException("incomplete download: " + current + " of " + total + " bytes");
            }
            if (lastProgress != 100) {
                callBack.onProgress(100);
            }
            callBack.onFinished(file);
        } catch (Exception e) {
            e.printStackTrace();
            callBack.onError(e);
        } finally {
            closeQuietly(in);
            closeQuietly(out);
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static String getFileName(String urlPath) throws IOException {
        String name = urlPath == null ? "" : urlPath.substring(urlPath.lastIndexOf('/') + 1);
        name = URLDecoder.decode(name, "UTF-8");
        if (name.length() == 0 || name.equals(".") || name.equals("..") || name.contains("/")) {
            name = "download";
        }
        return name;
    }

    private static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
