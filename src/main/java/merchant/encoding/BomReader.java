package merchant.encoding;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.nio.charset.Charset;

/**
 * Decodes a byte stream using the charset named by its leading byte order mark, skipping the mark
 * itself, or the fallback encoding when no usable mark is found.
 */
public final class BomReader implements Closeable {

    private static final Bom[] BOMS = Bom.values();

    private final PushbackInputStream pushback;
    private final String fallbackEncoding;

    private InputStreamReader reader;

    public BomReader(InputStream in, String defaultEncoding) {
        // A pushback capacity of 4 covers the longest mark, so every byte read while probing can
        // be returned to the stream.
        pushback = new PushbackInputStream(in, 4);
        fallbackEncoding = defaultEncoding;
    }

    /**
     * If this stream was created with an {@code InputStream} the first read
     * attempt will read the Byte Order Mark (BOM) of the input stream.
     *
     */
    public int read(char[] buffer) throws IOException {
        // Detection runs only on the first call; later calls reuse the reader it created.
        detectEncoding();
        return reader.read(buffer);
    }

    @Override public void close() throws IOException {
        // Closing the reader also closes the pushback stream beneath it; before the first read
        // only the stream exists.
        if (reader != null) {
            reader.close();
        } else {
            pushback.close();
        }
    }

    /**
     * If we don't know the encoding of this stream yet, read the BOM if it is
     * present, and use that as the encoding. If there is no BOM, use the
     * {@link #fallbackEncoding}.
     *
     * @throws IOException if the first few bytes cannot be tested.
     */
    private void detectEncoding() throws IOException {
        if (reader != null) {
            return;
        }

        String encoding = fallbackEncoding;

        byte[] bom = new byte[4];
        // A single read may return fewer than four bytes, or -1 at end of stream; a mark longer
        // than what was read cannot match, and -1 pushes nothing back.
        int read = pushback.read(bom, 0, bom.length);
        int unread = read;
        // Marks are tried in declaration order and the first match wins.
        for (Bom b : BOMS) {
            int len = b.match(bom, read);
            if (len > 0) {
                // Only the bytes after the mark go back; e.g. 4 bytes read with the 3-byte UTF-8
                // mark leaves 1 byte, unread from index 3.
                unread = read - len;
                // A mark whose charset is unavailable is still consumed, but decoding then uses
                // fallbackEncoding.
                if (b.isSupported) {
                    encoding = b.encoding;
                }
                break;
            }
        }

        if (unread > 0) {
            pushback.unread(bom, read - unread, unread);
        }

        // With a null fallback and no usable mark, the platform default charset is used.
        if (encoding == null) {
            reader = new InputStreamReader(pushback);
        } else {
            reader = new InputStreamReader(pushback, encoding);
        }
    }

    /**
     * A Byte Order Mark (BOM) is the byte representation of the
     * character U+FEFF which can be found at the start of some Unicode
     * encoded files to indicate their Endianness. This is not to be
     * confused with {@link java.nio.ByteOrder}.
     */
    public enum Bom {
        UTF_8("UTF-8", (byte) 0xef, (byte) 0xbb, (byte) 0xbf),
        UTF_16BE("UTF-16BE", (byte) 0xfe, (byte) 0xff),
        UTF_32BE("UTF_32BE", (byte) 0x00, (byte) 0x00, (byte) 0xfe, (byte) 0xff),
        UTF_32LE("UTF-32LE", (byte) 0xff, (byte) 0xfe, (byte) 0x00, (byte) 0x00),
        UTF_16LE("UTF-16LE", (byte) 0xff, (byte) 0xfe);

        /**
         * Determines if the given charset is supported.
         */
        private static boolean isSupported(String charset) {
            // Charset.isSupported throws on null or illegal names; those count as unsupported.
            try {
                return Charset.isSupported(charset);
            } catch (RuntimeException e) {
                return false;
            }
        }

        /**
         * If the given charset is supported, this indicates this.
         */
        public final boolean isSupported;

        /**
         * An appropriate charset name.
         */
        public final String encoding;

        /**
         * The BOM bytes.
         */
        protected final byte[] bytes;

        Bom(String encoding, byte... bom) {
            this.isSupported = isSupported(encoding);
            this.encoding = encoding;
            this.bytes = bom;
        }

        /**
         *
         * @param bom the byte array to test.
         * @param size the length of valid data within the {@code bom}
         * @return The number of bytes which match this byte order mark, or -1
         * if its not a match.
         */
        public int match(byte[] bom, int size) {
            int result = -1;

            final int length = this.bytes.length;

            // Input shorter than this mark never matches.
            if (size >= length) {
                result = length;
                for (int i = 0; i < length; i++) {
                    if (bom[i] != this.bytes[i]) {
                        result = -1;
                        break;
                    }
                }
            }

            return result;
        }
    }
}
