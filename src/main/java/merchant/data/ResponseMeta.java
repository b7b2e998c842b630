/*
 * Holds a response's length, charset, Last-Modified and E-Tag values and stores them as a binary
 * header placed ahead of a saved body. writeTo builds the header in one byte array through
 * ByteUtils. It begins with a 4-byte length, followed by the long content length and three
 * strings, each written after its int length. readFrom parses the header back in the same field
 * order. skipHeader passes over it without parsing. Both treat a non-positive length as no header
 * and mark the stream just after the header.
 */
package merchant.data;

import merchant.util2.ByteUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class ResponseMeta {

	/**
	 * Content length in bytes of response.
	 */
	public long contentLength = -1;
	/**
	 * Charset of response.
	 */
	public String charset = null;
	/**
	 * Last-Modified field of response, null if unset.
	 */
	public String lastModified = null;
	/**
	 * E-Tag field of response, null if unset.
	 */
	public String etag = null;

	public void writeTo(OutputStream os) throws IOException {
		int charsetLength = ByteUtils.byteLength(charset);
		int lastModifiedLength = ByteUtils.byteLength(lastModified);
		int etagLength = ByteUtils.byteLength(etag);

		// The first 12 covers the 8-byte long and charset's 4-byte length; each later 4 is a
		// string's length field. Example: with string byte lengths 5, 3 and 4 this is 32, and the
		// array below is 36 with the prefix.
		int len = 12 + charsetLength + 4 + lastModifiedLength + 4 + etagLength;

		byte[] bytes = new byte[4 + len];

		// A one-element array used as a cursor; the write calls return the new offset, which is
		// stored back into it.
		int[] position = { 0 };

		position[0] = ByteUtils.writeInt(bytes, position[0], len);
		position[0] = ByteUtils.writeLong(bytes, position[0], contentLength);

		position[0] = ByteUtils.writeInt(bytes, position[0], charsetLength);
		position[0] = ByteUtils.writeString(bytes, position[0], charset);

		position[0] = ByteUtils.writeInt(bytes, position[0], lastModifiedLength);
		position[0] = ByteUtils.writeString(bytes, position[0], lastModified);

		position[0] = ByteUtils.writeInt(bytes, position[0], etagLength);
		position[0] = ByteUtils.writeString(bytes, position[0], etag);

		os.write(bytes);
	}

	public static ResponseMeta readFrom(InputStream is) throws IOException {
		int len = readLength(is);

		if (len <= 0) { // no header in this save
			return null;
		}

		byte[] bytes = new byte[len];
		// Reads the header body that follows the length prefix; fields must be read in exactly the
		// order writeTo wrote them.
		is.read(bytes);
		if (is.markSupported()) {
			// Marks the position right after the header, where the body starts.
			is.mark(0);
		}

		ResponseMeta res = new ResponseMeta();

		int[] position = { 0 };
		res.contentLength = ByteUtils.readLongAtCursor(bytes, position);

		// Each string is read as an int byte length, which advances the cursor, followed by that
		// many bytes.
		res.charset = ByteUtils.readStringAtCursor(bytes, position, ByteUtils.readIntAtCursor(bytes, position));
		res.lastModified = ByteUtils.readStringAtCursor(bytes, position, ByteUtils.readIntAtCursor(bytes, position));
		res.etag = ByteUtils.readStringAtCursor(bytes, position, ByteUtils.readIntAtCursor(bytes, position));
		return res;
	}

	public static void skipHeader(InputStream is) throws IOException {
		int len = readLength(is);

		if (len <= 0) { // no header in this save
			return;
		}

		is.skip(len);

		if (is.markSupported()) {
			is.mark(0);
		}
	}
	
	/**
	 * Reads the 4-byte prefix that writeTo puts before the header.
	 */
	private static int readLength(InputStream is) throws IOException {
		byte[] bytes = new byte[4];
		is.read(bytes);
		return ByteUtils.readInt(bytes, 0);
	}

	@Override
	public String toString() {
		return new StringBuilder(64).append("content length(").append(contentLength).append("), ")
				.append("charset(").append(charset).append("), ").append("last modified(").append(lastModified).append("), ")
				.append("e-tag(").append(etag).append(")").toString();
	}
}
