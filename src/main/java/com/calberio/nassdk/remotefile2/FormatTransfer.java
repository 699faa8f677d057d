package com.calberio.nassdk.remotefile2;

/**
 * Big-endian (high byte first) conversions for packet headers.
 */
public class FormatTransfer {

    /**
     * The low nBytes bytes of n, high byte first: toHH(0x01020304, 4) gives {1, 2, 3, 4} and
     * toHH(300, 2) gives {1, 44}.
     */
    public static byte[] toHH(int n, int nBytes) {
        byte[] b = new byte[nBytes];
        for (int i = 0; i < nBytes; i++) {
            b[nBytes - 1 - i] = (byte) (n >>> (8 * i));
        }
        return b;
    }

    /**
     * Two bytes, high byte first, as a short.
     */
    public static short hBytesToShort(byte[] b) {
        return (short) (((b[0] & 0xFF) << 8) | (b[1] & 0xFF));
    }
}
