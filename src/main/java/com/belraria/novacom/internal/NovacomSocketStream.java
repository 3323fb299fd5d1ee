/*
 * Carries an INovacomStream over a socket, sending each read and write either through PacketReader
 * and PacketWriter framing or straight to the socket streams, as chosen by packetMode. packetMode
 * starts true and can be switched at any time. In packet mode, closing output or input sends
 * out-of-band close packets for descriptors, and waitForReturnCode drains the packets to find the
 * out-of-band return code. close shuts the whole socket.
 */
package com.belraria.novacom.internal;

import com.belraria.novacom.INovacomStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Iterator;
import java.util.Vector;

/**
 * INovacomStream implementation over a socket, which either uses novacom
 * packet framing or passes the raw bytes through.
 * 
 */
public class NovacomSocketStream extends NovacomBaseStream implements
		INovacomStream {
	private Socket socket;
	private InputStream inputStream;
	private OutputStream outputStream;

	private PacketReader packetReader;
	private PacketWriter packetWriter;

	private boolean packetMode;
	/**
	 * Set once the close packets for that direction have been attempted, so repeat calls send
	 * nothing.
	 */
	private boolean outputClosed;
	private boolean inputClosed;

	NovacomSocketStream(Socket socket) throws IOException {
		this.socket = socket;
		this.inputStream = this.socket.getInputStream();
		this.outputStream = this.socket.getOutputStream();

		this.packetReader = new PacketReader(this.inputStream);
		this.packetWriter = new PacketWriter(this.outputStream);

		this.packetMode = true;
		this.outputClosed = false;
		this.inputClosed = false;
	}

	@Override
	public void closeOutput() throws IOException {
		// Sends a close for descriptor 0; a failed send is ignored and the flag is still set.
		if (packetMode && !outputClosed) {
			try {
				packetWriter.writeOutOfBand(OOBPacket.closeFilenoHeader(0));
			} catch (IOException e) {
			}
			outputClosed = true;
		}
	}

	@Override
	public void closeInput() throws IOException {
		if (packetMode && !inputClosed) {
			// If the first send throws, the close for descriptor 2 is skipped, yet the input still
			// counts as closed.
			try {
				packetWriter.writeOutOfBand(OOBPacket.closeFilenoHeader(1));
				packetWriter.writeOutOfBand(OOBPacket.closeFilenoHeader(2));
			} catch (IOException e) {
			}
			inputClosed = true;
		}
	}

	@Override
	public void close() throws IOException {
		// Ends both directions without sending any close packets.
		this.socket.close();
	}

	@Override
	public int waitForReturnCode() throws IOException {
		int readcount;

		try {
			// Reads until readPacket returns a negative count or throws; any exception just ends
			// the loop, so the out-of-band packets gathered so far are still searched.
			do {
				readcount = packetReader.readPacket();
			} while (readcount >= 0);
		} catch (Exception e) {
		}

		Vector<OOBPacket> oobpackets = packetReader.getOOBPackets();

		// The first packet of type 2 wins; if there is none, an IOException follows.
		for (Iterator<OOBPacket> itr = oobpackets.iterator(); itr.hasNext();) {
			OOBPacket oob = itr.next();
			// Message type 2 carries the return code
			if (oob.getMessageType() == 2)
				return oob.getMessagePayload();
		}

		throw new IOException("No return code found in stream");
	}

	@Override
	public void flush() throws IOException {
		this.outputStream.flush();

	}

	@Override
	public int read() throws IOException {
		if (this.isPacketMode())
			return packetReader.read();
		else
			return inputStream.read();
	}

	@Override
	public int read(byte[] input) throws IOException {
		if (this.isPacketMode())
			return packetReader.read(input);
		else
			return inputStream.read(input);
	}

	@Override
	public void write(int ch) throws IOException {
		if (this.packetMode)
			packetWriter.write(ch);
		else
			outputStream.write(ch);
	}

	@Override
	public void write(byte[] buf) throws IOException {
		if (this.packetMode)
			packetWriter.write(buf);
		else
			outputStream.write(buf);
	}

	/**
	 * This method allows the packet mode to be enabled or disabled.
	 * 
	 * @param enabled
	 *            The flag to determine if packet mode is enabled or disabled.
	 */
	public void setPacketMode(boolean enabled) {
		// Takes effect on the next read or write; NovacomController turns it off to read the
		// device list as raw bytes.
		packetMode = enabled;
	}

	/**
	 * This method checks if the packet mode is true.
	 * 
	 * @return The packetMode flag.
	 */
	public boolean isPacketMode() {
		return packetMode;
	}
}
