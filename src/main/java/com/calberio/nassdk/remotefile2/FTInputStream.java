/*
 * Reads a remote file over a TCP connection to a relay server, as an InputStream. The connection
 * is opened lazily: the first read calls requestData. Through enSureConnected, that resolves and
 * connects the socket, sends a connect request, and then sends an exchange request naming the
 * file, whose reply supplies totalSize. Each read sends one range request at filePostion, then
 * gathers data packages into the caller's buffer until a control package ends the range. seek and
 * skip only move filePostion, so they take effect at the next range request.
 */
package com.calberio.nassdk.remotefile2;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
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

public class FTInputStream extends InputStream{
    byte version;
    /**
     * Pre-incremented for each range request and acknowledgement, so the first carries 1; the
     * connect and exchange packages use the fixed numbers 1 and 2.
     */
    int sendSeq = 0;
    /**
     * Preset by the five-argument constructor, but replaced by the size in the exchange reply.
     */
    long totalSize = 0;
    /**
     * Remote offset of the next byte to fetch; each data package moves it forward by its length.
     */
    long filePostion = 0;
    String userId;
    String sysId;
    int taskId = 0;
    String srcPath;
    /**
     * Set by the file-finished package; after that every read returns -1 without contacting the
     * server.
     */
    boolean isFeof = false;
    Socket sock = null;
    InputStream ftInputStream = null;
    OutputStream ftOutputStream = null;
    byte[] tmp = new byte[1];
    /**
     * Relay host, taken from the nas.relay.host system property when it is set, else the built-in
     * default; FTOutputStream uses it too.
     */
    final static String FILE_SRV_DOMAIN = System.getProperty("nas.relay.host", "transfer.example");
    final static int FILE_SRV_PORT = 30333;
    final static int CONNECT_SRV_TIMEOUT = 10000;
    /**
     * 60 × 1000 = 60000 ms; a blocked readFully fails with SocketTimeoutException after this long
     * without data.
     */
    final static int RECV_DATA_TIMEOUT = (60 * 1000);
    final static int FT_TYPE_UPLOAD_FILE = 2;
    final static int FT_TYPE_ONLINE = 4;
    /**
     * Header type codes. read() switches on the raw values 0, 6, 13 and (byte) -1, which equal
     * PKG_DATA, PKG_FILE_SND_FINISHED, PKG_WR_FILE_SND_FINISHED and PKG_CLOSE.
     */
    final static byte PKG_DATA = 0;
    final static byte PKG_REQ_DATA = 1;
    final static byte PKG_REQ_NEXT = 2;
    final static byte PKG_SND_GROUP_FINISHED = 3;
    final static byte PKG_CONN_SRV_REQ = 4;
    final static byte PKG_CONN_SRV_RESP = 5;
    final static byte PKG_FILE_SND_FINISHED = 6;
    final static byte PKG_FILE_RCV_FINISHED = 7;
    final static byte PKG_REQ_CURRENT = 8;
    final static byte PKG_EXCHANGE_REQ = 9;
    final static byte PKG_EXCHANGE_RESP = 10;
    final static byte PKG_REQ_READ_DATA_BY_RANGE = 11;
    final static byte PKG_RESP_READ_DATA_BY_RANGE = 12;
    final static byte PKG_WR_FILE_SND_FINISHED = 13;
    final static byte PKG_WR_FILE_RCV_FINISHED = 14;
    final static byte PKG_REQ_WRITE_DATA_BY_RANGE = 15;
    final static byte PKG_RESP_WRITE_DATA_BY_RANGE = 16;
    final static byte PKG_SEEK_FP = 17;
    /**
     * The cast turns 255 into the byte -1, the value read() matches for a close package.
     */
    final static byte PKG_CLOSE = ((byte) 255);
    /**
     * Largest body recvPackage accepts, and the chunk size FTOutputStream splits writes into.
     */
    final static int PKG_MAX_BODY_LENGTH = 65535;
    private DataInputStream ftDataInputStream;
    private DataOutput ftDataOutStream;
    int closedCount = 0;

    /**
     * Only stores the identifiers; no connection is made until the first read.
     */
    public FTInputStream(String userId, String sysId, int taskId, String srcPath) {
        this.userId = userId;
        this.sysId = sysId;
        this.taskId = taskId;
        this.srcPath = srcPath;
    }

    public FTInputStream(String userId, String sysId, int taskId, String srcPath, long total) {
        this(userId, sysId, taskId, srcPath);
        this.totalSize = total;
    }

    public boolean isClosed() {
        return this.sock == null || this.sock.isClosed();
    }

    /**
     * Returns false at once if DNS lookup fails. It connects with a 10000 ms timeout, but a
     * connect IOException is only printed, so the final isConnected() check is what reports
     * failure.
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
            this.ftInputStream = this.sock.getInputStream();
            this.ftOutputStream = this.sock.getOutputStream();
            this.ftDataInputStream = new DataInputStream(this.ftInputStream);
            this.ftDataOutStream = new DataOutputStream(this.ftOutputStream);
            Log("connected srv -> " + this.sock.isConnected());
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e2) {
            e2.printStackTrace();
        }
        try {
            this.sock.setSoTimeout(RECV_DATA_TIMEOUT);
        } catch (SocketException e3) {
            e3.printStackTrace();
        }
        return this.sock.isConnected();
    }

    boolean isSocketConnected() {
        return this.sock != null && this.sock.isConnected();
    }

    void Log(String log) {
        System.out.println("sysId(" + this.sysId + "_" + this.taskId + ") ----> " + log);
    }

    /**
     * Reads a fixed 10-byte header, then a body of the length the header gives. readFully throws
     * EOFException if the server closes first.
     */
    FTPackage recvPackage() throws IOException {
        byte[] hdr = new byte[10];
        this.ftDataInputStream.readFully(hdr);
        int len = FTPackage.getLenFromHdr(hdr);
        Log("get len -> " + len);
        // A zero or negative length means a header-only package, such as a finish or close signal.
        if (len <= 0) {
            return new FTPackage(hdr);
        }
        // Stops a corrupt header from causing a huge allocation; for example, 70000 > 65535 throws
        // before any body is read.
        if (len > PKG_MAX_BODY_LENGTH) {
            throw new IOException("package body length " + len + " exceeds " + PKG_MAX_BODY_LENGTH);
        }
        byte[] body = new byte[len];
        Log("body.length " + body.length);
        this.ftDataInputStream.readFully(body);
        return new FTPackage(hdr, body);
    }

    /**
     * Sends sysId, userId, taskId and from=0 as JSON in a PKG_CONN_SRV_REQ package with sequence
     * 1. It succeeds only if the reply type is PKG_CONN_SRV_RESP; JSON and I/O errors are printed
     * and return false.
     */
    boolean connectToSrv() {
        JSONObject reqObj = new JSONObject();
        try {
            reqObj.put("sysId", this.sysId);
            reqObj.put("userId", this.userId);
            reqObj.put("taskId", this.taskId);
            reqObj.put("from", 0);
            String reqConnectBody = reqObj.toString();
            Log("req str -> " + reqConnectBody);
            FTPackage ftPackage = new FTPackage((byte) PKG_CONN_SRV_REQ, 1, reqConnectBody.getBytes());
            try {
                this.ftDataOutStream.write(ftPackage.getBytes());
                try {
                    ftPackage = recvPackage();
                    if (ftPackage == null) {
                        Log("connect srv failed!!!");
                        return false;
                    }
                    if (ftPackage.getType() == PKG_CONN_SRV_RESP) {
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
     * Names the file with type FT_TYPE_ONLINE and version 4. The JSON reply fails on an error key,
     * stores version when present, and must carry size, which becomes totalSize.
     */
    boolean exchangeInfo() {
        JSONObject exchangeObj = new JSONObject();
        try {
            exchangeObj.put("filePath", this.srcPath);
            exchangeObj.put("type", FT_TYPE_ONLINE);
            exchangeObj.put("version", 4);
            String exchangeStr = exchangeObj.toString();
            Log("exchagnet str -> " + exchangeStr);
            FTPackage ftPackage = new FTPackage((byte) PKG_EXCHANGE_REQ, 2, exchangeStr.getBytes());
            try {
                // Written to the raw socket stream; connectToSrv writes through the DataOutput
                // wrapper over the same stream.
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
                if (exchangeRespObj.has("size")) {
                    this.totalSize = exchangeRespObj.getLong("size");
                    Log("exchagne info suc total size is -> " + this.totalSize);
                    return true;
                }
                this.totalSize = 0;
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
     * Sends a range request for length bytes from filePostion + offset without waiting for the
     * data, which read() collects. read passes offset 0, so with filePostion 8192 and len 4096 the
     * JSON is offset 8192, length 4096.
     */
    boolean requestData(int offset, int length) throws IOException {
        if (!enSureConnected()) {
            return false;
        }
        JSONObject reqDataObj = new JSONObject();
        try {
            reqDataObj.put("offset", this.filePostion + ((long) offset));
            reqDataObj.put("length", length);
            String reqDataStr = reqDataObj.toString();
            Log("request data str ->" + reqDataStr);
            FTPackage ftPackage = new FTPackage((byte) PKG_REQ_READ_DATA_BY_RANGE, ++this.sendSeq, reqDataStr.getBytes());
            this.ftDataOutStream.write(ftPackage.getBytes());
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The handshake runs only when no socket is connected. Any failed step drops the socket, so
     * the next call starts again from the TCP connect.
     */
    boolean enSureConnected() {
        if (!isSocketConnected()) {
            if (socketConnectToSrv(FILE_SRV_DOMAIN, FILE_SRV_PORT)) {
                Log("connect to srv ");
                if (connectToSrv()) {
                    Log("exchange info ");
                    if (!exchangeInfo()) {
                        closeSocket();
                        return false;
                    }
                    return true;
                }
            }
            closeSocket();
            return false;
        }
        return true;
    }

    /**
     * Setting sock to null makes isSocketConnected report false, so the next enSureConnected
     * reconnects.
     */
    private void closeSocket() {
        if (this.sock != null) {
            try {
                this.sock.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            this.sock = null;
        }
    }

    /**
     * Masks the byte to 0..255 so that data 0xFF is not mistaken for end of stream; a result of 0
     * or -1 bytes gives -1.
     */
    public int read() throws IOException {
        int n = read(this.tmp);
        return n > 0 ? (this.tmp[0] & 0xFF) : -1;
    }

    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    /**
     * Returns the bytes received for one range, which may be fewer than len, or -1. It keeps
     * taking packages until a non-data one arrives. For example, len 4096 answered by data
     * packages of 4000 and 96 bytes and then type 13 returns 4096 and moves filePostion by 4096.
     */
    public synchronized int read(byte[] b, int off, int len) throws IOException {
        int remaingSize;
        boolean finished;
        if (this.isFeof) {
            return -1;
        }
        if (requestData(0, len)) {
            remaingSize = len;
            finished = false;
            // The wrapper covers off to off + len, so put writes only into the caller's window.
            ByteBuffer buf = ByteBuffer.wrap(b, off, len);
            while (!finished) {
                FTPackage resp;
                Log("recv ftpackage remainSize -> " + remaingSize);
                FTPackage ftPackage = recvPackage();
                if (ftPackage == null) {
                    Log("recved ftpackage is null   len" + len);
                    return len - remaingSize;
                }
                Log("recved ft package type ->  " + ((int) ftPackage.getType()) + " , len -> " + ftPackage.getLen());
                switch (ftPackage.getType()) {
                    case (byte) -1:
                        close();
                        finished = true;
                        break;
                    case (byte) 0:
                        if (ftPackage.len > 0) {
                            // Keeps the appended body within the space still free; a larger
                            // package throws instead of writing past it.
                            if (ftPackage.len > remaingSize) {
                                throw new IOException("package length " + ftPackage.len + " exceeds requested " + remaingSize);
                            }
                            this.filePostion += (long) ftPackage.len;
                            remaingSize -= ftPackage.len;
                            buf.put(ftPackage.getBody());
                            break;
                        }
                        break;
                    // File fully sent: acknowledge it and mark end of file. This call still
                    // returns its bytes, and the next call returns -1.
                    case (byte) 6:
                        resp = new FTPackage(PKG_FILE_RCV_FINISHED, ++this.sendSeq);
                        this.ftDataOutStream.write(resp.getBytes());
                        Log(" recv PKG_FILE_SND_FINISHED pkg resp type is -> " + resp.getType() + " ,hdr len  -> " + resp.getLen() + " byte size -> " + resp.getBytes().length);
                        this.isFeof = true;
                        finished = true;
                        break;
                    // Range done: acknowledge it and end this read without marking end of file.
                    case (byte) 13:
                        Log(" recv PKG_WR_FILE_SND_FINISHED pkg ");
                        resp = new FTPackage(PKG_WR_FILE_RCV_FINISHED, ++this.sendSeq);
                        Log(" recv PKG_WR_FILE_RCV_FINISHED pkg resp type is -> " + resp.getType() + " ,hdr len  -> " + resp.getLen() + " byte size -> " + resp.getBytes().length);
                        this.ftDataOutStream.write(resp.getBytes());
                        finished = true;
                        break;
                    default:
                        finished = true;
                        Log(" recv error pkg -> " + ((int) ftPackage.getType()) + " len -> " + ftPackage.getLen());
                        break;
                }
            }
            // Pushes out any acknowledgement written in the loop.
            this.ftOutputStream.flush();
            Log(" read size -> " + (len - remaingSize));
            return len - remaingSize;
        }
        Log("request data failed");
        return -1;
    }

    /**
     * Only positive values are taken, so seek(0) leaves the position as it is; the position is
     * returned either way.
     */
    public long seek(long n) throws IOException {
        if (n > 0) {
            this.filePostion = n;
        }
        return this.filePostion;
    }

    /**
     * Does not contact the server or check totalSize; from 100, skip(50) makes the position 150
     * and returns 50.
     */
    public long skip(long n) throws IOException {
        Log("skip -> " + n);
        if (n <= 0) {
            return 0;
        }
        this.filePostion += n;
        return n;
    }

    /**
     * Leaves sock set, so isClosed() returns true afterwards.
     */
    public void close() throws IOException {
        Log("close ");
        this.closedCount++;
        if (!(this.sock == null || this.sock.isClosed())) {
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

    public int available() throws IOException {
        // totalSize 1000 and filePostion 400 give 600.
        return (int) (this.totalSize - this.filePostion);
    }
}
