package com.belraria.novacom.internal;

import com.belraria.novacom.INovacomController;
import com.belraria.novacom.INovacomDevice;
import com.belraria.novacom.NovaDeviceInfo;
import com.belraria.novacom.NovacomException;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;

/**
 * 
 * Class for controlling novacom
 * 
 */
public class NovacomController implements INovacomController {
	// Defines host and port of novacom host and port
	private final String host;
	private final int port;

	/**
	 * Create Novacom Controller
	 * 
	 * @param host
	 *            Host on which the Palm Devices are listening
	 * @param port
	 *            Port on which the Palm Devices are listening
	 */
	public NovacomController(String host, int port) {
		this.host = host;
		this.port = port;
	}

	@Override
	public INovacomDevice connectDefaultDevice() throws IOException,
			NovacomException {
		NovaDeviceInfo[] devices = getDeviceList();

		// An empty list gives error code -1 instead of an index error. Otherwise the first listed
		// device is used.
		if (devices.length <= 0) {
			throw new NovacomException(-1, "No devices attached on " + host + "@" + port);
		}

		return connectToDevice(devices[0]);
	}

	@Override
	public INovacomDevice connectToDevice(NovaDeviceInfo devInfo)
			throws IOException, NovacomException {
		// This only builds the device object. No socket is opened until a command is issued.
		return new NovacomDevice(host, devInfo);
	}

	@Override
	public NovaDeviceInfo[] getDeviceList() throws IOException,
			NovacomException {
		Socket socket = new Socket(host, port);
		NovacomSocketStream ns = new NovacomSocketStream(socket);
		// The device-list query is read as raw bytes, but socket streams start in packet mode, so
		// framing is turned off first.
		ns.setPacketMode(false);

		NovacomDeviceList dl;
		try {
			dl = new NovacomDeviceList(ns);
		} catch (Exception e) {
			// The socket is closed before a failed read is passed on.
			ns.close();
			throw e;
		}
		NovaDeviceInfo[] devlist = dl.getDevices();

		// A failed close is printed, not thrown, so a list that was already read is still
		// returned.
		try {
			ns.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return devlist;
	}

	@Override
	public NovaDeviceInfo[] getDeviceListOnUsb() throws IOException,
			NovacomException {
		NovaDeviceInfo[] devices = getDeviceList();
		ArrayList<NovaDeviceInfo> usbDevices = new ArrayList<NovaDeviceInfo>(
				devices.length);

		if (devices.length > 0) {
			for (NovaDeviceInfo dev : devices) {
				// Only a transport of exactly "usb" is kept. Calling equals on the literal lets a
				// null transport be skipped.
				if ("usb".equals(dev.getTransport())) {
					usbDevices.add(dev);
				}
			}
		}

		return usbDevices.toArray(new NovaDeviceInfo[0]);
	}
}
