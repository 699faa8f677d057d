/*
 * An InputStream whose opening, reading, skipping and closing are done by native code from the
 * "fileTransport" library. Each constructor stores either LAN or broker connection details and
 * then calls mediumInit. mediumInit passes those fields to the matching native setup call and
 * keeps its int result in mediumPoint. The byte-array and single-byte reads both end in the native
 * three-argument read.
 */
package com.calberio.file.transport;

import java.io.IOException;
import java.io.InputStream;

public class HLFileInputStream extends InputStream {
    private long mediumPoint = 0;
    private long taskPoint = 0;
    private long filePoint = 0;
    String   lanHost;
    int      lanPort;
    int      taskId;
    String   filePath;
    boolean  isRemote;
    String   brokerHost;
    int      brokerPort;
    String   sysId;
    String   userId;
     
     
    public HLFileInputStream(String lanHost, int lanPort, int id, String filePath) throws IOException {
        this.lanHost = lanHost;
        this.lanPort = lanPort;
        this.taskId = id;
        this.filePath = filePath;
        isRemote = false;
        // mediumInit reads the fields set above, so it must come last; its IOException escapes the
        // constructor.
        mediumInit();
    }
     
    public HLFileInputStream(String brokerHost, int brokerPort, String sysId, String userId, int id, String filePath) throws IOException {
        this.brokerHost = brokerHost;
        this.brokerPort = brokerPort;
        this.sysId = sysId;
        this.userId = userId;
        this.taskId = id;
        this.filePath = filePath;
        isRemote = true;
        mediumInit();
    }
     
    private void mediumInit() throws IOException {
        // isRemote picks which group of fields the native setup receives; the other group stays
        // null or zero.
        if (isRemote) {
            mediumPoint = remoteMediumInit(brokerHost, brokerPort, sysId, userId, taskId, filePath);
        } else {
            mediumPoint = lanMediumInit(lanHost,lanPort,taskId,filePath);
        }
    }
     
    public int read(byte[] buffer) throws IOException {
        // Reads into the whole array by passing offset 0 and the full length to the native read.
        return read(buffer, 0, buffer.length);
    }
     
    public int read() throws IOException {
        byte[] tmp = new byte[1];
        if (read(tmp) < 0) {
            return -1;
        }
        // Masking with 0xFF maps a signed byte to 0-255, so byte -1 returns 255 and cannot be
        // mistaken for end of stream.
        return tmp[0] & 0xFF;
    }
     
    static {
        // Runs once when the class is loaded, before any native method can be called; if the
        // library is missing, an UnsatisfiedLinkError is thrown.
        System.loadLibrary("fileTransport");
    }
    private native int lanMediumInit(String lanHost, int lanPort,int id, String filePath) throws IOException;
    private native int remoteMediumInit(String brokerHost, int brokerPort,String sysId, String userId,int id, String filePath) throws IOException;
    public native void close()throws IOException;
    public native int read(byte[] buffer, int offset, int length) throws IOException;
    public native long skip(long byteCount)throws IOException;
}
