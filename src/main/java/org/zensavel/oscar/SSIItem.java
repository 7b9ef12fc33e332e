/*
 * One server-stored list entry, read from and written to the wire as name, group id, item id, type
 * and a data block.
 */
package org.zensavel.oscar;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/** Type 0 is a buddy, type 1 a group (bid 0). */
public class SSIItem {
	private String name;
	private int gid, bid, type;
	private byte[] data;

	public SSIItem(String name, int gid, int bid, int type, byte[] data) {
		this.name = name;
		this.gid = gid;
		this.bid = bid;
		this.type = type;
		// Null data becomes an empty array, so getBytes can always take its length.
		this.data = data == null ? new byte[0] : data;
	}

	public SSIItem(AIMInputStream in) throws IOException {
		// Java evaluates arguments left to right, which matches the wire order; a zero data length
		// yields null, which is replaced by an empty array.
		this(in.readStringLL(), in.readShort() & 0xffff, in.readShort() & 0xffff, in.readShort() & 0xffff,
				in.readBytes(in.readShort() & 0xffff));
	}

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public int getGid() { return gid; }
	public int getBid() { return bid; }
	public int getType() { return type; }

	public byte[] getBytes() {
		// The name is encoded as UTF-8, as readStringLL decodes it; the 10 counts the five 2-byte
		// fields.
		byte[] n = name.getBytes(StandardCharsets.UTF_8);
		return ByteBuffer.allocate(10 + n.length + data.length).putShort((short) n.length).put(n).putShort((short) gid)
				.putShort((short) bid).putShort((short) type).putShort((short) data.length).put(data).array();
	}
}
