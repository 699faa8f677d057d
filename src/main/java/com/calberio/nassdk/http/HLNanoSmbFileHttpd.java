package com.calberio.nassdk.http;

import android.net.Uri;
import android.util.Log;

import com.calberio.nassdk.NasDevice;
import com.calberio.nassdk.SingletonSetting;
import com.calberio.nassdk.file.FileItem;
import com.calberio.nassdk.file.SMBFileItem;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import fi.iki.elonen.NanoHTTPD;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;

/**
 * The app's local HTTP server for NAS files on the LAN. It streams an SMB file to the media
 * player, the image loader and external viewers, which cannot read smb:// themselves.
 * <p>
 * A file is served at http://127.0.0.1:&lt;port&gt;/hl=&lt;URL-encoded SMB path without
 * "smb://"&gt;. The port is chosen free when the server starts. GET and HEAD are answered with
 * the file's MIME type, Content-Length and "Accept-Ranges: bytes"; a "Range: bytes=" header
 * gives 206 with that part (416 when it starts past the end).
 */
public class HLNanoSmbFileHttpd extends NanoHTTPD {

    private static final String TAG = "HLNanoSmbFileHttpd";

    static final String HOST = "127.0.0.1";

    static final String PATH_PREFIX = "/hl=";

    private static final String SMB_SCHEME = "smb://";

    private static HLNanoSmbFileHttpd instance;

    /**
     * SmbFiles handed out by getRequestUri, by path, so each is read with the credentials of the
     * item it came from (admin, or guest on a "_guest" share).
     */
    private final Map<String, SmbFile> files = new ConcurrentHashMap<String, SmbFile>();

    /**
     * The smb:// paths handed out by getRequestUri; no other path is served.
     */
    private final Set<String> servedPaths = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    private HLNanoSmbFileHttpd() {
        super(HOST, 0);
    }

    public static synchronized HLNanoSmbFileHttpd getInstance() {
        if (instance == null) {
            instance = new HLNanoSmbFileHttpd();
        }
        return instance;
    }

    /**
     * Starts listening unless already running; the threads are daemons.
     */
    @Override
    public synchronized void start() throws IOException {
        if (!isAlive()) {
            super.start(SOCKET_READ_TIMEOUT, true);
            Log.i(TAG, "listening on " + HOST + ":" + getListeningPort());
        }
    }

    @Override
    public synchronized void stop() {
        super.stop();
    }

    /**
     * The local URL of an SMB file, for example
     * http://127.0.0.1:40123/hl=192.168.1.1%2Fsda1%2Fmusic%2Fa+b.mp3 for
     * smb://192.168.1.1/sda1/music/a b.mp3. Starts the server if it is not running yet.
     */
    public static Uri getRequestUri(FileItem fileItem) {
        HLNanoSmbFileHttpd server = getInstance();
        server.ensureStarted();
        String path = fileItem.getPath();
        server.servedPaths.add(SMB_SCHEME + (path.length() >= SMB_SCHEME.length()
                ? path.substring(SMB_SCHEME.length()) : path));
        if (fileItem instanceof SMBFileItem && ((SMBFileItem) fileItem).getSmbFile() != null) {
            server.files.put(path, ((SMBFileItem) fileItem).getSmbFile());
        }
        return Uri.parse("http://" + HOST + ":" + server.getListeningPort() + PATH_PREFIX + encodePath(path));
    }

    /**
     * The URL the video player gets on newer devices. The device offers no other way to share a
     * file here, so it is the same local URL as getRequestUri.
     */
    public static Uri getSharetUri(FileItem fileItem, NasDevice nas) {
        return getRequestUri(fileItem);
    }

    /**
     * path without its scheme ("smb://", or the first six characters of any path), URL-encoded
     * in UTF-8.
     */
    static String encodePath(String path) {
        String bare = path.length() >= SMB_SCHEME.length() ? path.substring(SMB_SCHEME.length()) : path;
        try {
            return URLEncoder.encode(bare, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    void ensureStarted() {
        try {
            start();
        } catch (IOException e) {
            Log.e(TAG, "cannot start the local http server", e);
        }
    }

    @Override
    protected boolean useGzipWhenAccepted(Response r) {
        // Ranges and Content-Length refer to the file's own bytes.
        return false;
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        if (uri == null || !uri.startsWith(PATH_PREFIX)) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found");
        }
        String smbPath = SMB_SCHEME + uri.substring(PATH_PREFIX.length());
        if (!servedPaths.contains(smbPath)) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found");
        }
        try {
            SmbFile file = files.get(smbPath);
            if (file == null) {
                SingletonSetting setting = SingletonSetting.getInstance();
                file = new SmbFile(smbPath, new NtlmPasswordAuthentication(setting.getIp(), setting.getUserName(),
                        setting.getPassWord()));
            }
            if (!file.exists() || file.isDirectory()) {
                return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found");
            }
            final SmbFile smbFile = file;
            return serveRange(session, getMimeTypeForFile(file.getName()), file.length(), new StreamOpener() {
                @Override
                public InputStream open(long offset) throws IOException {
                    InputStream in = smbFile.getInputStream();
                    skipFully(in, offset);
                    return in;
                }
            });
        } catch (IOException e) {
            Log.e(TAG, "cannot serve " + smbPath, e);
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, "Error: " + e.getMessage());
        }
    }

    /**
     * Opens the served file positioned at offset.
     */
    interface StreamOpener {
        InputStream open(long offset) throws IOException;
    }

    /**
     * 200 with the whole file, or 206 with the part a "Range: bytes=a-b", "bytes=a-" or
     * "bytes=-n" header asks for (only the first range of a list is served); 416 when the range
     * starts at or past the end.
     */
    static Response serveRange(IHTTPSession session, String mime, long length, StreamOpener opener) throws IOException {
        String range = session.getHeaders().get("range");
        long start = 0;
        long end = length - 1;
        boolean partial = false;
        if (range != null && range.trim().startsWith("bytes=")) {
            String spec = range.trim().substring("bytes=".length());
            int comma = spec.indexOf(',');
            if (comma >= 0) {
                spec = spec.substring(0, comma);
            }
            int dash = spec.indexOf('-');
            try {
                if (dash == 0) {
                    long suffix = Long.parseLong(spec.substring(1).trim());
                    start = Math.max(0, length - suffix);
                    partial = true;
                } else if (dash > 0) {
                    start = Long.parseLong(spec.substring(0, dash).trim());
                    String last = spec.substring(dash + 1).trim();
                    if (last.length() > 0) {
                        end = Math.min(Long.parseLong(last), length - 1);
                    }
                    partial = true;
                }
            } catch (NumberFormatException e) {
                partial = false;
                start = 0;
                end = length - 1;
            }
            if (partial && (start >= length || start > end)) {
                Response r = newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, MIME_PLAINTEXT, "");
                r.addHeader("Content-Range", "bytes */" + length);
                r.addHeader("Accept-Ranges", "bytes");
                return r;
            }
        }
        long count = partial ? end - start + 1 : length;
        Response r = newFixedLengthResponse(partial ? Response.Status.PARTIAL_CONTENT : Response.Status.OK, mime,
                opener.open(start), count);
        r.addHeader("Accept-Ranges", "bytes");
        if (partial) {
            r.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        return r;
    }

    static void skipFully(InputStream in, long n) throws IOException {
        while (n > 0) {
            long skipped = in.skip(n);
            if (skipped <= 0) {
                if (in.read() < 0) {
                    throw new IOException("end of file before offset");
                }
                skipped = 1;
            }
            n -= skipped;
        }
    }
}
