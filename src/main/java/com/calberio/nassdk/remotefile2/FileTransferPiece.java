/*
 * Moves one whole file over a single TCP connection to a file server, using frames made of a
 * 10-byte header and a body of up to 1014 bytes. The constructor opens the local file: an
 * appending swap file for downloads, or the source file for the other types. start() then runs
 * init(), which connects, logs in with a JSON frame (type 4, answered by 5) and exchanges JSON
 * (type 9, answered by 10) to settle the protocol version and resume offset, and then runs
 * download() or upload(). Playback (type 4) runs init() in the constructor and serves ranged reads
 * through playFileOnlineRead. Progress lives in one status bit set, and setError leaves only the
 * error bit, which ends every loop that polls isRunning.
 */
package com.calberio.nassdk.remotefile2;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * transfer piece of file
 * one transfer piece related to one tcp connection which downloads or uploads a file by size and start position of the file
 */
public class FileTransferPiece {

    /**
     * The one connection for this piece; connect() assigns it, and the reconnect reply handled in
     * exchangeInfo replaces it.
     */
    Socket sock;
    /**
     * Starts at 1 and is then overwritten by the server's "version" (0 when absent); 0 selects the
     * per-group request/reply flow in download and upload.
     */
    byte protoVersion;
    int taskId;
    int pieceNum;
    int networkProto;

    /**
     * Bit set: 0 connected, 1 info exchanged, 2 running, 5 transfer finished, 7 error; read
     * through the is* methods.
     */
    int status;
    /**
     * Code from the last setError; download() and upload() return it.
     */
    int error;

    OutputStream out;
    InputStream in;

    long pieceStartPostion;
    long pieceLength;
    long pieceEndPostion;
    /**
     * File bytes written or read so far. For downloads it starts at the swap file's length and is
     * sent as "ops"; for uploads it is set from the server's "ops"; for playback it is the base
     * that playFileOnlineRead adds offsets to.
     */
    long pieceReadWriteSize;
    /**
     * Network bytes counted as 10 per received header plus each body length; readBytes compares it
     * to detect a stalled read.
     */
    long pieceTransferSize;

    InputStream fileInputStream;
    DataOutputStream fileOutputStream;

    boolean isPieceReadWriteFinish;

    /**
     * Number of data frames upload() sends before closing a group with a control frame;
     * fileTransferPieceInit sets it to 100.
     */
    int groupDataSize;
    int sendSeq;
    long recvSeq;
    FileTransferTask task;
    String filePiecePath;
    String serverIP;
    int serverPort;
    File file;

    /**
     * Collects bodies for one ranged read; 100 KiB plus 14 at first, grown by readDataToByteBuffer
     * and kept for later reads.
     */
    byte[] byteBuffer = new byte[1024*100+14];
    boolean byteBufferReadStatus = false;

    /**
     * Scratch frame of 1024 bytes, a 10-byte header plus the 1014-byte maximum body, reused by
     * recvFrame and sendDataFrame.
     */
    byte[] buf = new byte[1024];
    byte[] header = new byte[10];
    /**
     * The two length bytes taken from offsets 6 and 7 of a received header.
     */
    byte[] len_b = new byte[2];
    /**
     * Bytes collected into byteBuffer during the current ranged read; readDataToByteBuffer resets
     * it to 0 and playFileOnlineRead reads it afterwards.
     */
    int sessionSize = 0;
    ByteBuffer bufs = ByteBuffer.allocate(101400);

    private int readOffset = 0;

    /**
     * Builds a 10-character id by drawing each character at random from the 36 lowercase letters
     * and digits, using a fresh Random each call.
     */
    public static String JSONRPC_id() {
        String base = "abcdefghijklmnopqrstuvwxyz0123456789";
        Random random = new Random();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < 10; i++) {
            int number = random.nextInt(base.length());
            sb.append(base.charAt(number));
        } return sb.toString();
    }

    /**
     * Clears status and error and sets both sequence counters to 1, then connects, logs in and
     * exchanges info, setting the connected and exchanged bits before each of those steps. A
     * failure records 223 or 222 through setError and returns early, so callers must check
     * isError() afterwards.
     */
    private void init() {
        status = 0;
        error = 0;
        sendSeq = 1;
        recvSeq = 1;
        this.setConnectedToServerStatus();
        task.getTransferType();
        // The short circuit skips connect() when the socket is already open, for example when the
        // constructor has already run init() for playback.
        if(!isConnected() && !connect()){
            return;
        }
        System.out.println("connect to server ");
        if(!connectToServer()) {
            setError(223);
            System.out.println("connect server error");
            return;
        }else{
            System.out.println("connected server!");
        }
        setExchangeInfo();
        System.out.println("exchagne info !");
        if(!exchangeInfo()){
            setError(222);
            System.out.println("exchange info error");
            return;
        }
        // connectToServer raised the read timeout to 60 s and exchangeInfo lowered it to 3 s; this
        // sets it back to 30 s for the transfer.
        try {
            sock.setSoTimeout(30000);
        } catch (SocketException e) {
            e.printStackTrace();
        }
    }

    /**
     * When init fails, this releases the sockets and files instead of transferring.
     */
    public void start(){
        init();
        if(isError()){
            freeResource();
            return;
        }
        start_transfer();
    }

    /**
     * The local file is opened here for every type; only playback (4) also connects at once, so
     * playFileOnlineRead can run without start().
     */
    public FileTransferPiece(int taskId, int pieceNum, FileTransferTask task){
        this.setTask(task);
        this.setTaskId(taskId);
        this.setPieceNum(pieceNum);
        fileTransferPieceInit();
        if(task.getTransferType()==4){//播放
            init();
        }
    }

    /**
     * The result keeps the last "/", so "/a/b.txt" gives "/b.txt". For a path with no "/",
     * lastIndexOf returns -1 and substring(-1) throws StringIndexOutOfBoundsException.
     */
    public String getFileName(String filePath){
        if(filePath==null)
            return null;
        return filePath.substring(filePath.lastIndexOf("/"));
    }

    /**
     * Uploads read the source file itself; other types write to a swap file in the destination.
     * For example, dest "/d", src "/s/a.mp4" and piece 2 give "/d//a.mp4.swap.2" when the task has
     * pieces, and "/d//a.mp4.swap" otherwise (the slash is doubled because getFileName keeps it).
     */
    public String getLocalSwapFilePath(){
        if(task.getTransferType()==2) {
            return task.getSrcPath();
        }else{
            if(task.getPieces()!=null){
                return task.getDestPath()+"/"+getFileName(task.getSrcPath())+".swap."+getPieceNum();
            }else{
                return task.getDestPath()+"/"+getFileName(task.getSrcPath())+".swap";
            }
        }
    }

    /**
     * The final name the verified swap file is renamed to, such as "/d//a.mp4"; uploads return the
     * source path.
     */
    public String getLocalRealFilePath(){
        if(task.getTransferType()==2)
            return task.getSrcPath();
        else
            return task.getDestPath()+"/"+getFileName(task.getSrcPath());
    }

    /**
     * Sets the defaults (groups of 100 frames, protocol version 1, network mode 3, which is the
     * TCP branch of connect) and zeroes the counters; init() later sets both sequence counters to
     * 1.
     */
    public void fileTransferPieceInit(){

        setGroupDataSize(100);
        setProtoVersion((byte)1);
        setNetworkProto(3);

        setPieceReadWriteSize(0);
        setPieceTransferSize(0);
        setSendSeq(0);
        setRecvSeq(0);

        setPieceStartPostion(0);
        setPieceLength(0);
        setPieceEndPostion(0);

        //set pieceReadWriteSize before create fileOutputStream
        if(task.getTransferType()==0){
            try {
                file = new File(getLocalSwapFilePath());
                // An existing swap file holds a partial download, so its length becomes the resume
                // offset and the stream appends after it; otherwise a new file is created.
                if(file.exists()) {
                    this.setPieceReadWriteSize(file.length());
                    fileOutputStream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file,true)));
                }else{
                    this.setPieceReadWriteSize(0);
                    fileOutputStream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();

                setError(104);
            }
        }else{
            try {
                // Upload and playback open the source path for reading; a missing file records
                // 210.
                file = new File(task.getSrcPath());
                if(!file.exists()){
                    setError(210);
                }else{
                    fileInputStream = new FileInputStream(file);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                setError(104);
            }
        }

        // Default server name and port; connect() without arguments resolves the same name again.
        setServerIP("tcp.files.service.example");
        setServerPort(30333);
    }

    /**
     * Resolves the name and stores the numeric address, then connects to it. Mode 2 uses the
     * Socket(host, port, false) constructor, which makes a datagram socket and leaves in and out
     * unset. The other modes open TCP with a 30 s connect timeout. Used by the reconnect path in
     * exchangeInfo.
     */
    public boolean connect(String serverIP,int serverPort){
        try {
            try{
                InetAddress ad = InetAddress.getByName(serverIP);
                this.setServerIP(ad.getHostAddress());
                this.setServerPort(serverPort);
                System.out.println("serve ip - >"+this.getServerIP()+"  port ->"+this.getServerPort());
            }catch (UnknownHostException e){
                e.printStackTrace();
                setError(106);
                return false;
            }

            if(getNetworkProto()==2){
                sock=new Socket(serverIP,serverPort,false);
            }else{
                sock=new Socket();
                sock.connect(new InetSocketAddress(this.getServerIP(),this.getServerPort()), 30000);
                in = sock.getInputStream();
                out = sock.getOutputStream();
            }
        } catch (IOException e) {
            setError(206);
            e.printStackTrace();
            return false;
        }
        try {
            sock.setSoTimeout(30000);
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return sock.isConnected();
    }

    /**
     * Same as connect(ip, port) but with the default server. An IOException records 206 without
     * returning early, and the result is then sock.isConnected(), which is false for a socket
     * whose connect failed.
     */
    public boolean connect(){
        try {
            try{
                InetAddress ad = InetAddress.getByName("tcp.files.service.example");
                this.setServerIP(ad.getHostAddress());
                this.setServerPort(30333);
            }catch (UnknownHostException e){
                e.printStackTrace();
                setError(106);
                return false;
            }
            System.out.println("serve ip - >"+this.getServerIP()+"  port ->"+this.getServerPort());
            if(getNetworkProto()==2){
                sock=new Socket(this.getServerIP(),this.getServerPort(),false);
            }else{
                sock=new Socket();
                sock.connect(new InetSocketAddress(this.getServerIP(),this.getServerPort()), 30000);
                in = sock.getInputStream();
                out = sock.getOutputStream();
            }
        } catch (IOException e) {
            setError(206);
            e.printStackTrace();
        }
        try {
            sock.setSoTimeout(30000);
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return sock.isConnected();
    }

    public boolean setSoTimeout(int time){
        try {
            sock.setSoTimeout(time);
            return true;
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Also checks isClosed, because Socket.isConnected stays true after a socket has been closed.
     */
    public boolean isConnected(){
        if(sock==null)
            return false;
        else
            return sock.isConnected() && !sock.isClosed();
    }

    /**
     * A write failure records 105, which clears the running bit and so stops the transfer loops.
     */
    public void send(byte[] data){
        try {
            out.write(data);
        } catch (IOException e) {
            e.printStackTrace();
            setError(105);
        }
    }

    public void send(byte[] data,int length){
        try {
            out.write(data, 0, length);
        } catch (IOException e) {
            e.printStackTrace();
            setError(105);
        }
    }

    public void sendFrame(Frame frame){
        if(frame==null)
            return;
        send(frame.toBytes());
    }

    /**
     * Returns the count from InputStream.read, or -1 after recording 102 on IOException (-1 also
     * means end of stream).
     */
    public int recv(byte[] b){
        try {
            return in.read(b);
        } catch (IOException e) {
            e.printStackTrace();
            setError(102);
        }
        return -1;
    }

    /**
     * Reads exactly 10 header bytes, then takes the body length from header bytes 6 and 7. A
     * length of 1 to 1014 reads the body into buf right after the header (1014 fills all 1024
     * bytes), 0 gives a header-only frame, and any other value returns null without reading a
     * body. A timed-out or closed read also returns null.
     */
    public Frame recvFrame() {
        Frame frame = null;
        byte[] recvHeader = readBytes(10);
        if (recvHeader == null) {
            System.out.println("1------retun null");
            return null;
        }

        System.arraycopy(recvHeader, 0, buf, 0, 10);
        System.arraycopy(recvHeader, 6, len_b, 0, 2);
        short len = FormatTransfer.hBytesToShort(len_b);
        if (len > 0 && len <= 1014) {
            byte[] recvData = readBytes(len);
            if (recvData == null) {
                System.out.println("2------retun null");
                return null;
            }
            System.arraycopy(recvData, 0, buf, 10, len);
            frame = new Frame(buf);
        } else if (len == 0) {
            frame = new Frame(buf);
        } else {
            System.out.println("len---" + len);
            System.out.println("3------retun null");
            return null;
        }

        return frame;
    }

    /**
     * Header-only control frame stamped with the negotiated protocol version.
     */
    public void sendFrame(byte type,int seq){
        Frame frame = new Frame(this.getProtoVersion(), type, seq);
        sendFrame(frame);
    }

    /**
     * Sends the login JSON (system, user, task id, token, from 0) as a version-3 type-4 frame with
     * seq 1, then waits up to 60 s for the reply. Only a reply of type 5 counts as success.
     */
    public boolean connectToServer(){
        JSONObject js = new JSONObject();
        try {
            js.put("sysId", task.getSysId());
            js.put("userId", task.getUserId());
            js.put("taskId", this.getTaskId());
            js.put("token", task.getToken());
            System.out.println("taskid---"+this.getTaskId());
            js.put("from", 0);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        String str = js.toString();
        Frame frame = new Frame((byte) 3, (byte) 4, 1, (short) str.length(), (byte) 0, (byte) 0, str.getBytes());
        send(frame.toBytes());
        setSoTimeout(60000);
        frame = recvFrame();
        if (frame == null) {
            System.out.println("recv is null!");
            return false;
        }
        return frame.getType() == 5;
    }

    /**
     * With a 3 s timeout, sends a type-9 JSON frame whose fields depend on the transfer type, then
     * needs a type-10 reply whose UTF-8 body is JSON. The reply sets the protocol version and
     * type-specific data: size and md5 for downloads, the resume offset "ops" for uploads, size
     * for playback. A "reconnect" object makes this method reconnect, log in and exchange again,
     * and return that result.
     */
    public boolean exchangeInfo(){
        JSONObject js = new JSONObject();
        try {
            sock.setSoTimeout(3000);
        } catch (SocketException e1) {
            e1.printStackTrace();
        }
        try {
            js.put("type", task.getTransferType());
            js.put("version", 3);
            if(task.getTransferType()==0){//download
                js.put("filePath", task.getSrcPath());
                js.put("ops", this.getPieceReadWriteSize());
            }else if(task.getTransferType() == 2){//upload
                js.put("path", task.getDestPath());
                js.put("name", task.getFileName());
                // Uploads above 100 MiB (104857600 bytes) send a fixed constant instead of the
                // task's digest; download() applies the same constant to large files at version
                // above 2.
                if (task.getFileTotalSize()>(100*1024*1024)) {
                    js.put("md5", "2a0ea3f4980ef19f0140d619b8c8350f");
                }else {
                    js.put("md5", task.getFileMd5());
                }
                js.put("size", task.getFileTotalSize());
            }else if(task.getTransferType() == 4){
                js.put("filePath", task.getSrcPath());
            }
            System.out.println("exchange info -> "+js.toString()+" time -> "+System.currentTimeMillis());
        } catch (JSONException e1) {
            e1.printStackTrace();
            return false;
        }

        byte[] body = null;
        try {
            body = js.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        Frame frame = new Frame((byte) 3, (byte) 9, 1, (short) body.length, (byte) 0, (byte) 0, body);
        sendFrame(frame);
        frame = recvFrame();
        System.out.println("exchange info recv time -> "+System.currentTimeMillis());
        if (frame == null) {
            System.out.println("recv is null!");
            return false;
        }
        if(frame.getType() != 10){
            System.out.println("file transfer type -> "+frame.getType());
            return false;
        }

        String rspStr = null;
        try {
            rspStr = new String(frame.getBody(),"utf-8");
            System.out.println(" recv resp msg -> "+rspStr);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return false;
        }
        try {
            js = new JSONObject(rspStr);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        // Redirect: closes this socket, connects to the given ip and port, then repeats the login
        // and exchange on the new socket.
        if(js.has("reconnect")){
            try {
                sock.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                connect(js.getJSONObject("reconnect").getString("ip"), js.getJSONObject("reconnect").getInt("port"));
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
            return connectToServer() && exchangeInfo();
        }
        // An "error" key fails only when its value is not JSON null.
        if (js.has("error")&& !js.isNull("error") ) {
            return false;
        }
        if(js.has("version")){
            try {
                this.setProtoVersion((byte)js.getInt("version"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else{
            // A reply without "version" selects the version-0 flow, where every group waits for a
            // request from the server.
            this.setProtoVersion((byte)0);
        }
        System.out.println("version ->"+this.getProtoVersion());

        try{
            if(task.getTransferType() == 0){
                // A download needs both size and md5, because download() later checks the finished
                // file against them.
                if(js.isNull("size")||js.isNull("md5"))
                    return false;
                task.setFileTotalSize(js.getLong("size"));
                task.setFileMd5(js.getString("md5"));
            }else if(task.getTransferType() == 2){
                if(js.isNull("ops"))
                    return false;
                // The server must speak version 3 or above to accept files above 100 MiB;
                // otherwise 225 is recorded.
                if(task.getFileTotalSize()>(100*1024*1024) && this.getProtoVersion()<=2){
                    this.setError(225);
                    return false;
                }
                // Resumes the upload: the server's "ops" is the byte count it already holds, and
                // the input stream skips past those bytes.
                this.setPieceReadWriteSize(js.getLong("ops"));
                try {
                    fileInputStream.skip(this.getPieceReadWriteSize());
                } catch (IOException e) {
                    e.printStackTrace();
                    setError(207);
                    return false;
                }
            }else if(task.getTransferType() == 4){
                task.setFileTotalSize(js.getLong("size"));
            }
        }catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Header-only control frames: 7 acknowledges a completed download, 6 marks end of file, 3
     * closes a group of data frames and 2 requests the next group.
     */
    public  void sendFileRecvFinishFrame(int seq){
        sendFrame((byte) 7, seq);
    }

    public void sendFileFinishFrame(int seq){
        sendFrame((byte) 6, seq);
    }

    public void sendFinshFrame(int seq){
        sendFrame((byte) 3, seq);
    }

    public void sendReqestNextFrame(int seq){
        sendFrame((byte) 2, seq);
    }
    /**
     * Type-11 frame whose JSON body carries the offset and length of a ranged read;
     * readDataToByteBuffer sends it with seq 1.
     */
    public void sendRequestBySizeStart(int seq,long offset,long length){
        JSONObject js = new JSONObject();
        try {
            js.put("offset", offset);
            js.put("length",length);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        Frame frame = new Frame(this.getProtoVersion(), (byte) 11, seq,
                (short)js.toString().length(), (byte)0,(byte)0,js.toString().getBytes());
        sendFrame(frame);
    }
    /**
     * 12 ends a playback session and 14 acknowledges a completed ranged read.
     */
    public void sendReqestBySizeEnd(int seq){
        sendFrame((byte) 12, seq);
    }
    public void sendRecvBySizeFinish(int seq){
        sendFrame((byte) 14, seq);
    }


    /**
     * Writes a type-0 data frame into buf: version, type 0, the 4-byte seq and 2-byte length from
     * FormatTransfer.toHH, and two zero bytes. len must fit the 1014 bytes after the header;
     * upload() reads at most 1014 bytes per frame, so 1014 sends 1024 bytes.
     */
    public void sendDataFrame(int seq, byte[] data, int len){
        buf[0] = this.getProtoVersion();
        buf[1] = 0;
        byte[] seqBytes = FormatTransfer.toHH(seq, 4);
        byte[] lenBytes = FormatTransfer.toHH(len, 2);
        System.arraycopy(seqBytes, 0, buf, 2, 4);
        System.arraycopy(lenBytes, 0, buf, 6, 2);
        buf[8] = (byte)0;
        buf[9] = (byte)0;
        System.arraycopy(data, 0, buf, 10, len);
        send(buf,len+10);
    }

    /**
     * Only downloads (0) and uploads (2) run here; playback uses playFileOnlineRead.
     */
    public void start_transfer(){
        if(task.getTransferType()==0){
            download();
        }else if(task.getTransferType()==2){
            upload();
        }else{
            System.out.println("not support type");
        }
    }

    /**
     * Asks for the first group with seq 1, then appends each type-0 body to the swap file until a
     * type-6 end-of-file frame arrives. Type 3 closes a group: it flushes and, at version 0, asks
     * for the next group. If still running, it acknowledges with type 7 and verifies md5 and size.
     * On a match it renames the swap file to the real name; on a mismatch it deletes the file and
     * records 203.
     */
    public int download(){
        System.out.println("request next frame");
        this.setRunningStatus();
        // Drops only bytes already buffered, so leftovers from earlier frames are not read as the
        // first header.
        try {//clear socket buffer
            while (in.available() > 0)
                in.read();
        }catch(IOException e){
            e.printStackTrace();
        }
        sendReqestNextFrame(1);
        Frame frame = null;
        System.out.println("isRunning ->"+isRunning());
        while(isRunning()){
            frame = recvFrame();
            if(frame == null){
                System.out.println("recv frame is null!");
                setError(102);
                break;
            }
            // Counts the 10-byte header of every frame, control frames included.
            setPieceTransferSize(getPieceTransferSize()+10);
            if(frame.getType() == 0){
                try {
                    fileOutputStream.write(frame.getBody());
                    this.setPieceTransferSize(this.getPieceTransferSize()+frame.getLen());
                    this.setPieceReadWriteSize(this.getPieceReadWriteSize()+frame.getLen());
                } catch (IOException e) {
                    setError(104);
                    e.printStackTrace();
                    break;
                }
            }else if(frame.getType() == 3){
                if(this.getProtoVersion()==0)
                    sendReqestNextFrame(1);
                try {
                    fileOutputStream.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                    setError(104);
                    break;
                }
            }else if(frame.getType() == 6){
                System.out.println("recv file finished");
                setPieceReadWriteFinish(true);
                try {
                    fileOutputStream.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            }
        }
        try {
            fileOutputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // setError clears the running bit, so after any error the check and rename are skipped and
        // only freeResource runs.
        if(isRunning()){
            if(this.isPieceReadWriteFinish()){
                System.out.println("send file finish frame");
                this.sendFileRecvFinishFrame(frame.getSeq()+1);
                try {
                    System.out.println("start get md5 ->"+System.currentTimeMillis());
                    String md5 = "";
                    if(this.getProtoVersion()>2&&this.getTask().getFileTotalSize()>(100*1024*1024))
                        md5 = "2a0ea3f4980ef19f0140d619b8c8350f";
                    else
                        md5 = MD5FileUtil.getFileMD5String(file);
                    System.out.println("finish  md5 ->"+System.currentTimeMillis());
                    if(fileOutputStream!=null){
                        fileOutputStream.flush();
                        fileOutputStream.close();
                    }
                    System.out.println("local file md5 -> "+md5+" task md5 -> "+task.getFileMd5());
                    // Both the digest (case-insensitive) and the length on disk must match what
                    // exchangeInfo received.
                    if(md5.equalsIgnoreCase(task.getFileMd5()) && file.length()==this.getTask().getFileTotalSize()){
                        System.out.println("md5 cmp suc!");
                        int i=0;
                        File outfile = new File(getLocalRealFilePath());
                        // Picks a free name: if "/d//a.mp4" exists, it tries "/d//a(0).mp4", then
                        // "/d//a(1).mp4" and so on; a path with no dot after index 0 gives
                        // "/d//a(0)".
                        while(outfile.exists()){
                            String fileName = null;
                            if(getLocalRealFilePath().lastIndexOf(".")>0){
                                fileName = getLocalRealFilePath().substring(0,getLocalRealFilePath().lastIndexOf("."));
                                fileName += "("+i+")"+getLocalRealFilePath().substring(getLocalRealFilePath().lastIndexOf("."));
                            }else{
                                fileName = getLocalRealFilePath()+"("+i+")";
                            }
                            outfile = new File(fileName);
                            i++;
                        }
                        file.renameTo(outfile);
                    }else{
                        System.out.println("md5 cmp failed!");
                        file.delete();
                        this.setError(203);
                    }
                    // After setError(203) this adds the finished bit, but getStatus checks the
                    // error bit first, so the error is still reported.
                    this.setTransferFinished();
                } catch (IOException e) {
                    e.printStackTrace();
                    setError(104);
                }
                this.setTransferFinished();
            }else{
                System.out.println("transfer interrupt!");
            }
        }

        freeResource();
        return getError();
    }

    /**
     * Waits for the server's type-2 request, then streams the file in groups of up to
     * groupDataSize frames of up to 1014 bytes each, closing each group with type 3, or with type
     * 6 at end of file. Version 0 waits after each group: 2 continues, 7 finishes, 8 or 1 record
     * 102. Other versions stop after the type-6 frame and then expect a final type 7.
     */
    public int upload(){
        System.out.println("start upload ");
        this.setRunningStatus();
        Frame frame = null;
        System.out.println("recv frame");
        frame = recvFrame();
        // Anything but a request records 102, which clears the running bit so the loop below never
        // runs.
        if(frame==null || frame.getType() != 2){
            setError(102);
        }
        int i=0;
        int readLen = 0;
        byte[] data = new byte[1014];
        System.out.println("is running ->"+isRunning());
        while (isRunning()) {
            try {
                for(i=0;i<groupDataSize&&isRunning();i++){
                    // The counter rises before every read, including the read that hits end of
                    // file. From 1, a 2000-byte file sends data seq 2 (1014 bytes) and 3 (986),
                    // reaches end of file at 4, and sends the finish frame with 5.
                    sendSeq++;
                    if((readLen = fileInputStream.read(data))==-1){
                        System.out.println("file read finish!");
                        this.setPieceReadWriteFinish(true);
                        break;
                    }
                    sendDataFrame(sendSeq, data, readLen);
                    pieceReadWriteSize+=readLen;
                    pieceTransferSize+=readLen+10;
                }
            } catch (IOException e) {
                setError(207);
                e.printStackTrace();
                break;
            }
            if(!isRunning()){
                System.out.println("something error or paused!");
                break;
            }

            if(isPieceReadWriteFinish()){
                sendSeq++;
                System.out.println("send file finish frame! seq -> "+sendSeq);
                sendFileFinishFrame(sendSeq);
                // Only version 0 waits for a per-group reply; other versions leave the loop and
                // read the final acknowledgement below.
                if(this.getProtoVersion()!=0)
                    break;
            }else
                sendFinshFrame(sendSeq);

            if(this.getProtoVersion()==0){//receive request frame
                frame = recvFrame();
                if(frame==null){
                    setError(102);
                    System.out.println("recv null frame");
                    break;
                }
                if(frame.getType() == 2){
                    continue;
                }else if(frame.getType() == 7){
                    System.out.println("file recv finish!"+frame.getSeq());
                    setPieceReadWriteFinish(true);
                    this.setTransferFinished();
                    break;
                }else if(frame.getType() == 8){
                    setError(102);
                    break;
                }else if(frame.getType() == 1){
                    setError(102);
                    break;
                }
            }
        }
        // The final type-7 acknowledgement for versions other than 0; version 0 has already set
        // the finished bit when it received type 7 in the loop.
        if(isRunning() && isPieceReadWriteFinish() && !isTransferFinished()){
            frame = recvFrame();
            if(frame != null && frame.getType() == 7){
                this.setTransferFinished();
            }else{
                setError(102);
            }
        }else{
            System.out.println("file transfer error -> "+getError());
        }
        freeResource();
        return getError();
    }

    /**
     * Marks the piece running, drops buffered bytes and requests the range. It then copies type-0
     * bodies into byteBuffer until a type-13 frame, which it acknowledges with type 14 using the
     * next send seq. For a length of 1000 with 1014-byte frames, copyLen is 1000 and then 0, so
     * sessionSize stops at 1000.
     */
    public void readDataToByteBuffer(long offset,long length){
        this.setRunningStatus();
        try {//clear socket buffer
            while (in.available() > 0)
                in.read();
        }catch(IOException e){
            e.printStackTrace();
        }
        sendRequestBySizeStart(1,offset,length);
        Frame frame = null;
        System.out.println("isRunning ->"+isRunning());
        System.out.println("recv start -> "+System.currentTimeMillis());
        sessionSize = 0;
        while(isRunning()){
            frame = recvFrame();
            if(frame == null){
                System.out.println("recv frame is null!");
                setError(102);
                break;
            }
            setPieceTransferSize(getPieceTransferSize()+10);
            if(frame.getType() == 0){
                    // keep no more than the requested length
                    int copyLen = (int) Math.min((long) frame.getLen(), Math.max(0L, length - sessionSize));
                    // grow the buffer when the next body does not fit
                    if(sessionSize+copyLen>byteBuffer.length){
                        // The new size is sessionSize + 101401, always enough because copyLen is
                        // at most 1014. For example, with a 102414-byte buffer, sessionSize 102000
                        // and copyLen 1014, 103014 does not fit and the buffer grows to 203401.
                        byte[] data = new byte[(sessionSize+101400+1)];
                        System.arraycopy(byteBuffer,0,data,0,byteBuffer.length);
                        byteBuffer = null;
                        byteBuffer = data;
                    }
                    System.arraycopy(frame.getBody(),0,byteBuffer,sessionSize,copyLen);
                    sessionSize+=copyLen;
                    // The counters grow by the full body length, not by copyLen, so the base used
                    // by later playFileOnlineRead calls also counts bytes that were cut off.
                    this.setPieceTransferSize(this.getPieceTransferSize()+frame.getLen());
                    this.setPieceReadWriteSize(this.getPieceReadWriteSize()+frame.getLen());
            }else if(frame.getType() == 13){
                sendRecvBySizeFinish(++sendSeq);
                break;
            }
        }
        System.out.println("recv end -> "+System.currentTimeMillis());
    }

    /**
     * Requests len bytes starting off bytes past the data already read and
     * copies what arrives into b.
     * @return the number of bytes copied, 0 for a zero length, -1 when nothing arrived
     */
    public int playFileOnlineRead(byte[] b, int off, int len){
        // A dropped connection is rebuilt: resources are freed, then init() resets status and
        // error and connects, logs in and exchanges again.
        if(sock==null||!sock.isConnected()||sock.isClosed()){
            System.out.println("error -> "+this.getError());
            freeResource();
            init();
        }
        // off counts from pieceReadWriteSize, which has grown by every data body received so far,
        // while the copy into b always starts at index 0. With 4096 bytes received before, off 0
        // and len 512 request offset 4096, and at most 512 bytes are copied.
        long  off_f = getPieceReadWriteSize() + off;
        int len_f =len;
        System.out.println("readWriteSize--"+getPieceReadWriteSize()+"----offset---"+off+"--length--"+len_f);
        if(len_f ==0)
            return 0;
        readDataToByteBuffer(off_f,len_f) ;
        if(sessionSize>0){
            int bufscopylen = sessionSize>len?len:sessionSize;
            System.out.println("byteBuffer -> length"+byteBuffer.length + " buff length -> "+b.length+" len -> "+bufscopylen);
            System.arraycopy(byteBuffer,0,b,0,bufscopylen);
            return bufscopylen;
        }
        return -1;
    }

    public synchronized byte playFileOnlineRead(){
        return -1;
    }

    /**
     * For playback, tells the server the ranged session is over with a type-12 frame before
     * closing everything.
     */
    public void playFileOnlineClose(){
        if(this.getTask().getTransferType()==4){
            sendReqestBySizeEnd(++sendSeq);
        }
        freeResource();
    }

    /**
     * Logs the counters, then closes the socket, its streams and the file streams in that order;
     * an IOException from one close stops the closes after it.
     */
    public void freeResource(){
        try {
            System.out.println("network transfer size -> "+this.getPieceTransferSize());
            System.out.println("file read or write size -> "+this.getPieceReadWriteSize());
            System.out.println("file transfer error ->"+this.getError());
            if (sock != null && !sock.isClosed())
                sock.close();
            if (in != null)
                in.close();
            if (out != null)
                out.close();
            if (fileInputStream != null)
                fileInputStream.close();
            if (fileOutputStream != null)
                fileOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns exactly len bytes, or null at end of stream, on IOException or on a stall. On a read
     * timeout it keeps waiting only if bytes arrived since the last timeout. For len 1014, 500
     * bytes and then a timeout continue, but a second timeout still at 500 returns null, and a
     * first timeout with no bytes returns null at once.
     */
    private byte[] readBytes(int len) {
        try {
            byte[] buf = new byte[len];
            int npos = 0;
            int size = len;
            // The transfer counter does not change inside this method, so the stall test reduces
            // to comparing npos with lastTimeoutPos.
            Long BfPieceTransferSize = getPieceTransferSize();
            int lastTimeoutPos = 0;
            do {
                try {
                    int n = in.read(buf, npos, size - npos);
                    if (n < 0) {
                        return null;
                    }
                    npos += n;
                    if (npos == len) {
                        break;
                    }
                } catch (SocketTimeoutException e) {
                    e.printStackTrace();
                    System.out.println("start---" + npos + "---len--" + len + "ptsize---" + (getPieceTransferSize()+npos) + "--bfptsize--" + BfPieceTransferSize);
                    // give up when nothing arrived since the read began or the last timeout
                    if ((getPieceTransferSize()+npos) == BfPieceTransferSize + lastTimeoutPos) {
                        System.out.println("4------retun null");
                        return null;
                    }
                    lastTimeoutPos = npos;
                }
            } while (npos != len);
            return buf;
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println("IOException");
            return null;
        }
    }

    public Socket getSock() {
        return sock;
    }
    public void setSock(Socket sock) {
        this.sock = sock;
    }
    public byte getProtoVersion() {
        return protoVersion;
    }
    public void setProtoVersion(byte protoVersion) {
        this.protoVersion = protoVersion;
    }
    public int getTaskId() {
        return taskId;
    }
    public void setTaskId(int taskId) {
        this.taskId = taskId;
    }
    public int getPieceNum() {
        return pieceNum;
    }
    public void setPieceNum(int pieceNum) {
        this.pieceNum = pieceNum;
    }
    public int getNetworkProto() {
        return networkProto;
    }
    public void setNetworkProto(int networkProto) {
        this.networkProto = networkProto;
    }

    public boolean isRunning(){
        return (status&(1<<2)) != 0;
    }
    public boolean isError(){
        return (status&(1<<7)) != 0;
    }
    public boolean setRunningStatus(){
        status |= (1<<2);
        return this.isRunning();
    }

    public boolean isConnectedToServer(){
        return (status&(1<<0)) != 0;
    }
    public boolean setConnectedToServerStatus(){
        status |= (1<<0);
        return true;
    }

    public boolean isExchangedInfo(){
        return (status&(1<<1)) != 0;
    }
    public boolean setExchangeInfo(){
        status |= (1<<1);
        return this.isExchangedInfo();
    }

    public boolean isTransferFinished(){
        return (status&(1<<5)) != 0;
    }
    public boolean setTransferFinished(){
        status |= (1<<5);
        return this.isTransferFinished();
    }

    public boolean isPause(){
        return !isRunning();
    }
    /**
     * Clears every bit, connected and finished included, not only running.
     */
    public boolean pause(){
        status = 0;
        return this.isPause();
    }

    /**
     * Reports the single highest-priority bit that is set, in the order error, finished, running,
     * exchanged, connected. For example, bits 0, 1, 2 and 5 give 32 (1<<5).
     */
    public int getStatus(){

        if(isError())
            return 1<<7;
        if(isTransferFinished())
            return 1<<5;
        if(isRunning())
            return 1<<2;
        if(isExchangedInfo())
            return 1<<1;
        if(isConnectedToServer())
            return 1<<0;
        if(isPause())
            return 0;
        return 0;
    }
    public void setStatus(int status) {
        this.status = status;
    }



    public int getError() {
        return error;
    }
    /**
     * pause() runs first, so afterwards only bit 7 is set; isRunning() turns false and every
     * transfer loop stops at its next check.
     */
    public void setError(int error){
        pause();
        status |= (1<<7);
        this.error = error;
    }



    public long getPieceStartPostion() {
        return pieceStartPostion;
    }
    public void setPieceStartPostion(long pieceStartPostion) {
        this.pieceStartPostion = pieceStartPostion;
    }
    public long getPieceLength() {
        return pieceLength;
    }
    public void setPieceLength(long pieceLength) {
        this.pieceLength = pieceLength;
    }
    public long getPieceEndPostion() {
        return pieceEndPostion;
    }
    public void setPieceEndPostion(long pieceEndPostion) {
        this.pieceEndPostion = pieceEndPostion;
    }


    public long getPieceReadWriteSize() {
        return pieceReadWriteSize;
    }
    public void setPieceReadWriteSize(long pieceReadWriteSize) {
        this.pieceReadWriteSize = pieceReadWriteSize;
    }
    public long getPieceTransferSize() {
        return pieceTransferSize;
    }
    public void setPieceTransferSize(long pieceTransferSize) {
        this.pieceTransferSize = pieceTransferSize;
    }

    public boolean isPieceReadWriteFinish() {
        return isPieceReadWriteFinish;
    }
    public void setPieceReadWriteFinish(boolean isPieceReadWriteFinish) {
        this.isPieceReadWriteFinish = isPieceReadWriteFinish;
    }
    public int getGroupDataSize() {
        return groupDataSize;
    }
    public void setGroupDataSize(int groupDataSize) {
        this.groupDataSize = groupDataSize;
    }
    public long getSendSeq() {
        return sendSeq;
    }
    public void setSendSeq(int sendSeq) {
        this.sendSeq = sendSeq;
    }
    public long getRecvSeq() {
        return recvSeq;
    }
    public void setRecvSeq(long recvSeq) {
        this.recvSeq = recvSeq;
    }

    public FileTransferTask getTask() {
        return task;
    }
    public void setTask(FileTransferTask task) {
        this.task = task;
    }

    public String getFilePiecePath() {
        return filePiecePath;
    }
    public void setFilePiecePath(String filePiecePath) {
        this.filePiecePath = filePiecePath;
    }

    public String getServerIP() {
        return serverIP;
    }
    public void setServerIP(String serverIP) {
        this.serverIP = serverIP;
    }
    public int getServerPort() {
        return serverPort;
    }
    public void setServerPort(int serverPort) {
        this.serverPort = serverPort;
    }




}
