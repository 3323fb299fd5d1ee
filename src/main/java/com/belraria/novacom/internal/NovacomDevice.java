package com.belraria.novacom.internal;

import com.belraria.novacom.INovacomController;
import com.belraria.novacom.INovacomDevice;
import com.belraria.novacom.INovacomStream;
import com.belraria.novacom.NovaDeviceInfo;
import com.belraria.novacom.Novacom;
import com.belraria.novacom.NovacomException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * This class is the default implementation of the INovacomDevice interface.
 * This interface contains the various methods that will enable interaction with
 * devices connected to the Pre Plug controller.
 * 
 * 
 */
public class NovacomDevice implements INovacomDevice {

	// Information about the device, including the port it is reachable on.
	NovaDeviceInfo devInfo;

	// Host on which the novacom server is located.
	private final String host;

	// Port on which the novacom server is located.
	private final int controlPort = 6968;

	// Encoding used to communicate with novacom
	private static final String ENCODING = "US-ASCII";

	/**
	 * This method creates a new NovacomDevice.
	 * 
	 * @param host
	 *            Host on which the novacom server is located.
	 * @param devInfo
	 *            Information about the device to talk to.
	 */
	NovacomDevice(String host, NovaDeviceInfo devInfo) {
		this.host = host;
		this.devInfo = devInfo;
	}

	@Override
	public void close() {
	}

	/**
	 * This method returns the Host the server is connected.
	 * 
	 * @return Host.
	 */
	public String getHost() {
		return this.host;
	}

	/**
	 * This method returns the port number is used by.
	 * 
	 * @return Port number.
	 */
	public int getPort() {
		// This is the device's own port from devInfo, which waitForDeviceToAppear replaces.
		return this.devInfo.getPort();
	}

	@Override
	public NovaDeviceInfo getDeviceInfo() {
		return this.devInfo;
	}

	/**
	 * This method handles the reply from the novacom server.
	 * 
	 * @param sock
	 *            Socket that contains the connection to novacom.
	 * @throws NovacomException
	 *             An error occurred in novacom.
	 * @throws IOException
	 *             An I/O error occurred in novacom.
	 */
	private void handleReply(Socket sock) throws NovacomException, IOException {
		// Reads one reply line of at most 1024 bytes, stopping after '\n'. End of stream before
		// that throws code -2, which killConnection tests for.
		InputStream in = sock.getInputStream();
		byte[] buf = new byte[1024];
		int pos = 0;

		while (pos < buf.length) {
			int ch = in.read();
			if (ch == -1) {
				throw new NovacomException(-2, "No data to read from socket");
			} else {
				buf[pos] = (byte) ch;
				pos++;

				if (ch == '\n')
					break;
			}
		}

		// A reply starting with "ok" succeeds. Any other reply is thrown with code -99, using the
		// bytes read minus the last one as the message.
		if (buf[0] == 'o' && buf[1] == 'k')
			return;
		else
			throw new NovacomException(-99, new String(buf, 0, pos - 1,
					ENCODING));
	}

	/**
	 * This method calls the methods necessary to communicate with novacom and
	 * sends the passed commands to be run on the device, by packing them
	 * together and passing them to novacom.
	 * 
	 * @param cmd
	 *            The command to be run on the device.
	 * @param params
	 *            The parameters to be passed to the command.
	 * @return A NovacomStream.
	 * @throws IOException
	 *             An I/O error occurs in novacom.
	 * @throws NovacomException
	 *             An error message from novacom occurs.
	 */
	INovacomStream issueCommand(String cmd, String params, String[] args)
			throws NovacomException, IOException {
		
		// Each command opens its own socket to the device's port, not to controlPort. The returned
		// stream owns that socket and must be closed by the caller.
		Socket sock = new Socket(this.host, this.devInfo.getPort());
		OutputStream out = sock.getOutputStream();

		StringBuffer command = new StringBuffer(cmd);
		command.append(" ");
		command.append(params);

		for (int i = 0; args != null && i < args.length; i++) {
			command.append(" ");
			command.append(args[i]);
		}
		command.append("\n");

		out.write(command.toString().getBytes(ENCODING));
		// The reply is consumed before the socket is wrapped, so the returned stream starts at the
		// command's own data. An error reply closes the socket, as no stream is returned.
		try {
			handleReply(sock);
		} catch (NovacomException e) {
			sock.close();
			throw e;
		}
		return new NovacomSocketStream(sock);
	}

	/**
	 * This method calls the methods to perform the issueCommand operation to
	 * get a file from the palm device.
	 * 
	 * @param file
	 *            The file to be fetched from the device.
	 * @return A NovacomStream.
	 * @throws IOException
	 *             An I/O error occurs in novacom.
	 * @throws NovacomException
	 *             An error message from novacom occurs.
	 */
	public INovacomStream getFile(String file) throws NovacomException,
			IOException {
		return issueCommand("get", "file://" + file, null);
	}

	/**
	 * This method calls the methods to perform the issueCommand operation to
	 * create a file on the palm device.
	 * 
	 * @param file
	 *            The file to be created in the device.
	 * @return A NovacomStream.
	 * @throws IOException
	 *             An I/O error occurs in novacom.
	 * @throws NovacomException
	 *             An error message from novacom occurs.
	 */
	public INovacomStream putFile(String file) throws NovacomException,
			IOException {
		return issueCommand("put", "file://" + file, null);
	}

	/**
	 * This method calls the issueCommand method to perform an open operation
	 * and open the terminal for i/o with the device.
	 * 
	 * @param ttyNumber
	 *            The number of the tty to be open.
	 * @return A NovacomStream.
	 * @throws IOException
	 *             An I/O error occurs in novacom.
	 * @throws NovacomException
	 *             An error message from novacom occurs.
	 */
	public INovacomStream openTerminal(int ttyNumber) throws NovacomException,
			IOException {
		return issueCommand("open", "tty://" + ttyNumber, null);
	}

	/**
	 * This method calls the issueCommand method to perform a run operation and
	 * run the program on the device.
	 * 
	 * @param command
	 *            The command to be run.
	 * @return A NovacomStream.
	 * @throws IOException
	 *             An I/O error occurs in novacom.
	 * @throws NovacomException
	 *             An error message from novacom occurs.
	 */
	public INovacomStream runProgram(String command, String[] args)
			throws NovacomException, IOException {
		return issueCommand("run", "file://" + command, args);
	}

	/**
	 * This method calls the overloaded putInMemory method.
	 * 
	 * @param address
	 *            The address passed to the overloaded putInMemory method.
	 * @param isBoot
	 *            The isBoot parameter passed to the overloaded putInMemory
	 *            method.
	 * @return A NovacomStream.
	 * @throws IOException
	 *             An I/O error occurs in novacom.
	 * @throws NovacomException
	 *             An error message from novacom occurs.
	 */
	public INovacomStream putInMemory(long address, boolean isBoot)
			throws NovacomException, IOException {
		// The address is sent as lowercase hex with no prefix, e.g. 4096 becomes "1000".
		return putInMemory(Long.toString(address, 16), isBoot);
	}

	@Override
	public INovacomStream putInMemory(String address, boolean isBoot)
			throws NovacomException, IOException {
		String cmd = "put";
		if (isBoot)
			cmd = "boot";
		return issueCommand(cmd, "mem://" + address, null);
	}

	/**
	 * This method returns the state of the device.
	 * 
	 * @return An enumerated state of the device.
	 * @throws IOException
	 *             An I/O error occurs in novacom.
	 */
	public Novacom.DeviceState getState() throws IOException {
		// The state is inferred from which files can be fetched. If /proc/mounts fails, the device
		// is BOOTLOADER. If mounts works but the locale file fails, it is INSTALLER. If both work,
		// it is OS. Only NovacomException selects a state; IOException propagates.
		try {
			INovacomStream file = getFile("/proc/mounts");
			try {
				INovacomStream locale = getFile("/etc/palm/locale.txt");
				locale.close();
			} catch (NovacomException ne) {
				file.close();
				return Novacom.DeviceState.INSTALLER;
			}
			file.close();
			return Novacom.DeviceState.OS;
		} catch (NovacomException ne) {
			return Novacom.DeviceState.BOOTLOADER;
		}
	}

	/*
	 * This method kills all instances of novacom no matter where they come from
	 * or who started them.
	 * 
	 * @throws IOException An I/O error occurs in novacom.
	 * 
	 * @throws NovacomException An error message from novacom occurs.
	 */
	public void killConnection() throws IOException, NovacomException {
		switch (getState()) {
		case OS:
			// -15 makes killall send SIGTERM to every novacomd process.
			String args[] = { "-15", "novacomd" };
			try {
				runProgram("/usr/bin/killall", args);
			} catch (NovacomException ne) {
				// Code -2 means the socket ended before a reply line arrived. It is accepted
				// because killing novacomd can end the connection first; any other error is
				// rethrown.
				if (ne.getErrorCode() != -2)
					throw ne;
			}
			break;
		default:
			// Only OS state runs killall; every other state fails with code -1.
			throw new NovacomException(-1,
					"Cannot kill connection in anything but OS mode.");
		}
	}

	/**
	 * Wait for the device to appear again.
	 * 
	 * @throws IOException An I/O error occurs in novacom.
	 * @throws NovacomException An error message from novacom occurs.
	 */
	public void waitForDeviceToAppear() throws IOException, NovacomException {
		INovacomDevice newdev = null;
		// Listing goes through the fixed control port 6968 on the same host.
		INovacomController controller = Novacom.getController(this.host,
				this.controlPort);

		// Gives up after 300000 ms (5 minutes). The deadline is checked once per pass, after the
		// 250 ms sleep.
		long timeToTimeoutOn = System.currentTimeMillis() + 300000;

		do { // Check for a new DeviceInfo that has the same uid...
			NovaDeviceInfo[] devices = controller.getDeviceList();

			for (int i = 0; i < devices.length; i++) {
				// A match needs the same UID and a different port. An entry still on the old port
				// is the pre-restart device.
				if (devices[i].getUIDString().compareTo(
						this.devInfo.getUIDString()) == 0) {
					// Ensure that we have a different port!
					if (devices[i].getPort() != this.devInfo.getPort()) {
						// We found it!!!
						newdev = controller.connectToDevice(devices[i]);
						// This break leaves only the for loop. The pass still sleeps and checks
						// the deadline before the do-while ends.
						break;
					}
				}
			}

			try {
				// Interruption is ignored, so the wait continues until the device is found or the
				// deadline passes.
				Thread.sleep(250);
			} catch (InterruptedException ie) {
			}

			// There is a max timeout here.
			if (timeToTimeoutOn < System.currentTimeMillis())
				throw new NovacomException(-1,
						"Timeout waiting for device to appear");
		} while (newdev == null);

		/*
		 * We have a new NovaDeviceInfo that has same same unique ID that we
		 * want. This has the new port info...
		 */
		this.devInfo = newdev.getDeviceInfo();
	}
}
