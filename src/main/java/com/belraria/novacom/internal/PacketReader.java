package com.belraria.novacom.internal;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Reads novacom packets (see PacketWriter) and gives the bytes of the data
 * packets. Error output packets are left out, out-of-band packets are kept.
 * 
 */
public class PacketReader {
	// Packet types; type 1, error output, is left out.
	static final int DATA = 0;
	static final int OOB = 2;

	private final DataInputStream in;

	// The data packet being read, and the position in it
	private byte[] data = new byte[0];
	private int dataPos = 0;

	/**
	 * getOOBPackets hands out this same Vector, which keeps growing as packets arrive.
	 */
	private final Vector<OOBPacket> oobPackets = new Vector<OOBPacket>();

	/**
	 * Create a PacketReader
	 * 
	 * @param in
	 *            The stream the packets are read from.
	 */
	public PacketReader(InputStream in) {
		// Buffering lets the many 4 byte readInt calls be served from memory rather than each
		// reaching the underlying stream.
		this.in = new DataInputStream(new BufferedInputStream(in));
	}

	/**
	 * Reads one packet.
	 * 
	 * @return The size of its payload, or -1 at end of stream.
	 * @throws IOException
	 *             An I/O error occurred, or the stream ended inside a packet.
	 */
	public int readPacket() throws IOException {
		int type;
		try {
			// An end of stream before or inside the type field counts as a clean end; one inside
			// the length or the payload throws EOFException.
			type = in.readInt();
		} catch (EOFException e) {
			return -1;
		}
		// A length of 0 gives an empty payload; for a data packet this leaves nothing to read, so
		// fill goes on to the next packet.
		byte[] payload = new byte[in.readInt()];
		in.readFully(payload);

		// A new data packet replaces whatever was left of the previous one, so this must only be
		// called once that rest is used up, as fill does.
		if (type == DATA) {
			data = payload;
			dataPos = 0;
		} else if (type == OOB) {
			oobPackets.add(new OOBPacket(payload));
		}
		return payload.length;
	}

	/**
	 * Reads one byte of data.
	 * 
	 * @return The byte, or -1 at end of stream.
	 * @throws IOException
	 *             An I/O error occurred.
	 */
	public int read() throws IOException {
		if (!fill())
			return -1;
		// The mask maps the byte to 0..255 so that -1 stays free for end of stream; byte 0xFF
		// gives 255.
		return data[dataPos++] & 0xff;
	}

	/**
	 * Reads bytes of data, blocking until at least one is there.
	 * 
	 * @param buf
	 *            The buffer to fill.
	 * @return The number of bytes read, or -1 at end of stream.
	 * @throws IOException
	 *             An I/O error occurred.
	 */
	public int read(byte[] buf) throws IOException {
		if (buf.length == 0)
			return 0;
		if (!fill())
			return -1;
		// At most the rest of one packet is copied per call, so fewer bytes than buf.length can
		// come back before the end of the stream.
		int count = Math.min(buf.length, data.length - dataPos);
		System.arraycopy(data, dataPos, buf, 0, count);
		dataPos += count;
		return count;
	}

	/**
	 * Returns the out-of-band packets read so far.
	 * 
	 * @return The out-of-band packets.
	 */
	public Vector<OOBPacket> getOOBPackets() {
		return oobPackets;
	}

	// Reads packets until there is data left to give; false at end of stream.
	private boolean fill() throws IOException {
		while (dataPos >= data.length) {
			if (readPacket() < 0)
				return false;
		}
		return true;
	}
}
