package com.belraria.novacom;

import java.io.IOException;

/**
 * This interface defines the methods that can be used to obtain information
 * about connected devices.
 * 
 */
public interface INovacomController {
	/**
	 * Connects to the first device connected to the controller.
	 * 
	 * @return The connected device.
	 * @throws IOException
	 *             An I/O error occurred in novacom.
	 * @throws NovacomException
	 *             Novacom had an internal error.
	 */
	INovacomDevice connectDefaultDevice() throws IOException, NovacomException;

	/**
	 * Connect to a specific device. Note that it is possible for this to fail
	 * if the device has disappeared or has a port number or other
	 * characteristics that are different from those stored in the
	 * NovaDeviceInfo structure.
	 * 
	 * @param devInfo
	 *            The NovaDeviceInfo structure for the desired device, as
	 *            obtained from getDeviceList.
	 * @return The connected device.
	 * @throws IOException
	 *             An I/O error occurred in novacom.
	 * @throws NovacomException
	 *             Novacom had an internal error.
	 */
	INovacomDevice connectToDevice(NovaDeviceInfo devInfo) throws IOException,
			NovacomException;

	/**
	 * Generates and returns a list of all Palm Devices connected to the
	 * controller. The list may be empty if no devices are connected.
	 * 
	 * @return A list of connected palm devices.
	 * @throws IOException
	 *             An I/O error occurred in novacom.
	 * @throws NovacomException
	 *             Novacom had an internal error.
	 */
	NovaDeviceInfo[] getDeviceList() throws IOException, NovacomException;

	/**
	 * 
	 * Generates and returns a list of all Palm Devices connected to the
	 * controller that are connected via USB. The list may be empty if no
	 * devices satisfying the search criteria are connected.
	 * 
	 * @return A list of connected palm devices.
	 * @throws IOException
	 *             An I/O error occurred in novacom.
	 * @throws NovacomException
	 *             Novacom had an internal error.
	 */
	NovaDeviceInfo[] getDeviceListOnUsb() throws IOException, NovacomException;
}
