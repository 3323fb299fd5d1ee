package com.belraria.novacom.internal;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Writes novacom packets: a 4 byte big-endian packet type (see PacketReader),
 * a 4 byte big-endian payload length, then the payload.
 * 
 */
public class PacketWriter {
	private final OutputStream out;

	/**
	 * Create a PacketWriter
	 * 
	 * @param out
	 *            The stream the packets are written to.
	 */
	public PacketWriter(OutputStream out) {
		this.out = out;
	}

	/**
	 * Writes one byte in a data packet.
	 * 
	 * @param ch
	 *            The byte.
	 * @throws IOException
	 *             An I/O error occurred.
	 */
	public void write(int ch) throws IOException {
		// Each call sends a whole packet: one byte costs 9 bytes on the wire, 8 of header and 1 of
		// payload.
		write(new byte[] { (byte) ch });
	}

	/**
	 * Writes bytes in a data packet.
	 * 
	 * @param buf
	 *            The bytes.
	 * @throws IOException
	 *             An I/O error occurred.
	 */
	public void write(byte[] buf) throws IOException {
		// An empty buf still sends an 8 byte header carrying a length of 0.
		writePacket(PacketReader.DATA, buf);
	}

	/**
	 * Writes an out-of-band packet.
	 * 
	 * @param packet
	 *            The out-of-band message.
	 * @throws IOException
	 *             An I/O error occurred.
	 */
	public void writeOutOfBand(OOBPacket packet) throws IOException {
		writePacket(PacketReader.OOB, packet.getBytes());
	}

	/**
	 * synchronized so that packets written from several threads never mix their headers and
	 * payloads.
	 */
	private synchronized void writePacket(int type, byte[] payload)
			throws IOException {
		// Header and payload go out in one write, so that nothing is left
		// buffered.
		out.write(ByteBuffer.allocate(8 + payload.length).putInt(type)
				.putInt(payload.length).put(payload).array());
	}
}
