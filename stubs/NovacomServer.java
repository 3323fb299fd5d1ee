/*
 * Stand-in for the novacom server and its devices: no real device or novacom server exists on
 * this machine. It speaks the wire protocol of the README. Each device serves a scratch copy of
 * stubs/image as its filesystem, so the checkout stays untouched, and runs programs there: PROG
 * from the device root where it is there, else the machine's program of that path, with each
 * argument that starts with "/" taken inside the device root, and the device root as working
 * folder. Killing novacomd (killall) brings the device back on a new port under the same UID.
 * Bytes put in memory are kept in the device's scratch folder, as mem/put-ADDR or mem/boot-ADDR.
 *
 * Start from the checkout's top: java stubs/NovacomServer.java [TRANSPORT...]
 * It listens on control port 6968, with one device for each transport given, or one "usb" device.
 */
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

public class NovacomServer implements Closeable {
	// Packet types and out-of-band message types, as in the README
	static final int DATA = 0, ERROR_OUTPUT = 1, OOB = 2, CLOSE_FILENO = 1, RETURN_CODE = 2;

	final List<Device> devices = new ArrayList<Device>();
	final ServerSocket control;

	public static void main(String[] args) throws Exception {
		NovacomServer server = new NovacomServer(6968, args.length > 0 ? args : new String[] { "usb" });
		for (Device device : server.devices)
			System.out.println("device " + device.uid + " (" + device.transport + ") on port "
					+ device.port() + ", its files in " + device.root);
		Thread.currentThread().join();
	}

	public NovacomServer(int controlPort, String... transports) throws IOException {
		for (String transport : transports)
			devices.add(new Device(transport));
		control = new ServerSocket(controlPort, 50, InetAddress.getLoopbackAddress());
		daemon(() -> {
			while (true) {
				try (Socket client = control.accept()) {
					for (Device device : devices)
						client.getOutputStream().write((device.port() + " " + device.uid + " "
								+ device.transport + "\n").getBytes());
				}
			}
		});
	}

	public void close() throws IOException {
		control.close();
		for (Device device : devices)
			device.socket.close();
	}

	class Device {
		final String uid = UUID.randomUUID().toString(), transport;
		final File dir = Files.createTempDirectory("novacom-device").toFile(), root = new File(dir, "root");
		volatile ServerSocket socket;

		Device(String transport) throws IOException {
			this.transport = transport;
			Path image = Paths.get("stubs", "image");
			try (Stream<Path> paths = Files.walk(image)) {
				for (Path path : (Iterable<Path>) paths::iterator)
					Files.copy(path, root.toPath().resolve(image.relativize(path).toString()),
							StandardCopyOption.COPY_ATTRIBUTES, LinkOption.NOFOLLOW_LINKS);
			}
			listen();
		}

		int port() {
			return socket.getLocalPort();
		}

		// Listens on a new port, leaving the old one.
		void listen() throws IOException {
			ServerSocket listening = new ServerSocket(0, 50, InetAddress.getLoopbackAddress()), old = socket;
			socket = listening;
			if (old != null)
				old.close();
			daemon(() -> {
				while (true) {
					Socket client = listening.accept();
					daemon(() -> serve(client));
				}
			});
		}

		void serve(Socket client) throws Exception {
			try (client) {
				DataInputStream in = new DataInputStream(new BufferedInputStream(client.getInputStream()));
				OutputStream out = new BufferedOutputStream(client.getOutputStream());
				String[] words = readLine(in).split(" ");
				String url = words[1], path = url.substring(url.indexOf("://") + 3);
				List<String> args = Arrays.asList(words).subList(2, words.length);
				try {
					switch (words[0] + " " + url.substring(0, url.indexOf("://"))) {
					case "get file":
						try (InputStream file = new FileInputStream(new File(root, path))) {
							reply(out, "ok");
							pump(file, out, DATA);
						}
						break;
					case "put file":
						OutputStream file = new FileOutputStream(new File(root, path));
						reply(out, "ok");
						receive(in, file);
						break;
					case "put mem":
					case "boot mem":
						new File(dir, "mem").mkdirs();
						OutputStream memory = new FileOutputStream(new File(dir, "mem/" + words[0] + "-" + path));
						reply(out, "ok");
						receive(in, memory);
						break;
					case "run file":
						// The device's own novacom connection dies before it answers.
						if (path.endsWith("/killall")) {
							if (args.contains("novacomd"))
								listen();
							break;
						}
						List<String> command = new ArrayList<String>();
						File program = new File(root, path);
						command.add(program.isFile() ? program.getPath() : path);
						for (String arg : args)
							command.add(arg.equals("/") ? "." : arg.startsWith("/") ? arg.substring(1) : arg);
						run(in, out, command);
						break;
					case "open tty":
						run(in, out, List.of("/bin/sh"));
						break;
					default:
						reply(out, "unknown command " + words[0] + " " + url);
					}
				} catch (IOException e) {
					reply(out, "failed: " + e.getMessage());
				}
			}
		}

		void run(DataInputStream in, OutputStream out, List<String> command) throws Exception {
			Process process = new ProcessBuilder(command).directory(root).start();
			reply(out, "ok");
			daemon(() -> receive(in, process.getOutputStream()));
			Thread errors = daemon(() -> pump(process.getErrorStream(), out, ERROR_OUTPUT));
			pump(process.getInputStream(), out, DATA);
			errors.join();
			send(out, OOB, ByteBuffer.allocate(8).putInt(RETURN_CODE).putInt(process.waitFor()).array(), 8);
		}
	}

	// Copies the client's data packets to "to" until the client closes file number 0 or the
	// connection.
	static void receive(DataInputStream in, OutputStream to) throws IOException {
		byte[] closeInput = ByteBuffer.allocate(8).putInt(CLOSE_FILENO).putInt(0).array();
		try (to) {
			while (true) {
				int type = in.readInt();
				byte[] payload = new byte[in.readInt()];
				in.readFully(payload);
				if (type == DATA)
					to.write(payload);
				else if (type == OOB && Arrays.equals(payload, closeInput))
					return;
			}
		} catch (EOFException | SocketException e) {
			// The client closed the connection.
		}
	}

	static void pump(InputStream from, OutputStream out, int type) throws IOException {
		byte[] buf = new byte[4096];
		for (int count; (count = from.read(buf)) > 0;)
			send(out, type, buf, count);
	}

	static void send(OutputStream out, int type, byte[] payload, int length) throws IOException {
		synchronized (out) {
			out.write(ByteBuffer.allocate(8).putInt(type).putInt(length).array());
			out.write(payload, 0, length);
			out.flush();
		}
	}

	static void reply(OutputStream out, String line) throws IOException {
		out.write((line + "\n").getBytes());
		out.flush();
	}

	static String readLine(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		for (int c; (c = in.read()) != -1 && c != '\n';)
			line.append((char) c);
		return line.toString();
	}

	interface Job {
		void run() throws Exception;
	}

	// Runs a job in a daemon thread; its failure ends only that job.
	static Thread daemon(Job job) {
		Thread thread = new Thread(() -> {
			try {
				job.run();
			} catch (Exception e) {
			}
		});
		thread.setDaemon(true);
		thread.start();
		return thread;
	}
}
