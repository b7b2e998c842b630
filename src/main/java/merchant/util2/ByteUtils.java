/*
 * Packs ints, longs and strings into byte arrays big-endian and reads them back; strings take two
 * bytes per UTF-16 char and have no length prefix. Writers return the offset just past the bytes
 * they wrote. The AtCursor readers keep their position in cursor[0] and move it forward after each
 * read, so values must be read in the order they were written. No method checks bounds, so an
 * array that is too short throws ArrayIndexOutOfBoundsException.
 */
package merchant.util2;

public final class ByteUtils {

    public static int readInt(byte[] bytes, int offset) {
        // Masking with 0xFF stops negative bytes from sign-extending; for example, 00 00 01 02
        // gives 258, and FF FF FF FE gives -2.
        return ((bytes[offset] & 0xFF) << 24) | ((bytes[offset + 1] & 0xFF) << 16)
                | ((bytes[offset + 2] & 0xFF) << 8) | (bytes[offset + 3] & 0xFF);
    }

    public static int readIntAtCursor(byte[] bytes, int[] cursor) {
        // advance returns the old cursor value and then adds 4, so a cursor at 8 reads bytes 8 to
        // 11 and ends at 12.
        return readInt(bytes, advance(cursor, 4));
    }

    public static int writeInt(byte[] bytes, int offset, int value) {
        bytes[offset] = (byte) (value >> 24);
        bytes[offset + 1] = (byte) (value >> 16);
        bytes[offset + 2] = (byte) (value >> 8);
        bytes[offset + 3] = (byte) value;
        return offset + 4;
    }

    public static long readLong(byte[] bytes, int offset) {
        final int i1 = ((bytes[offset] & 0xFF) << 24) | ((bytes[offset + 1] & 0xFF) << 16)
                | ((bytes[offset + 2] & 0xFF) << 8) | (bytes[offset + 3] & 0xFF);
        final int i2 = ((bytes[offset + 4] & 0xFF) << 24) | ((bytes[offset + 5] & 0xFF) << 16)
                | ((bytes[offset + 6] & 0xFF) << 8) | (bytes[offset + 7] & 0xFF);

        /*
         * '&' with 0xFFFFFFFFL is needed for numbers that does not fit 31
         * positive bits, thus expanding to negative number with ones on the
         * front while long even with being negative has all leading zeros. Any
         * other binary operations between such negative number and long are
         * done with consideration of '1's making them produce weird values
         */
        final long i1l = (i1 & 0xFFFFFFFFL) << 32;
        // For example, a high word of 1 and a low word of -1 give 0x00000001FFFFFFFF, which is
        // 8589934591.
        final long i2l = i2 & 0xFFFFFFFFL;
        return i1l | i2l;
    }

    public static long readLongAtCursor(byte[] bytes, int[] cursor) {
        return readLong(bytes, advance(cursor, 8));
    }

    public static int writeLong(byte[] bytes, int offset, long value) {
        bytes[offset] = (byte) (value >> 56);
        bytes[offset + 1] = (byte) (value >> 48);
        bytes[offset + 2] = (byte) (value >> 40);
        bytes[offset + 3] = (byte) (value >> 32);
        bytes[offset + 4] = (byte) (value >> 24);
        bytes[offset + 5] = (byte) (value >> 16);
        bytes[offset + 6] = (byte) (value >> 8);
        bytes[offset + 7] = (byte) value;
        return offset + 8;
    }

    public static String readString(byte[] bytes, int offset, int length) {
        String v = null;
        if (length > 0) {
            // length counts bytes, so an odd length drops its last byte, and a zero or negative
            // length returns null rather than an empty string.
            final char[] value = new char[length / 2];
            for (int i = 0; i < value.length; i++) {
                final int pos = i * 2 + offset;
                value[i] = (char) (((bytes[pos] & 0xFF) << 8) | (bytes[pos + 1] & 0xFF));
            }
            v = new String(value);
        }
        return v;
    }

    public static String readStringAtCursor(byte[] bytes, int[] cursor, int length) {
        final String string = readString(bytes, cursor[0], length);
        // Moves by twice the number of chars read, so an odd length moves the cursor by length
        // minus 1, and a null result leaves it where it was.
        cursor[0] += byteLength(string);
        return string;
    }

    public static int writeString(byte[] bytes, int offset, String s) {
        // A null string writes nothing and returns offset unchanged; for example, "Ab" at offset 0
        // writes 00 41 00 62 and returns 4.
        if (s != null) {
            int j;
            for (int i = 0, len = s.length(); i < len; i++) {
                final char c = s.charAt(i);
                j = i * 2 + offset;
                bytes[j] = (byte) (c >> 8);
                bytes[j + 1] = (byte) c;
            }
            offset += s.length() * 2;
        }
        return offset;
    }

    public static int byteLength(String string) {
        return string != null ? string.length() * 2 : 0;
    }

    private static int advance(int[] cursor, int advance) {
        final int offset = cursor[0];
        cursor[0] += advance;
        return offset;
    }
}
