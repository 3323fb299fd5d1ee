/*
 * Exercises the public novacom API against a local server that holds one usb device and one tcp
 * device, covering listing, connecting, programs, files, terminals, memory writes, device state
 * and reconnects. Setup connects the default device, which most tests use; tests that need the
 * second device connect to it through its list entry. Results are checked against the files under
 * each device's root or dir on the server side.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belraria.novacom.INovacomController;
import com.belraria.novacom.INovacomDevice;
import com.belraria.novacom.INovacomStream;
import com.belraria.novacom.NovaDeviceInfo;
import com.belraria.novacom.Novacom;
import com.belraria.novacom.NovacomException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The novacom library's jobs, against the stand-in server of stubs/ with a usb
 * and a tcp device.
 */
public class NovacomLibraryTest {
	static NovacomServer server;
	/**
	 * Built for localhost and port 6968, the same port startServer gives the server.
	 */
	static INovacomController controller = Novacom.getController();
	static INovacomDevice device;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new NovacomServer(6968, "usb", "tcp");
		device = controller.connectDefaultDevice();
	}

	@AfterClass
	public static void stopServer() throws IOException {
		server.close();
	}

	static byte[] readAll(INovacomStream stream) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[1000];
		// Reads in 1000-byte chunks until -1 and then closes the stream, so the caller must not
		// use it again.
		for (int count; (count = stream.read(buf)) != -1;)
			bytes.write(buf, 0, count);
		stream.close();
		return bytes.toByteArray();
	}

	@Test
	public void listsAllDevicesAndTheUsbOnes() throws Exception {
		NovaDeviceInfo[] all = controller.getDeviceList();
		assertEquals(2, all.length);
		// The list keeps the server's order: entry 0 is the usb device and entry 1 the tcp one, so
		// the usb-only list must hold entry 0's unique ID.
		assertEquals(server.devices.get(1).port(), all[1].getPort());
		assertEquals("tcp", all[1].getTransport());
		NovaDeviceInfo[] usb = controller.getDeviceListOnUsb();
		assertEquals(1, usb.length);
		assertEquals(all[0].getUIDString(), usb[0].getUIDString());
	}

	@Test
	public void connectsToAListedDeviceAndFailsWithNone() throws Exception {
		INovacomDevice tcp = controller.connectToDevice(controller.getDeviceList()[1]);
		assertEquals("en_us\n", tcp.getFile("/etc/palm/locale.txt").readLine());
		// Port 0 lets the system choose a free port, which getLocalPort reads back. With no
		// devices listed, connecting the default device must fail with code -1.
		try (NovacomServer empty = new NovacomServer(0)) {
			Novacom.getController("localhost", empty.control.getLocalPort()).connectDefaultDevice();
			fail("connected with no device");
		} catch (NovacomException e) {
			assertEquals(-1, e.getErrorCode());
		}
	}

	@Test
	public void runsProgramsAndGivesTheirReturnCode() throws Exception {
		INovacomStream ls = device.runProgram("/bin/ls", new String[] { "/home/root" });
		// read takes the single byte 'd', and readLine continues right after it, so the first line
		// comes back as "ocuments\n".
		assertEquals('d', ls.read());
		assertEquals("ocuments\n", ls.readLine());
		assertEquals("messages\n", ls.readLine());
		assertEquals(0, ls.waitForReturnCode());
		ls.close();

		INovacomStream missing = device.runProgram("/bin/ls", new String[] { "/missing" });
		// ls complains on its error output, which read leaves out.
		assertEquals("", missing.readLine());
		// waitForReturnCode reads to the end and gives the code ls returned, which is 2 here.
		assertEquals(2, missing.waitForReturnCode());
		missing.close();
	}

	@Test
	public void putsAndGetsFiles() throws Exception {
		byte[] bytes = new byte[10000];
		// The casts cycle through 0 to 255, wrapping 128 to -128, so both byte order and values
		// above 127 are checked.
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) i;
		File local = File.createTempFile("novacom", ".bin");
		Files.write(local.toPath(), bytes);

		INovacomStream put = device.putFile("/tmp/data.bin");
		assertEquals(bytes.length, put.write(local));
		// closeOutput marks the file as complete; only after that does the device end the stream
		// so that read gives -1.
		put.closeOutput();
		// The device closes the connection once the file is written.
		assertEquals(-1, put.read());
		put.close();
		assertArrayEquals(bytes, readAll(device.getFile("/tmp/data.bin")));

		try {
			device.getFile("/tmp/missing.bin");
			fail("got a missing file");
		} catch (NovacomException e) {
			assertEquals(-99, e.getErrorCode());
			assertTrue(e.getMessage(), e.getMessage().startsWith("failed"));
		}
	}

	@Test
	public void terminalRunsWhatIsWrittenToIt() throws Exception {
		INovacomStream tty = device.openTerminal(0);
		tty.write("cat etc/palm/locale.txt\n".getBytes());
		tty.closeOutput();
		assertEquals("en_us\n", tty.readLine());
		tty.closeInput();
		tty.close();
	}

	@Test
	public void putsBytesInMemoryToBootOrKeep() throws Exception {
		// The long 4096 is sent as hex, so the server stores it as boot-1000; the string "8000" is
		// passed on unchanged and gives put-8000.
		INovacomStream boot = device.putInMemory(4096L, true);
		boot.write("kernel".getBytes());
		boot.closeOutput();
		assertEquals(-1, boot.read());
		INovacomStream put = device.putInMemory("8000", false);
		put.write("ramdisk".getBytes());
		put.closeOutput();
		assertEquals(-1, put.read());

		File mem = new File(server.devices.get(0).dir, "mem");
		assertEquals("kernel", new String(Files.readAllBytes(new File(mem, "boot-1000").toPath())));
		assertEquals("ramdisk", new String(Files.readAllBytes(new File(mem, "put-8000").toPath())));
	}

	@Test
	public void stateFollowsTheFilesTheDeviceServes() throws Exception {
		INovacomDevice tcp = controller.connectToDevice(controller.getDeviceList()[1]);
		File root = server.devices.get(1).root;
		File locale = new File(root, "etc/palm/locale.txt"), mounts = new File(root, "proc/mounts");
		assertEquals(Novacom.DeviceState.OS, tcp.getState());
		try {
			// The state follows which files the device serves: with locale.txt gone it is
			// INSTALLER, and with mounts gone as well it is BOOTLOADER, where killConnection must
			// fail with -1. The finally block moves both files back so that later tests see OS
			// state.
			assertTrue(locale.renameTo(new File(root, "locale.txt")));
			assertEquals(Novacom.DeviceState.INSTALLER, tcp.getState());
			assertTrue(mounts.renameTo(new File(root, "mounts")));
			assertEquals(Novacom.DeviceState.BOOTLOADER, tcp.getState());
			tcp.killConnection();
			fail("killed the connection in bootloader state");
		} catch (NovacomException e) {
			assertEquals(-1, e.getErrorCode());
		} finally {
			new File(root, "locale.txt").renameTo(locale);
			new File(root, "mounts").renameTo(mounts);
		}
	}

	@Test
	public void killedConnectionComesBackOnANewPort() throws Exception {
		NovaDeviceInfo before = device.getDeviceInfo();
		device.killConnection();
		// After the kill, the same device object finds the device again under its unique ID on a
		// new port and reads files there.
		device.waitForDeviceToAppear();
		assertEquals(before.getUIDString(), device.getDeviceInfo().getUIDString());
		assertNotEquals(before.getPort(), device.getDeviceInfo().getPort());
		assertEquals("en_us\n", device.getFile("/etc/palm/locale.txt").readLine());
	}
}
