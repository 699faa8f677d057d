package com.calberio.nassdk.service.play;

/**
 * Address of the app's local HTTP server for remote (relay) files, HLNanoRemoteFileHttpd, which
 * sets both fields when it starts; remotePort is 0 until then.
 */
public class FileUtil {

    public static String remoteIp = "127.0.0.1";

    public static int remotePort;
}
