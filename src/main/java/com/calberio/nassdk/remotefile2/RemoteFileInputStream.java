/*
 * Streams a remote file over a TCP socket that exchanges framed HLFilePkg packets. The first read
 * connects lazily, authenticates, and then asks for the file's size. The server may redirect the
 * stream to another host during that step. Each read then requests a byte range starting at fp and
 * gathers data packets until the range is filled or the server ends it. fp and totalSize bound
 * every read, and the socket's in/out streams are shared by all methods.
 */
package com.calberio.nassdk.remotefile2;

import android.util.Log;

import com.calberio.nassdk.file.FileItem;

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

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteFileInputStream extends InputStream {
	static final String LOG_TAG = RemoteFileInputStream.class.getName();
	Socket sock;
	InputStream in;
	OutputStream out;
	long totalSize = 0;
	String sysId;
	String userId;
	String token;
	int taskId;
	/**
	 * One-byte scratch buffer that lets read() reuse the array-based read.
	 */
	byte[] tmp = new byte[1];
	/**
	 * Offset in the remote file of the next byte to request. read and skip advance it, and read
	 * stops once it reaches totalSize.
	 */
	long fp = 0;
	/**
	 * Pre-incremented before each finish acknowledgement, so the first one carries sequence 1.
	 */
	private int sendSeq = 0;
	String filePath;
	FileItem fileItem;
	public RemoteFileInputStream(FileItem fileItem,String sysId, String userId, String token,
			int taskId) {
		this.fileItem = fileItem;
		this.filePath = fileItem.getPath();
		this.sysId = sysId;
		this.userId = userId;
		this.token = token;
		this.taskId = taskId;
	}

	public RemoteFileInputStream(String filePath, String sysId, String userId,
			String token, int taskId) {
		this.filePath = filePath;
		this.sysId = sysId;
		this.userId = userId;
		this.token = token;
		this.taskId = taskId;
	}

	/**
	 * Runs the handshake in order: socket, then authentication, then info exchange. If a step
	 * fails, the socket is closed so the next call starts over from a fresh connection.
	 */
	private boolean ensureConnect() {
		if (this.isConnected()) {
			return true;
		}
		if (!this.connect()) {
			return false;
		}
		Log.i(LOG_TAG, "connect to server ->");
		if (!this.connectToServer()) {
			Log.i(LOG_TAG, "connect server error ->");
			closeSocket();
			return false;
		}
		Log.i(LOG_TAG, "connected server! ->");
		Log.i(LOG_TAG, "exchagne info ! ->");
		if (!this.exchangeInfo()) {
			Log.i(LOG_TAG, "exchange info error ->");
			closeSocket();
			return false;
		}
		// The handshake raised the read timeout to 60 s, so it is lowered back to 30 s for data
		// transfer.
		this.setSoTimeout(30 * 1000);
		return true;
	}

	/**
	 * 
	 * @return 如果头和文件大小校验成功, 下面可以直接读数据, 如果为false 返回错误
	 */
	public boolean exchangeInfo() {
		this.setSoTimeout(60 *1000);
		byte[] body = null;
		JSONObject bodyObj = new JSONObject();
		try {
			bodyObj.put("type", 4);
			bodyObj.put("version", 3);
			bodyObj.put("filePath", this.filePath);
			Log.i(LOG_TAG, "exchange info -> " + bodyObj.toString() + " time -> " + System.currentTimeMillis());
		} catch (JSONException e1) {
			e1.printStackTrace();
			return false;
		}
		try {
			body = bodyObj.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// 版本 3, 信息交换命令 9
		HLFilePkg exchangeReqestPkg = new HLFilePkg((byte) 3, (byte) 9,
				1, (short) body.length, body);
		try {
			out.write(exchangeReqestPkg.toBytes());
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		
		HLFilePkg pkg = ft_read_pkg();
		Log.i(LOG_TAG, "exchange info recv time -> " + System.currentTimeMillis());
		if (pkg == null) {
			Log.i(LOG_TAG, "recv is null! ->");
			return false;
		}else {
			// 信息交换应答 10
			if(pkg.getType()!= 10){
				Log.i(LOG_TAG, "file transfer type -> " +pkg.getType());
				return false;
			}
			//解析respMsg
			String respMsg;
			try {
				respMsg = new String(pkg.getBody(), "utf-8");
				Log.i(LOG_TAG, " recv resp msg -> " + respMsg);
			}catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return false;
			}
			

			JSONObject jsonObj = null;
			try {
				jsonObj = new JSONObject(respMsg);
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}

			//{reconnect:{ip:xxx,port:}}
			if (jsonObj.has("reconnect")) {
				// On a redirect, the current socket is dropped and the same authentication and
				// exchange run against the new host. The recursive call handles any further
				// redirect the same way.
				closeSocket();
				try {
					if (!connect(jsonObj.getJSONObject("reconnect").getString("ip"),
							jsonObj.getJSONObject("reconnect").getInt("port"))) {
						return false;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					return false;
				}//把原参数再传一遍
				return connectToServer() && exchangeInfo();
			}

			//error
			if(jsonObj.has("error") && !jsonObj.isNull("error")){return false;}
			
			//info
			try {
				// The reported size becomes the upper bound for fp in read and available.
				totalSize = jsonObj.getLong("size");
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}

		}
		return true;
	}

	boolean connect() {
		return connect("tcp.file.service.example", 30333);
	}

	/**
	 * Resolves the host name first, then connects with a 30 s connect timeout and a 30 s read
	 * timeout. The in and out fields set here are the streams every other method uses.
	 */
	boolean connect(String ip, int port) {
		try {
			String serverIp;
			int serverPort;
			try {
				serverIp = InetAddress.getByName(ip).getHostAddress();// dns
				serverPort = port;
			} catch (UnknownHostException e) {
				e.printStackTrace();
				return false;
			}
			Log.i(LOG_TAG, "serve ip - >" + serverIp + "  port ->" + serverPort);
			sock = new Socket();
			sock.connect(new InetSocketAddress(serverIp, serverPort), 30 * 1000);
			try {
				sock.setSoTimeout(30 * 1000);
			} catch (SocketException e) {
				e.printStackTrace();
			}
			in = sock.getInputStream();
			out = sock.getOutputStream();

			return sock.isConnected();
		} catch (UnknownHostException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * closeSocket nulls sock, so a closed stream reports false here and the next read reconnects.
	 */
	boolean isConnected() {
		if (sock == null) {
			return false;
		}
		return sock.isConnected();
	}

	private void closeSocket() {
		if (sock != null) {
			try {
				sock.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			sock = null;
		}
	}

	/**
	 * Sends the credentials as a JSON authentication packet. Only the reply's type is checked, and
	 * its body is ignored.
	 */
	public boolean connectToServer() {
		JSONObject js = new JSONObject();

		try {
			js.put("sysId", sysId);
			js.put("userId", userId);
			js.put("taskId", taskId);
			js.put("token", token);
			Log.i(LOG_TAG, "taskid--- ->" + taskId);
			js.put("from", 0);
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		
		String body = js.toString();
		// 版本 3, 认证命令 4
		byte[] bodyBytes = body.getBytes();
		HLFilePkg pkg = new HLFilePkg((byte) 3,(byte) 4, 1, (short)bodyBytes.length, bodyBytes);
		try {
			out.write(pkg.toBytes());
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		
		//接收回应
		this.setSoTimeout(60 * 1000);
		HLFilePkg init_buff = ft_read_pkg();
		if (init_buff == null) {
			Log.i(LOG_TAG, "recv is null! ->");
			return false;
		} else if (init_buff.getType() != 5) {
			// 认证应答 5
			return false;
		}
		return true;
	}
	
	public boolean setSoTimeout(int timeout) {
		try {
			sock.setSoTimeout(timeout);
		} catch (SocketException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Keeps reading until buff is completely filled, accumulating partial reads. A timeout or any
	 * I/O error returns -1.
	 */
	private int readBytes(byte[] buff) {
		int sum = 0;
		while (true) {
			try {
				Log.i(LOG_TAG, "readBytes start1 -> " + sum);
				sum += in.read(buff, sum, buff.length - sum);
				Log.i(LOG_TAG, "readBytes start2 -> " + sum);
			} catch (SocketTimeoutException e) {
				e.printStackTrace();
				return -1;
			} catch (IOException e) {
				e.printStackTrace();
				return -1;
			}
			if (sum == buff.length) {
				break;
			}
		}
		return sum;
	}
	
	public void send(byte[] buff) {

		try {
			out.write(buff);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * The body length is the String's char count cast to short, which equals the byte count for
	 * this ASCII JSON. For example, {"offset":0,"length":4096} gives 26.
	 */
	public boolean sendRequestBySizeStart(int seq, long pos, int len) {
		JSONObject js = new JSONObject();
		
		try {
			js.put("offset", pos);
			js.put("length", len);
			Log.i(LOG_TAG, "send request offset -> " + pos + " length -> " + len);
			// 版本 3, 数据请求命令 11
			HLFilePkg pkg = new HLFilePkg((byte) 3,(byte) 11, seq, (short)js.toString().length(), js.toString().getBytes());
			try {
				out.write(pkg.toBytes());
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Finish packets carry only a header and no body.
	 */
	public void sendRecvBySizeFinish(int seq) {
		// 版本 3, 接收完成命令 14
		HLFilePkg pkg = new HLFilePkg((byte) 3,(byte) 14, seq);
		try {
			out.write(pkg.toBytes());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public int read() throws IOException {
		// The mask maps the signed byte to 0..255, so a byte of -1 is returned as 255 and not as
		// end of stream.
		if (read(tmp) < 0) {
			return -1;
		}
		return tmp[0] & 0xFF;
	}

	@Override
	public int read(byte[] buffer) throws IOException {
		return read(buffer, 0, buffer.length);
	}
	
	// 等待数据足够后读取包头和包体
	private HLFilePkg ft_read_pkg() {

		// Spins on available() until the whole 10-byte header is buffered. The single read that
		// follows is then expected to return it all at once, and any other count yields null.
		byte[] head = new byte[10];
		int ret = 0;
		try {
			while (true) {
				int available = in.available();
				if (available >= head.length) {
					break;
				} 
			}
			Log.i(LOG_TAG, "start read header");
			ret = in.read(head);
			Log.i(LOG_TAG, "end read header -> " + ret);
			if (ret != 10) {
				return null;
			}
			// The header supplies len, and the body is then awaited the same way and copied into
			// the packet's own body array.
			HLFilePkg pkg = new HLFilePkg(head);
			if (pkg.len > 0) {
				byte[] body = new byte[pkg.len];
				Log.i(LOG_TAG, "start read body");
				while (true) {
					int available = in.available();
					if (available >= pkg.len) {
						break;
					} 
				}
				ret = in.read(body);
				Log.i(LOG_TAG, "end read body -> " + ret);
				if(ret != pkg.len)
					return null;
				System.arraycopy(body, 0, pkg.getBody(), 0, ret);
			}
			return pkg;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public int read(byte[] byteBuffer, int byteOffset, int byteCount)
			throws IOException {
		// A connection or handshake failure shows up as end of stream (-1) rather than an
		// exception.
		if (!ensureConnect()) {
			return -1;
		}
		if (fp >= totalSize) {
			return -1;
		} else if (fp + byteCount > totalSize) {
			byteCount = (int) (totalSize - fp);
		}
		int len = 0;
		// Start offset of this request, used to count the bytes delivered if an empty data packet
		// ends the file early.
		long sendlen = fp;
		//发送请求包
		Log.i(LOG_TAG, "sessionSize read fp ->" + fp + ", byteOffset ->" + byteOffset + ", byteCount ->" + byteCount);
		// Every range request uses sequence 1.
		if (!this.sendRequestBySizeStart(1, fp, byteCount)) {
			Log.i(LOG_TAG, "request failed!!!");
			throw new IOException("request failed");
		}
		//循环读 直到byteCount读完
		while (byteCount > 0) {
			//读数据包
			Log.i(LOG_TAG, "start read ");
			HLFilePkg pkg = ft_read_pkg();
			if (pkg == null) {
				Log.i(LOG_TAG, "start failed is null! ");
				throw new IOException("read packet failed");
			}

			if (pkg.getType() == 0) {
				//data
				if(pkg.getLen() > 0){
					// The room left in the caller's array is length - byteOffset - len, and a
					// packet larger than that is rejected before copying.
					if (pkg.getLen() > byteBuffer.length - byteOffset - len) {
						throw new IOException("data packet length " + pkg.getLen() + " exceeds remaining buffer " + (byteBuffer.length - byteOffset - len));
					}
					Log.i(LOG_TAG, "copy data to buff -> " + len + ",len -> " +(int) pkg.getLen());
					System.arraycopy(pkg.getBody(), 0, byteBuffer, byteOffset + len, pkg.getLen());
					len += pkg.getLen();
					fp += pkg.getLen();
					byteCount -= pkg.getLen();
					Log.i(LOG_TAG, "sessionSize -> " + len + ",len -> " +(int) pkg.getLen() + ",fp -> " + fp + ",start -> " + sendlen);
				}else {
					// 读到文件尾
					len = (int) (fp - sendlen > 0 ? fp - sendlen : -1);
					return len;
				}
			} else if (pkg.getType() == 3) {
				break;
			} else if (pkg.getType() == 6) {
				break;
			} else if (pkg.getType() == 13) {
				//sent finish
				sendRecvBySizeFinish(++sendSeq);
				Log.i(LOG_TAG, " sessionSize send finished!!! ->");
				break;
			} else {
				// Unrecognised packet types are skipped while waiting for data.
				Log.i(LOG_TAG, "recv other type");
			}
		}
		Log.i(LOG_TAG, "sessionSize ->" + len + " byteCount -> " + byteCount);

		return len;
	}

	@Override
	public int available() throws IOException {
		Log.i(LOG_TAG, "available -> " + (totalSize - fp));
		return (int) (totalSize - fp);
	}

	/**
	 * Moves fp without any network traffic and without clamping to totalSize. Skipping past the
	 * end makes the next read return -1, and a count of zero or less returns 0.
	 */
	public long skip(long byteCount) throws IOException {
		long al = 0;
		if (byteCount > 0) {
			Log.i(LOG_TAG, "skip -> " + byteCount);
			fp += byteCount;
			al = byteCount;
		}
		return al;
	}

	/**
	 * fp is kept, so a read after close reconnects, repeats the handshake and resumes at the same
	 * offset.
	 */
	public void close() throws IOException {
		Log.i(LOG_TAG, "closed!!!");
		closeSocket();
	}
}
