/*
 * Tests the packet stream protocol: a PacketReader over bytes built in memory, then
 * NovacomSocketStream and NovacomDeviceList over a loopback socket pair where the server side
 * plays the device or the control port.
 */
package com.belraria.novacom.internal;

import static org.junit.Assert.assertEquals;

import com.belraria.novacom.NovaDeviceInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/**
 * The wire protocol of the README: packets as PacketWriter writes and
 * PacketReader reads them, and the device list.
 */
public class PacketTest {

	@Test
	public void packetReaderGivesDataKeepsOutOfBandAndDropsErrorOutput()
			throws IOException {
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		PacketWriter writer = new PacketWriter(wire);
		writer.write("ab".getBytes());
		// An error-output packet written by hand: type 1, length 3, then the three bytes.
		new DataOutputStream(wire).write(new byte[] { 0, 0, 0, 1, 0, 0, 0, 3, 'e', 'r', 'r' });
		writer.writeOutOfBand(OOBPacket.closeFilenoHeader(0));
		// An empty data packet, which the reader must pass over rather than take as end of stream.
		writer.write(new byte[0]);
		writer.write('c');

		PacketReader reader = new PacketReader(new ByteArrayInputStream(wire.toByteArray()));
		byte[] buf = new byte[10];
		assertEquals(2, reader.read(buf));
		assertEquals("ab", new String(buf, 0, 2));
		// Error output, the out-of-band packet and the empty packet are passed over.
		assertEquals('c', reader.read());
		assertEquals(-1, reader.read(buf));
		assertEquals(1, reader.getOOBPackets().size());
		assertEquals(1, reader.getOOBPackets().get(0).getMessageType());
		// Close-fileno is out-of-band message type 1, and its payload is the file number 0.
		assertEquals(0, reader.getOOBPackets().get(0).getMessagePayload());
	}

	@Test
	public void socketStreamReadsLinesAndReturnCode() throws IOException {
		try (ServerSocket server = new ServerSocket(0);
				Socket client = new Socket("localhost", server.getLocalPort());
				Socket device = server.accept()) {
			PacketWriter writer = new PacketWriter(device.getOutputStream());
			writer.write("first line\nsec".getBytes());
			writer.write("ond\n".getBytes());
			writer.writeOutOfBand(OOBPacket.closeFilenoHeader(1));
			// Out-of-band message type 2 carries the return code, here 7.
			writer.writeOutOfBand(new OOBPacket(2, 7));
			writer.write("rest".getBytes());
			// Ends the device's output, so the client reads to end of stream instead of blocking.
			device.shutdownOutput();

			NovacomSocketStream stream = new NovacomSocketStream(client);
			assertEquals("first line\n", stream.readLine());
			// The line spans two data packets, so readLine joins "sec" and "ond\n" across the
			// packet boundary.
			assertEquals("second\n", stream.readLine());
			assertEquals(7, stream.waitForReturnCode());
		}
	}

	@Test
	public void deviceListParsesOneDevicePerLine() throws IOException {
		try (ServerSocket server = new ServerSocket(0);
				Socket client = new Socket("localhost", server.getLocalPort());
				Socket control = server.accept()) {
			OutputStream out = control.getOutputStream();
			// The control port sends plain lines of port, UID and transport, with no packet
			// headers.
			out.write("4001 0123abc usb\n4002 4567def tcp\n".getBytes());
			control.shutdownOutput();

			NovacomSocketStream stream = new NovacomSocketStream(client);
			// Packet framing is turned off because the control port's text is not framed.
			stream.setPacketMode(false);
			NovaDeviceInfo[] devices = new NovacomDeviceList(stream).getDevices();
			assertEquals(2, devices.length);
			assertEquals(4002, devices[1].getPort());
			assertEquals("4567def", devices[1].getUIDString());
			assertEquals("tcp", devices[1].getTransport());
		}
	}
}
