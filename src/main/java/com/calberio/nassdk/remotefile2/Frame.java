package com.calberio.nassdk.remotefile2;

/**
 * The transfer packet under the name FileTransferPiece uses; see FTPackage.
 */
public class Frame extends FTPackage {

    /**
     * len is the length the caller computed; the header carries the actual body length, which
     * is what the receiver reads.
     */
    public Frame(byte version, byte type, int seq, short len, byte reserved8, byte reserved9, byte[] body) {
        super(version, type, seq, reserved8, reserved9, body);
    }

    public Frame(byte version, byte type, int seq) {
        super(version, type, seq, (byte) 0, (byte) 0, null);
    }

    /**
     * Parses header and body from buf; the body is copied, since FileTransferPiece reuses buf.
     */
    public Frame(byte[] buf) {
        super(buf);
    }
}
