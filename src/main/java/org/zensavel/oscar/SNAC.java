/*
 * Family and subtype plus a payload, parsed from or written as a 10-byte header followed by the
 * data.
 */
package org.zensavel.oscar;

import java.nio.ByteBuffer;

public class SNAC {
	private int family, subtype;
	private byte[] data;

	public SNAC(int family, int subtype, byte[] data) {
		this.family = family;
		this.subtype = subtype;
		this.data = data;
	}

	public SNAC(byte[] b) {
		// Bytes 4 to 9 of the header are skipped; the input needs at least 10 bytes.
		this((b[0] & 0xff) << 8 | b[1] & 0xff, (b[2] & 0xff) << 8 | b[3] & 0xff, new byte[b.length - 10]);
		System.arraycopy(b, 10, data, 0, data.length);
	}

	public int getFamily() { return family; }
	public int getSubtype() { return subtype; }
	public byte[] getData() { return data; }

	public byte[] getBytes() {
		// Flags and request id are always written as zero.
		return ByteBuffer.allocate(10 + data.length).putShort((short) family).putShort((short) subtype)
				.putShort((short) 0).putInt(0).put(data).array();
	}
}
