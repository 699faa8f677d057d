package com.calberio.nassdk.remotefile2;

/**
 * The transfer packet under the name RemoteFileInputStream uses; see FTPackage.
 */
public class HLFilePkg extends FTPackage {

    /**
     * len is the length the caller computed; the header carries the actual body length.
     */
    public HLFilePkg(byte version, byte type, int seq, short len, byte[] body) {
        super(version, type, seq, (byte) 0, (byte) 0, body);
    }

    public HLFilePkg(byte version, byte type, int seq) {
        super(version, type, seq, (byte) 0, (byte) 0, null);
    }

    /**
     * Parses a received header (and the body, when head holds more than the 10 header bytes).
     */
    public HLFilePkg(byte[] head) {
        super(head);
    }
}
