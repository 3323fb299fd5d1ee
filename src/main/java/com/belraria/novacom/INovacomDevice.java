package com.belraria.novacom;

import java.io.IOException;

/**
 * This interface defines the methods that can be used to interact with a
 * device connected to novacom.
 * 
 */
public interface INovacomDevice {
	/**
	 * Releases the device.
	 */
	void close();

	/**
	 * Returns the information about the device, including the port it is
	 * reachable on.
	 * 
	 * @return The device information.
	 */
	NovaDeviceInfo getDeviceInfo();

	/**
	 * Opens a file on the device for reading.
	 * 
	 * @param file
	 *            Path of the file on the device.
	 * @return A stream of the file's contents.
	 * @throws IOException
	 *             An I/O error occurred in novacom.
	 * @throws NovacomException
	 *             Novacom had an internal error, e.g. the file is missing.
	 */
	INovacomStream getFile(String file) throws NovacomException, IOException;

	/**
	 * Opens a file on the device for writing.
	 * 
	 * @param file
	 *            Path of the file on the device.
	 * @return A stream to write the file's contents to.
	 * @throws IOException
	 *             An I/O error occurred in novacom.
	 * @throws NovacomException
	 *             Novacom had an internal error.
	 */
	INovacomStream putFile(String file) throws NovacomException, IOException;

	/**
	 * Opens a terminal on the device.
	 * 
	 * @param ttyNumber
	 *            The number of the tty to open.
	 * @return A stream to the terminal's input and output.
	 * @throws IOException
	 *             An I/O error occurred in novacom.
	 * @throws NovacomException
	 *             Novacom had an internal error.
	 */
	INovacomStream openTerminal(int ttyNumber) throws NovacomException,
			IOException;

	/**
	 * Runs a program on the device.
	 * 
	 * @param command
	 *            Path of the program on the device.
	 * @param args
	 *            The program's arguments, or null for none.
	 * @return A stream to the program's input and output.
	 * @throws IOException
	 *             An I/O error occurred in novacom.
	 * @throws NovacomException
	 *             Novacom had an internal error.
	 */
	INovacomStream runProgram(String command, String[] args)
			throws NovacomException, IOException;

	/**
	 * Opens the device's memory at an address for writing.
	 * 
	 * @param address
	 *            The memory address, sent as hex.
	 * @param isBoot
	 *            Whether to boot what is written instead of only storing it.
	 * @return A stream to write the memory's contents to.
	 * @throws IOException
	 *             An I/O error occurred in novacom.
	 * @throws NovacomException
	 *             Novacom had an internal error.
	 */
	INovacomStream putInMemory(long address, boolean isBoot)
			throws NovacomException, IOException;

	/**
	 * Opens the device's memory at an address for writing.
	 * 
	 * @param address
	 *            The memory address, as novacom takes it.
	 * @param isBoot
	 *            Whether to boot what is written instead of only storing it.
	 * @return A stream to write the memory's contents to.
	 * @throws IOException
	 *             An I/O error occurred in novacom.
	 * @throws NovacomException
	 *             Novacom had an internal error.
	 */
	INovacomStream putInMemory(String address, boolean isBoot)
			throws NovacomException, IOException;

	/**
	 * Returns the state the device is in.
	 * 
	 * @return The state of the device.
	 * @throws IOException
	 *             An I/O error occurred in novacom.
	 */
	Novacom.DeviceState getState() throws IOException;

	/**
	 * Kills the device's novacom connection, which then restarts on a new
	 * port. Only possible in OS state.
	 * 
	 * @throws IOException
	 *             An I/O error occurred in novacom.
	 * @throws NovacomException
	 *             Novacom had an internal error, or the device is not in OS
	 *             state.
	 */
	void killConnection() throws IOException, NovacomException;

	/**
	 * Waits until the device is listed again under the same unique ID on a
	 * new port, and talks to it there from then on.
	 * 
	 * @throws IOException
	 *             An I/O error occurred in novacom.
	 * @throws NovacomException
	 *             Novacom had an internal error, or the wait timed out.
	 */
	void waitForDeviceToAppear() throws IOException, NovacomException;
}
