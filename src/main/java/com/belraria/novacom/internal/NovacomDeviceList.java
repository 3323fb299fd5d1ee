package com.belraria.novacom.internal;

import com.belraria.novacom.NovaDeviceInfo;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The list of devices that the novacom server writes on its control port, one
 * line per device: its port, its unique ID and its transport, separated by
 * spaces.
 * 
 */
public class NovacomDeviceList {
	private final ArrayList<NovaDeviceInfo> devices = new ArrayList<NovaDeviceInfo>();

	/**
	 * Reads the list to its end.
	 * 
	 * @param stream
	 *            The control port's stream, in raw mode.
	 * @throws IOException
	 *             An I/O error occurred in novacom.
	 */
	NovacomDeviceList(NovacomSocketStream stream) throws IOException {
		String line;

		// readLine gives an empty string at end of stream.
		while ((line = stream.readLine()).length() > 0) {
			// trim drops the newline readLine keeps. Lines with fewer than three fields are
			// skipped, and a first field that is not a number throws NumberFormatException.
			String[] fields = line.trim().split(" ");
			if (fields.length >= 3)
				devices.add(new NovaDeviceInfo(Integer.parseInt(fields[0]),
						fields[1], fields[2]));
		}
	}

	/**
	 * Returns the devices listed.
	 * 
	 * @return The devices, in the order listed.
	 */
	public NovaDeviceInfo[] getDevices() {
		// toArray gives a new array on each call, so callers cannot change the list held here.
		return devices.toArray(new NovaDeviceInfo[0]);
	}
}
