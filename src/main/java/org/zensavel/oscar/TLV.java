/*
 * Type-length-value element: a 2-byte type, a 2-byte unsigned length, then the value.
 */
package org.zensavel.oscar;

import java.io.IOException;
import java.nio.ByteBuffer;

public class TLV {
	private int type;
	private byte[] value;

	public TLV(int type, byte[] value) {
		this.type = type;
		this.value = value == null ? new byte[0] : value;
	}

	public TLV(AIMInputStream in) throws IOException {
		// Left-to-right argument evaluation reads the type before the length; an empty value comes
		// back as null and is stored as an empty array.
		this(in.readShort() & 0xffff, in.readBytes(in.readShort() & 0xffff));
	}

	public int getType() { return type; }
	public int getLength() { return value.length; }
	public byte[] getValue() { return value; }

	public byte[] getBytes() {
		// The 4 covers the type and length fields, so type 6 with 3 value bytes gives 7 bytes.
		return ByteBuffer.allocate(4 + value.length).putShort((short) type).putShort((short) value.length).put(value).array();
	}
}
