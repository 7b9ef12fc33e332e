/*
 * Reads and writes single frames in the layout given below; only channel 2 payloads are turned
 * into a SNAC.
 */
package org.zensavel.oscar;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/** 0x2a, channel, 2-byte sequence, 2-byte length, data */
public class AIMFrame {
	private int channel;
	private byte[] data;

	public AIMFrame(int channel, byte[] data) {
		this.channel = channel;
		this.data = data;
	}

	public static AIMFrame read(InputStream is) throws IOException {
		DataInputStream in = new DataInputStream(is);
		// The marker byte is read and discarded; the incoming sequence number is ignored as well.
		in.readByte();
		int channel = in.readUnsignedByte();
		in.readShort(); // sequence
		// The length is unsigned, from 0 to 65535; readFully blocks until the whole payload
		// arrives, or throws EOFException if the stream ends first.
		byte[] data = new byte[in.readUnsignedShort()];
		in.readFully(data);
		return new AIMFrame(channel, data);
	}

	public void write(OutputStream out, int sequence) throws IOException {
		// The short casts cut the sequence and the length to 16 bits; the whole frame goes out in
		// one write, then a flush.
		out.write(ByteBuffer.allocate(6 + data.length).put((byte) 0x2a).put((byte) channel).putShort((short) sequence)
				.putShort((short) data.length).put(data).array());
		out.flush();
	}

	public int getChannel() { return channel; }
	public byte[] getData() { return data; }

	public SNAC getSNAC() {
		// Returns null for any other channel, so callers check the channel first.
		return channel == 2 ? new SNAC(data) : null;
	}
}
