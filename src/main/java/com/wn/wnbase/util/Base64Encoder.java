package com.wn.wnbase.util;

/**
 * Base64 encoding with the standard alphabet and '=' padding.
 */
public class Base64Encoder {

    /**
     * 系统换行字符
     */
    private static final String LINE_SEPARATOR = System
            .getProperty("line.separator");

    /**
     * The base64 alphabet  Base64编码字符表
     */
    private static final char[] alphabet = new char[64];

    static {
        // Table order A–Z, a–z, 0–9, '+', '/' gives each char its 6-bit value as index, 64 entries
        // in all.
        int pos = 0;
        for (int c = 'A'; c <= 'Z'; c++) {
            alphabet[pos++] = (char) c; // 26 大写
        }

        for (int c = 'a'; c <= 'z'; c++) {
            alphabet[pos++] = (char) c; // 26 小写
        }

        for (int c = '0'; c <= '9'; c++) {
            alphabet[pos++] = (char) c; // 10 数字
        }

        alphabet[pos++] = '+';
        alphabet[pos++] = '/';
    }
    /**
     * Lookup table that maps the characters of the alphabet to their 6-bit
     * values. All other characters within the bounds of the array map to -1.
     */
    private static final byte[] decodeTable;

    static {
        // 128 slots cover ASCII, where every alphabet char lies, so a char read can index the
        // table directly.
        decodeTable = new byte[128];
        for (int i = 0; i < decodeTable.length; i++) {
            decodeTable[i] = -1;
        }
        for (int i = 0; i < 64; i++) {
            decodeTable[alphabet[i]] = (byte) i;
        }
    }

    /**
     * Encodes the specified byte array into Base64 characters.
     *
     * @param in the byte array (not null)
     * @return the Base64 characters (not null)
     */
    public static char[] encode(byte[] in) {
        return encode(in, 0, in.length);
    }

    public static char[] encode(byte in[], int iOff, int iLen) {
        // Chars that carry data, before padding; e.g. iLen 4 gives (16+2)/3 = 6 here and 8 total
        // below, so two '='.
        int oDataLen = (iLen * 4 + 2) / 3;        // 不含填充的输出长度
        int oLen = ((iLen + 2) / 3) * 4;        // 输出长度
        char out[] = new char[oLen];
        int ip = iOff;
        int iEnd = iOff + iLen;
        int op = 0;
        while (ip < iEnd) {
            int i0 = in[ip++] & 0xff;
            // Bytes past the end count as zero so a short last group still yields four chars; the
            // '=' below covers them.
            int i1 = ip < iEnd ? in[ip++] & 0xff : 0;
            int i2 = ip < iEnd ? in[ip++] & 0xff : 0;
            int o0 = i0 >>> 2;
            int o1 = ((i0 & 3) << 4) | (i1 >>> 4);
            int o2 = ((i1 & 0xf) << 2) | (i2 >>> 6);
            int o3 = i2 & 0x3f;
            out[op++] = alphabet[o0];
            out[op++] = alphabet[o1];
            // Positions at or past oDataLen are padding. iLen 0 returns an empty array.
            out[op] = op < oDataLen ? alphabet[o2] : '=';
            op++;
            out[op] = op < oDataLen ? alphabet[o3] : '=';
            op++;
        }
        return out;
    }
}
