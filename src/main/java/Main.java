/*
 * Connects to the default device and opens the browser window. A null device or any exception
 * leads to a Retry/Cancel dialog. Retry waits one second and tries again, while Cancel makes main
 * exit with status 1. The two connection methods call each other, so each retry deepens the stack.
 */
import com.belraria.novacom.INovacomController;
import com.belraria.novacom.INovacomDevice;
import com.belraria.novacom.Novacom;

import javax.swing.JOptionPane;

/*
 * Main class.  Connects to the default device (asking the user to retry if
 * that fails), then displays the Device Browser window.
 */
public class Main {

	private static final INovacomController controller = Novacom.getController();

	public static void main(String[] args) {

		INovacomDevice device = connectDefaultDevice();
		if (device != null) {
			new DeviceBrowser(device);
		} else {
			System.err.println("Failed to connect to device!");
			System.exit(1);
		}
	}

	private static INovacomDevice connectDefaultDevice() {
		try {
			INovacomDevice device = controller.connectDefaultDevice();
			if (device != null) {
				return device;
			}
			return showConnectDeviceDialog();
		} catch (Exception e) {
			return showConnectDeviceDialog();
		}
	}

	private static INovacomDevice showConnectDeviceDialog() {
		String title = "Unable to connect to device";
		String message = "Please reconnect your device's USB cable.";
		Object[] buttons = { "Retry", "Cancel" };

		int response = JOptionPane.showOptionDialog(null, message, title,
				JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, null,
				buttons, buttons[0]);

		// YES_OPTION is 0, the index of "Retry"; closing the dialog counts as Cancel.
		if (response == JOptionPane.YES_OPTION) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ie) {
			}
			return connectDefaultDevice();
		} else {
			return null;
		}
	}
}
