package com.belraria.novacom;

/**
 * Information about one device, as the novacom server lists it.
 * 
 */
public class NovaDeviceInfo {
	/**
	 * All three fields are final and there is no setter, so a device seen on another port after
	 * reconnecting needs a new NovaDeviceInfo.
	 */
	private final int port;
	private final String uid;
	private final String transport;

	/**
	 * Create a NovaDeviceInfo
	 * 
	 * @param port
	 *            Port on which the device itself is reachable.
	 * @param uid
	 *            Unique ID of the device.
	 * @param transport
	 *            How the device is connected, e.g. "usb".
	 */
	public NovaDeviceInfo(int port, String uid, String transport) {
		this.port = port;
		this.uid = uid;
		this.transport = transport;
	}

	/**
	 * Returns the port on which the device itself is reachable.
	 * 
	 * @return Port number.
	 */
	public int getPort() {
		return port;
	}

	/**
	 * Returns the unique ID of the device, which stays the same when the
	 * device reconnects on another port.
	 * 
	 * @return Unique ID.
	 */
	public String getUIDString() {
		return uid;
	}

	/**
	 * Returns how the device is connected, e.g. "usb".
	 * 
	 * @return Transport name.
	 */
	public String getTransport() {
		return transport;
	}
}
