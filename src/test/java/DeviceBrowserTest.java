/*
 * Drives the Device Browser window end to end. Setup starts the application on its own thread
 * before any server is listening, sees the connection-failure dialog, starts a server and presses
 * Retry, then finds the window and its tree. Each test picks menu items or tree nodes, answers the
 * dialogs that follow through the helpers, and checks files under the device root or the local
 * temporary directory. Swing work goes through onEdt, and results that come later are polled with
 * await. The window, tree and server are static and shared, so files one test adds or deletes are
 * still there for later tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Device Browser's jobs, as Main starts it against the stand-in of stubs/,
 * answering its dialogs as a user would.
 */
public class DeviceBrowserTest {
	static NovacomServer server;
	static File root, local;
	static JFrame window;
	static JTree tree;

	@BeforeClass
	public static void startWithoutServerThenRetry() throws Exception {
		// Main runs on its own thread so that setup can go on to answer the dialog it raises; the
		// join further down waits at most 10 seconds.
		Thread main = new Thread(() -> Main.main(new String[0]));
		main.start();
		JOptionPane retry = pane();
		assertEquals("Unable to connect to device", ((JDialog) SwingUtilities.getWindowAncestor(retry)).getTitle());
		// The server is created only after the failure dialog has shown, so the first attempt
		// finds nothing on port 6968 and the Retry path is taken.
		server = new NovacomServer(6968, "usb");
		root = server.devices.get(0).root;
		local = Files.createTempDirectory("device-browser").toFile();
		press(retry, "Retry");
		main.join(10000);
		// The window is matched by title among showing frames; if none matches, window stays null
		// and the find call below throws.
		for (Frame frame : Frame.getFrames())
			if (frame.isShowing() && frame.getTitle().equals("Device Browser"))
				window = (JFrame) frame;
		tree = find(window, JTree.class, null);
	}

	@AfterClass
	public static void stop() throws IOException {
		window.dispose();
		server.close();
	}

	/**
	 * Runs the job on the event dispatch thread and waits for it. A checked exception from the job
	 * is wrapped in a RuntimeException, which invokeAndWait passes back to the caller as an
	 * InvocationTargetException.
	 */
	static <T> T onEdt(Callable<T> job) throws Exception {
		AtomicReference<T> result = new AtomicReference<T>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(job.call());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		return result.get();
	}

	/**
	 * Polls every 50 ms. The condition is checked before the first sleep, so one that is already
	 * true returns at once; once 10 seconds have passed with it still false, the assert fails the
	 * test.
	 */
	static void await(Callable<Boolean> condition) throws Exception {
		for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(50))
			assertTrue("timed out", System.currentTimeMillis() < end);
	}

	/**
	 * Depth-first search that returns the first component of the type. A non-null text is compared
	 * with getText after a cast to AbstractButton, so text may only be given for button types.
	 */
	static <T extends Component> T find(Container container, Class<T> type, String text) {
		for (Component component : container.getComponents()) {
			if (type.isInstance(component) && (text == null || text.equals(((AbstractButton) component).getText())))
				return type.cast(component);
			if (component instanceof Container) {
				T found = find((Container) component, type, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	// Waits for a dialog that holds a component of the given type.
	static <T extends Component> T inDialog(Class<T> type) throws Exception {
		AtomicReference<T> found = new AtomicReference<T>();
		// Scans every showing dialog on each poll, but keeps only the first match found, so later
		// dialogs are not searched once it is set.
		await(() -> {
			for (Window dialog : Window.getWindows())
				if (dialog instanceof JDialog && dialog.isShowing() && found.get() == null)
					found.set(find((JDialog) dialog, type, null));
			return found.get() != null;
		});
		return found.get();
	}

	static void assertNoDialog() throws Exception {
		// The half-second pause gives a dialog that the last action would raise time to appear
		// before the check that none is showing.
		Thread.sleep(500);
		for (Window dialog : Window.getWindows())
			assertFalse(dialog instanceof JDialog && dialog.isShowing());
	}

	static JOptionPane pane() throws Exception {
		return inDialog(JOptionPane.class);
	}

	static void press(JOptionPane pane, String button) throws Exception {
		onEdt(() -> {
			find(pane, JButton.class, button).doClick();
			return null;
		});
	}

	// Types the answer in an input dialog and returns what it suggested.
	static String answer(String text) throws Exception {
		JOptionPane pane = pane();
		JTextField field = find(pane, JTextField.class, null);
		String suggested = onEdt(field::getText);
		onEdt(() -> {
			field.setText(text);
			return null;
		});
		// The suggested text was read before it was overwritten, so callers can check what the
		// dialog proposed.
		press(pane, "OK");
		return suggested;
	}

	// Chooses a file in a file chooser and returns the chooser's title.
	static String choose(File file) throws Exception {
		JFileChooser chooser = inDialog(JFileChooser.class);
		return onEdt(() -> {
			// The directory is set before the file so that the selection resolves inside it.
			// approveSelection closes the chooser as its approve button would, and the title read
			// afterwards tells which device path is being saved.
			chooser.setCurrentDirectory(file.getParentFile());
			chooser.setSelectedFile(file);
			chooser.approveSelection();
			return chooser.getDialogTitle();
		});
	}

	/**
	 * Clicks through invokeLater rather than invokeAndWait, because the action may open a modal
	 * dialog that would block the caller until it is answered. Every item with that text, in every
	 * menu, is clicked.
	 */
	static void menu(String item) {
		for (int i = 0; i < window.getJMenuBar().getMenuCount(); i++) {
			JMenu menu = window.getJMenuBar().getMenu(i);
			for (int j = 0; j < menu.getItemCount(); j++)
				if (menu.getItem(j) != null && item.equals(menu.getItem(j).getText()))
					SwingUtilities.invokeLater(menu.getItem(j)::doClick);
		}
	}

	/**
	 * Walks down from the root one name at a time, matching children by toString. An unknown name
	 * leaves the path short and the count check fails: for example, path("home", "nope") has 2
	 * components where 3 are expected.
	 */
	static TreePath path(String... names) {
		TreePath path = new TreePath(tree.getModel().getRoot());
		for (String name : names) {
			TreeNode node = (TreeNode) path.getLastPathComponent();
			for (int i = 0; i < node.getChildCount(); i++)
				if (node.getChildAt(i).toString().equals(name))
					path = path.pathByAddingChild(node.getChildAt(i));
		}
		assertEquals(names.length + 1, path.getPathCount());
		return path;
	}

	static void select(String... names) throws Exception {
		onEdt(() -> {
			tree.setSelectionPath(path(names));
			return null;
		});
	}

	// The names the tree shows in a directory.
	static List<String> names(String... names) throws Exception {
		// Reads child labels on the event dispatch thread; with no names given it lists the root's
		// children.
		return onEdt(() -> {
			TreeNode node = (TreeNode) path(names).getLastPathComponent();
			List<String> children = new ArrayList<String>();
			for (int i = 0; i < node.getChildCount(); i++)
				children.add(node.getChildAt(i).toString());
			return children;
		});
	}

	/**
	 * A saved file that has not been written yet reads as null, so a check like
	 * read(a).equals(read(b)) is false and await keeps polling.
	 */
	static String read(File file) throws IOException {
		return file.exists() ? new String(Files.readAllBytes(file.toPath())) : null;
	}

	static String tarList(File tarball) throws Exception {
		Process tar = new ProcessBuilder("tar", "-tf", tarball.getPath()).start();
		// The output is read to its end before waitFor, so a long listing cannot fill the pipe and
		// stall tar.
		String list = new String(tar.getInputStream().readAllBytes());
		tar.waitFor();
		return list;
	}

	@Test
	public void browseListsDirectoriesWithoutDotsLinksOrTotal() throws Exception {
		// This is an exact, ordered comparison, so any extra or reordered entry fails it.
		assertEquals(Arrays.asList("etc", "home", "media", "proc", "sbin", "tmp", "usr", "var"), names());
		assertEquals(Arrays.asList("documents", "notes.txt"), names("home", "root"));
		// getAllowsChildren separates directories from files: documents allows children and
		// notes.txt does not.
		assertTrue(onEdt(() -> ((TreeNode) path("home", "root", "documents").getLastPathComponent()).getAllowsChildren()));
		assertFalse(onEdt(() -> ((TreeNode) path("home", "root", "notes.txt").getLastPathComponent()).getAllowsChildren()));
	}

	@Test
	public void getFileSavesTheSelectedFileAndIgnoresDirectories() throws Exception {
		select("home", "root");
		menu("Get File");
		// With a directory selected, Get File must open neither a chooser nor a message.
		assertNoDialog();
		select("home", "root", "notes.txt");
		menu("Get File");
		File saved = new File(local, "notes-copy.txt");
		assertEquals("Saving /home/root/notes.txt", choose(saved));
		await(() -> read(new File(root, "home/root/notes.txt")).equals(read(saved)));
	}

	@Test
	public void doubleClickGetsTheFileClicked() throws Exception {
		TreePath hello = path("usr", "share", "doc", "hello.txt");
		Rectangle bounds = onEdt(() -> {
			// Expanding the parent makes hello.txt visible so that it has bounds. The selection is
			// moved to row 0, so the save has to follow the clicked node rather than an earlier
			// selection.
			tree.expandPath(hello.getParentPath());
			tree.setSelectionRow(0);
			return tree.getPathBounds(hello);
		});
		// A press with click count 2 inside the node's bounds acts as a double click. It is
		// queued, so this thread can go on to answer the chooser it opens.
		SwingUtilities.invokeLater(() -> tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED,
				System.currentTimeMillis(), 0, bounds.x + 5, bounds.y + 5, 2, false, MouseEvent.BUTTON1)));
		File saved = new File(local, "hello.txt");
		assertEquals("Saving /usr/share/doc/hello.txt", choose(saved));
		await(() -> read(new File(root, "usr/share/doc/hello.txt")).equals(read(saved)));
	}

	@Test
	public void getDatabaseSavesIt() throws Exception {
		menu("Get Database");
		File saved = new File(local, "database.db3");
		choose(saved);
		await(() -> read(new File(root, "var/luna/data/dbdata/PalmDatabase.db3")).equals(read(saved)));
	}

	@Test
	public void getScreenshotsSavesTheirTarballAndRemovesItFromTheDevice() throws Exception {
		menu("Get Screenshots");
		File saved = new File(local, "screenshots.tar");
		choose(saved);
		// The tarball disappearing from the device's tmp shows that the transfer has finished;
		// only then are its entries listed.
		await(() -> !new File(root, "tmp/screenshots.tar").exists());
		assertTrue(tarList(saved).contains("media/internal/screencaptures/screencapture-2.txt"));
	}

	@Test
	public void getLogsCollectsUnderTheNormalisedName() throws Exception {
		menu("Get Logs");
		// An empty name is dropped with no further dialog. The second name shows a space becoming
		// an underscore in the device path: "my log.ssl.tar" becomes my_log.ssl.tar.
		answer("");
		assertNoDialog();
		menu("Get Logs");
		answer("my log.ssl.tar");
		File saved = new File(local, "logs.tar");
		assertEquals("Saving /media/internal/logs/my_log.ssl.tar", choose(saved));
		await(() -> saved.exists() && tarList(saved).contains("var/log/messages"));
	}

	@Test
	public void addFileWritesItWhereToldAndListsIt() throws Exception {
		File added = new File(local, "added.txt");
		Files.write(added.toPath(), "added from here\n".getBytes());
		select("home", "root", "documents");
		menu("Add File");
		choose(added);
		// The path dialog suggests the selected directory plus the local file's name; the answer
		// stores the file under a different name.
		assertEquals("/home/root/documents/added.txt", answer("/home/root/documents/new.txt"));
		JOptionPane done = pane();
		assertEquals("Added added.txt to /home/root/documents/new.txt", done.getMessage());
		press(done, "OK");
		assertEquals("added from here\n", read(new File(root, "home/root/documents/new.txt")));
		assertTrue(names("home", "root", "documents").contains("new.txt"));
	}

	@Test
	public void deleteFileRemovesItButNotADirectory() throws Exception {
		select("home", "root", "documents");
		menu("Delete File");
		assertNoDialog();
		select("home", "root", "documents", "letter.txt");
		menu("Delete File");
		press(pane(), "Yes");
		await(() -> !new File(root, "home/root/documents/letter.txt").exists());
		assertFalse(names("home", "root", "documents").contains("letter.txt"));
	}

	@Test
	public void uploadApplicationExtractsTheTarball() throws Exception {
		File app = new File(local, "com.example.app");
		app.mkdir();
		Files.write(new File(app, "appinfo.json").toPath(), "{}\n".getBytes());
		File tarball = new File(local, "app.tar");
		// With -C local the directory is packed under its own name, so the tarball holds
		// com.example.app/appinfo.json.
		new ProcessBuilder("tar", "-cf", tarball.getPath(), "-C", local.getPath(), app.getName()).start().waitFor();
		menu("Upload Application");
		choose(tarball);
		JOptionPane done = pane();
		assertEquals("Application uploaded, restarting device...", done.getMessage());
		press(done, "OK");
		File applications = new File(root, "var/usr/palm/applications");
		assertEquals("{}\n", read(new File(applications, "com.example.app/appinfo.json")));
		assertFalse(new File(applications, "app.tar").exists());
	}

	@Test
	public void uploadApplicationThatCannotBeReadStartsTheUiAgainAndSaysSo() throws Exception {
		menu("Upload Application");
		choose(new File(local, "missing.tar"));
		JOptionPane failed = pane();
		assertTrue(((String) failed.getMessage()).startsWith("Application upload failed"));
		press(failed, "OK");
		// After the failed upload, the device's LunaSysMgr status file has to read as running
		// again.
		assertEquals("LunaSysMgr start/running\n", read(new File(root, "var/run/LunaSysMgr")));
	}

	@Test
	public void refreshShowsNewFiles() throws Exception {
		assertFalse(names("tmp").contains("fresh.txt"));
		Files.write(new File(root, "tmp/fresh.txt").toPath(), "new\n".getBytes());
		menu("Refresh");
		// The click is queued first and names runs on the event dispatch thread after it, so names
		// sees the tree as that click left it.
		assertTrue(names("tmp").contains("fresh.txt"));
	}
}
