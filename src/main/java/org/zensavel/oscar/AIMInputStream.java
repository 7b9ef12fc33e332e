/*
 * Big-endian reader, over a byte array or another stream, for the OSCAR field types: bytes,
 * shorts, ints, raw blocks, and strings with a 1- or 2-byte length prefix decoded as UTF-8.
 */
package org.zensavel.oscar;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Past the end each byte reads as -1, so optional blocks can be probed. */
public class AIMInputStream extends FilterInputStream {
	public AIMInputStream(InputStream in) {
		super(in);
	}

	public AIMInputStream(byte[] data) {
		// Null data reads as an empty stream.
		this(new ByteArrayInputStream(data == null ? new byte[0] : data));
	}

	/**
	 * Relies on available(), which for a byte array stream is the exact number of bytes left.
	 */
	public boolean isEmpty() throws IOException { return available() <= 0; }
	/**
	 * At the end read() gives -1, so this returns (byte) -1, and a short read there is -1 too.
	 */
	public byte readByte() throws IOException { return (byte) read(); }
	/**
	 * Java evaluates the left operand first, so the first byte read is the high one; the mask
	 * stops the low byte from sign-extending, e.g. 0x12 then 0xff gives 0x12ff.
	 */
	public short readShort() throws IOException { return (short) (readByte() << 8 | readByte() & 0xff); }
	public int readInt() throws IOException { return readShort() << 16 | readShort() & 0xffff; }

	/** @return null when n <= 0 */
	public byte[] readBytes(int n) throws IOException {
		if (n <= 0)
			return null;
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++)
			b[i] = readByte();
		return b;
	}

	/**
	 * The length prefix is masked to unsigned, so 0x8000 means 32768 bytes; a length of 0 gives an
	 * empty string.
	 */
	public String readStringLL() throws IOException { return string(readBytes(readShort() & 0xffff)); }

	public String readStringL() throws IOException { return string(readBytes(readByte() & 0xff)); }

	private static String string(byte[] b) throws IOException {
		return b == null ? "" : new String(b, "UTF-8");
	}
}
