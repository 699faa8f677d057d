package com.calberio.nassdk.remotefile2;

import java.nio.charset.Charset;

/**
 * One packet of the remote file transfer protocol: a 10-byte header followed by the body.
 * <pre>
 * [0]    protocol version
 * [1]    type (0 data, 4 connect request, 5 connect reply, 9/10 exchange, 255 close, ...)
 * [2..5] sequence number, int32 big-endian
 * [6..7] body length, uint16 big-endian (0..65535)
 * [8..9] reserved, 0
 * </pre>
 * The body is JSON in UTF-8 for control packets and raw bytes for data packets. Frame and
 * HLFilePkg are the same packet under the names older code uses.
 */
public class FTPackage {

    public static final int HEADER_LENGTH = 10;
    public static final int MAX_BODY_LENGTH = 65535;
    /**
     * Version written by the constructors that take none; the live protocol announces
     * "version":4 in its exchange request.
     */
    public static final byte DEFAULT_VERSION = 4;

    private static final Charset UTF8 = Charset.forName("UTF-8");

    byte version;
    byte type;
    int seq;
    public int len;
    byte reserved8;
    byte reserved9;
    byte[] body;

    public FTPackage(byte version, byte type, int seq, byte reserved8, byte reserved9, byte[] body) {
        this.version = version;
        this.type = type;
        this.seq = seq;
        this.reserved8 = reserved8;
        this.reserved9 = reserved9;
        this.body = body == null ? new byte[0] : body;
        if (this.body.length > MAX_BODY_LENGTH) {
            throw new IllegalArgumentException("package body length " + this.body.length + " exceeds " + MAX_BODY_LENGTH);
        }
        this.len = this.body.length;
    }

    public FTPackage(byte type, int seq, byte[] body) {
        this(DEFAULT_VERSION, type, seq, (byte) 0, (byte) 0, body);
    }

    /**
     * A header-only packet (length 0).
     */
    public FTPackage(byte type, int seq) {
        this(type, seq, null);
    }

    /**
     * Parses a received buffer: the header, then len body bytes copied out of buf[10..10+len).
     * The copy keeps the packet intact when the caller reuses buf. A buffer holding only the
     * header gives a packet whose body reads as len zero bytes.
     */
    public FTPackage(byte[] buf) {
        this.version = buf[0];
        this.type = buf[1];
        this.seq = ((buf[2] & 0xFF) << 24) | ((buf[3] & 0xFF) << 16) | ((buf[4] & 0xFF) << 8) | (buf[5] & 0xFF);
        this.len = getLenFromHdr(buf);
        this.reserved8 = buf[8];
        this.reserved9 = buf[9];
        this.body = new byte[len];
        int available = Math.max(0, Math.min(len, buf.length - HEADER_LENGTH));
        System.arraycopy(buf, HEADER_LENGTH, this.body, 0, available);
    }

    /**
     * A packet from a header and the body read after it.
     */
    public FTPackage(byte[] hdr, byte[] body) {
        this(hdr[0], hdr[1], ((hdr[2] & 0xFF) << 24) | ((hdr[3] & 0xFF) << 16) | ((hdr[4] & 0xFF) << 8) | (hdr[5] & 0xFF),
                hdr[8], hdr[9], body);
    }

    /**
     * The unsigned body length in header bytes 6 and 7.
     */
    public static int getLenFromHdr(byte[] hdr) {
        return ((hdr[6] & 0xFF) << 8) | (hdr[7] & 0xFF);
    }

    /**
     * Signed, so CLOSE (255) reads as -1.
     */
    public byte getType() {
        return type;
    }

    public int getSeq() {
        return seq;
    }

    public int getLen() {
        return len;
    }

    public byte[] getBody() {
        return body;
    }

    public String getBodyString() {
        return new String(body, 0, len, UTF8);
    }

    /**
     * Header followed by the body, ready to write to the socket.
     */
    public byte[] getBytes() {
        byte[] out = new byte[HEADER_LENGTH + len];
        out[0] = version;
        out[1] = type;
        out[2] = (byte) (seq >>> 24);
        out[3] = (byte) (seq >>> 16);
        out[4] = (byte) (seq >>> 8);
        out[5] = (byte) seq;
        out[6] = (byte) (len >>> 8);
        out[7] = (byte) len;
        out[8] = reserved8;
        out[9] = reserved9;
        System.arraycopy(body, 0, out, HEADER_LENGTH, len);
        return out;
    }

    public byte[] toBytes() {
        return getBytes();
    }
}
