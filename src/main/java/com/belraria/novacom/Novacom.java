package com.belraria.novacom;

import com.belraria.novacom.internal.NovacomController;

/**
 * Entry point of the library: gives controllers for novacom servers.
 * 
 */
public class Novacom {
	/**
	 * The states a device can be in.
	 */
	public enum DeviceState {
		BOOTLOADER, INSTALLER, OS
	}

	/**
	 * Returns a controller for the novacom server on this machine (localhost,
	 * control port 6968).
	 * 
	 * @return The controller.
	 */
	public static NovacomController getController() {
		// 6968 is the control port a local novacom server is reached on; use the two-argument form
		// for another host or port.
		return getController("localhost", 6968);
	}

	/**
	 * Returns a controller for a novacom server.
	 * 
	 * @param host
	 *            Host of the novacom server.
	 * @param port
	 *            Control port of the novacom server.
	 * @return The controller.
	 */
	public static NovacomController getController(String host, int port) {
		// Each call builds a new controller; none is cached or shared.
		return new NovacomController(host, port);
	}
}
