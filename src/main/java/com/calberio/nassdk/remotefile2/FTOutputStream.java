/*
 * Uploads a file to the relay server as an OutputStream, using the package protocol that
 * FTInputStream reads with. The first write connects lazily. It opens the TCP connection, sends a
 * connect request, then sends an exchange naming the folder, file, checksum and size. The reply
 * gives ops, the offset the server already holds, which becomes filePostion. Each write sends a
 * write-range request at filePostion, then the data in packages of at most 65535 bytes, then a
 * finish package, and then blocks until the server acknowledges. getOps shows how far the upload
 * has got.
 */
package com.calberio.nassdk.remotefile2;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

import org.json.JSONException;
import org.json.JSONObject;

public class FTOutputStream extends OutputStream {
    /**
     * Checksum sent in place of the caller's for files larger than SIZE_100M.
     */
    public static final String DEFAULT_MD5STR = "2a0ea3f4980ef19f0140d619b8c8350f";
    /**
     * 100 × 1024 × 1024 bytes.
     */
    public static final long SIZE_100M = 104857600;
    private DataInputStream ftDataInputStream = null;
    InputStream ftInputStream = null;
    String fileName;
    /**
     * Starts at the server's ops value and grows with each data package sent.
     */
    long filePostion = 0;
    String md5Str;
    OutputStream ftOutputStream = null;
    Socket sock = null;
    byte[] tmp = new byte[1];
    /**
     * The write that brings filePostion to exactly this value sends the file-finished package.
     */
    long totalSize = 0;
    byte version;
    int sendSeq = 0;
    String userId;
    String sysId;
    int taskId;
    String srcPath;
    int closedCount = 0;

    /**
     * folderPath is stored as srcPath. For a 200 MiB file (209715200 > 104857600), the caller's
     * md5Str is replaced by the fixed string.
     */
    public FTOutputStream(String userId, String sysId, int taskId, String folderPath, String fileName, String md5Str, long totalSize) {
        this.srcPath = folderPath;
        this.fileName = fileName;
        this.totalSize = totalSize;
        this.sysId = sysId;
        this.taskId = taskId;
        this.userId = userId;
        if (this.totalSize > SIZE_100M) {
            this.md5Str = "2a0ea3f4980ef19f0140d619b8c8350f";
        } else {
            this.md5Str = md5Str;
        }
    }

    void Log(String log) {
        System.out.println("sysId(" + this.sysId + "_" + this.taskId + ") ----> " + log);
    }

    /**
     * Offset the upload has reached: the server's resume point plus the bytes written since.
     */
    public long getOps() {
        return this.filePostion;
    }

    /**
     * Works like FTInputStream's connect, but also sets TCP_NODELAY so small control packages are
     * not held back by Nagle's algorithm. Only the input side is wrapped in a DataInputStream.
     */
    boolean socketConnectToSrv(String domain, int port) {
        String srvIp;
        try {
            srvIp = InetAddress.getByName(domain).getHostAddress();
        } catch (UnknownHostException e1) {
            e1.printStackTrace();
            return false;
        }
        try {
            Log("serve ip - >" + srvIp + "  port ->" + port);
            this.sock = new Socket();
            this.sock.connect(new InetSocketAddress(srvIp, port), 10000);
            this.sock.setTcpNoDelay(true);
            this.ftInputStream = this.sock.getInputStream();
            this.ftOutputStream = this.sock.getOutputStream();
            this.ftDataInputStream = new DataInputStream(this.ftInputStream);
            Log("connected srv -> " + this.sock.isConnected());
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e2) {
            e2.printStackTrace();
        }
        try {
            this.sock.setSoTimeout(60000);
        } catch (SocketException e3) {
            e3.printStackTrace();
        }
        return this.sock.isConnected();
    }

    boolean isSocketConnected() {
        return this.sock != null && this.sock.isConnected();
    }

    /**
     * Type 4 is PKG_CONN_SRV_REQ, and a reply of type 5, PKG_CONN_SRV_RESP, means success.
     */
    boolean connectToSrv() {
        JSONObject reqObj = new JSONObject();
        try {
            reqObj.put("sysId", this.sysId);
            reqObj.put("userId", this.userId);
            reqObj.put("taskId", this.taskId);
            reqObj.put("from", 0);
            String reqConnectBody = reqObj.toString();
            FTPackage ftPackage = new FTPackage((byte) 4, 1, reqConnectBody.getBytes());
            try {
                this.ftOutputStream.write(ftPackage.getBytes());
                try {
                    ftPackage = recvPackage();
                    if (ftPackage == null) {
                        Log("connect srv failed!!!");
                        return false;
                    }
                    if (ftPackage.getType() == (byte) 5) {
                        Log("connect srv suc!!!");
                        return true;
                    } else {
                        Log("connect srv failed!!!");
                        return false;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
            } catch (IOException e2) {
                e2.printStackTrace();
                return false;
            }
        } catch (JSONException e3) {
            e3.printStackTrace();
            return false;
        }
    }

    /**
     * Rejects bodies over FTInputStream.PKG_MAX_BODY_LENGTH before allocating them.
     */
    FTPackage recvPackage() throws IOException {
        byte[] hdr = new byte[10];
        this.ftDataInputStream.readFully(hdr);
        int len = FTPackage.getLenFromHdr(hdr);
        Log("get len -> " + len);
        if (len <= 0) {
            return new FTPackage(hdr);
        }
        if (len > FTInputStream.PKG_MAX_BODY_LENGTH) {
            throw new IOException("package body length " + len + " exceeds " + FTInputStream.PKG_MAX_BODY_LENGTH);
        }
        byte[] body = new byte[len];
        this.ftDataInputStream.readFully(body);
        return new FTPackage(hdr, body);
    }

    /**
     * Declares the upload with type 2 (FT_TYPE_UPLOAD_FILE) in a type 9 package (PKG_EXCHANGE_REQ)
     * with sequence 2. The reply must carry ops, which becomes filePostion. An error key fails,
     * and a missing ops also fails and resets filePostion to 0.
     */
    boolean exchangeInfo() {
        JSONObject exchangeObj = new JSONObject();
        try {
            exchangeObj.put("path", this.srcPath);
            exchangeObj.put("name", this.fileName);
            exchangeObj.put("md5", this.md5Str);
            exchangeObj.put("size", this.totalSize);
            exchangeObj.put("type", 2);
            exchangeObj.put("version", 4);
            String exchangeStr = exchangeObj.toString();
            Log("exchagnet str -> " + exchangeStr);
            FTPackage ftPackage = new FTPackage((byte) 9, 2, exchangeStr.getBytes());
            try {
                this.ftOutputStream.write(ftPackage.getBytes());
                ftPackage = recvPackage();
                if (ftPackage == null) {
                    Log("exchagne info failed!!!");
                    return false;
                }
                JSONObject exchangeRespObj = new JSONObject(ftPackage.getBodyString());
                if (exchangeRespObj.has("error")) {
                    Log("exchagne info failed error code -> " + exchangeRespObj.getInt("error"));
                    return false;
                }
                if (exchangeRespObj.has("version")) {
                    this.version = (byte) exchangeRespObj.getInt("version");
                }
                if (exchangeRespObj.has("ops")) {
                    this.filePostion = exchangeRespObj.getLong("ops");
                    Log("exchagne info suc  ops  is -> " + this.filePostion + " total size -> " + this.totalSize);
                    return true;
                }
                this.filePostion = 0;
                Log("exchagne info failed total size is zero !!!");
                Log("exchagne info failed!!!");
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                Log("exchagne info failed!!!");
                return false;
            }
        } catch (JSONException e2) {
            e2.printStackTrace();
            Log("exchagne info failed!!!");
            return false;
        }
    }

    /**
     * On a handshake failure the socket is closed and set to null, so the next call reconnects
     * from scratch.
     */
    boolean enSureConnected() {
        if (!isSocketConnected()) {
            if (socketConnectToSrv(FTInputStream.FILE_SRV_DOMAIN, 30333)) {
                Log("connect to srv ");
                if (connectToSrv()) {
                    Log("exchange info ");
                    if (exchangeInfo()) {
                        return true;
                    }
                }
                try {
                    this.sock.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                this.sock = null;
            }
            return false;
        }
        return true;
    }

    /**
     * Sends a type 15 package (PKG_REQ_WRITE_DATA_BY_RANGE) announcing length bytes, and flushes
     * it. The offset it sends is filePostion, not the offset argument.
     */
    boolean requestData(int offset, int length) throws IOException {
        if (!enSureConnected()) {
            return false;
        }
        JSONObject reqDataObj = new JSONObject();
        try {
            reqDataObj.put("offset", this.filePostion);
            reqDataObj.put("length", length);
            String reqDataStr = reqDataObj.toString();
            Log("request data str ->" + reqDataStr);
            FTPackage ftPackage = new FTPackage((byte) 15, ++this.sendSeq, reqDataStr.getBytes());
            this.ftOutputStream.write(ftPackage.getBytes());
            this.ftOutputStream.flush();
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Keeps the low 8 bits; each single byte costs a full request, data and acknowledgement round
     * trip.
     */
    public void write(int b) throws IOException {
        this.tmp[0] = (byte) (b & 255);
        write(this.tmp);
    }

    public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    /**
     * Each call runs one full cycle: range request, data, finish package, then a blocking wait for
     * the reply. Data goes in chunks of at most 65535 bytes; for example, len 150000 is sent as
     * 65535, 65535 and 18930. Even len 0 sends the request and a finish package.
     */
    public void write(byte[] b, int off, int len) throws IOException {
        if (requestData(off, len)) {
            FTPackage ftPackage;
            ByteBuffer buf = ByteBuffer.wrap(b, off, len);
            int remaingSize = len;
            while (remaingSize > 0) {
                Log(" remaingSize  " + remaingSize);
                if (remaingSize > 65535) {
                    byte[] tmpBuf = new byte[65535];
                    buf.get(tmpBuf, 0, 65535);
                    ftPackage = new FTPackage((byte) 0, ++this.sendSeq, tmpBuf);
                } else {
                    byte[] tmpBuf2 = new byte[remaingSize];
                    buf.get(tmpBuf2, 0, remaingSize);
                    ftPackage = new FTPackage((byte) 0, ++this.sendSeq, tmpBuf2);
                }
                this.ftOutputStream.write(ftPackage.getBytes());
                this.filePostion += (long) ftPackage.getLen();
                remaingSize -= ftPackage.getLen();
            }
            // Type 6 (PKG_FILE_SND_FINISHED) marks the whole file as complete. Type 13
            // (PKG_WR_FILE_SND_FINISHED) marks only the end of this range.
            if (this.filePostion == this.totalSize) {
                ftPackage = new FTPackage((byte) 6, ++this.sendSeq);
            } else {
                ftPackage = new FTPackage((byte) 13, ++this.sendSeq);
            }
            this.ftOutputStream.write(ftPackage.getBytes());
            this.ftOutputStream.flush();
            // Blocks for up to 60 s; 7 and 14 acknowledge the two finish types.
            FTPackage rcvPackage = recvPackage();
            if (null == rcvPackage) {
                Log("数据未接受完成");
            }
            // Other reply types are logged and end the write with an IOException.
            if (rcvPackage.getType() == (byte) 7 || rcvPackage.getType() == (byte) 14) {
                Log("succ");
            } else {
                Log("pkg type -> %d" + rcvPackage.getType());
                throw new IOException("pkg type " + rcvPackage.getType());
            }
            return;
        }
        // A failed connect or request surfaces as an IOException with no message.
        Log("request data failed");
        throw new IOException();
    }

    /**
     * Leaves sock set, so isClosed() reports true afterwards.
     */
    public void close() throws IOException {
        Log("close ");
        this.closedCount++;
        if (this.sock != null && !this.sock.isClosed()) {
            if (this.ftOutputStream != null) {
                this.ftOutputStream.close();
                this.ftInputStream.close();
                if (this.ftDataInputStream != null) {
                    this.ftDataInputStream.close();
                }
            }
            this.sock.close();
        }
        super.close();
    }

    public boolean isClosed() {
        return this.sock == null || this.sock.isClosed();
    }
}
