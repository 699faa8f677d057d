package com.calberio.nassdk.service.play;

/**
 * Address of the app's local HTTP server for remote (relay) files, HLNanoRemoteFileHttpd; it
 * sets both fields when it starts. URLs have the shape
 * http://remoteIp:remotePort/hl=&lt;URL-encoded path&gt;.
 */
public class FileUtil {

    public static String remoteIp = "127.0.0.1";

    public static int remotePort;
}
