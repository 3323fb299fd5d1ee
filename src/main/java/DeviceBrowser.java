import com.belraria.novacom.INovacomDevice;
import com.belraria.novacom.INovacomStream;
import com.belraria.novacom.NovacomException;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.filechooser.FileFilter;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * Swing window for browsing and changing a device's filesystem; it handles its own menu actions
 * and double-clicks on the tree.
 */
public class DeviceBrowser implements ActionListener, MouseListener {

	private static final long serialVersionUID = 1L;
	private INovacomDevice device;

	private JTree tree;
	private JFrame window;
	
	public static final int WIDTH = 800;
	public static final int HEIGHT = 600;
	
	private static final String ADD_FILE   = "Add File";
	private static final String DEL_FILE   = "Delete File";
	private static final String GET_FILE   = "Get File";
	private static final String UPLOAD_APP = "Upload Application";
	private static final String REFRESH    = "Refresh";
	private static final String GET_LOGS   = "Get Logs";
	private static final String GET_DB     = "Get Database";
	private static final String GET_SCREENSHOTS = "Get Screenshots";
	
	private static final int BUFFER_SIZE = 4096;
	
	public DeviceBrowser(INovacomDevice device){
		this.device = device;
	
		// Create the display
		window = new JFrame("Device Browser");
		
		// Determine where to center the window
		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		// Centres the window, e.g. on a 1920x1080 screen this gives (560, 240). On a screen
		// smaller than 800x600 the result is negative and the window starts off-screen.
		int centerX = (d.width / 2) - (WIDTH/2);
		int centerY = (d.height / 2) - (HEIGHT/2);
		
		window.setBounds(centerX, centerY, WIDTH, HEIGHT);
		// Closing this window exits the whole JVM, since it is the only window Main opens.
		window.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		// Get a handle to the content area
		Container pane = window.getContentPane();

		// Build the tree
		// TODO: better name the root node?
		tree = new JTree();
		// Must run after the JTree exists and before the listener is added; it replaces the
		// JTree's default sample model with the device root.
		refresh();
		tree.addMouseListener(this);
		
		// Put the tree in the middle
        JScrollPane scrollableTree = new JScrollPane(tree);
        pane.add(scrollableTree, BorderLayout.CENTER);
        
        // Build the menu
        JMenuBar menuBar = new JMenuBar();
        JMenu fileMenu = new JMenu("File");
        JMenu getMenu  = new JMenu("Get");
        menuBar.add(fileMenu);
        menuBar.add(getMenu);

        JMenuItem addFile = new JMenuItem(ADD_FILE);
        addFile.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, KeyEvent.ALT_MASK));
        addFile.addActionListener(this);
        fileMenu.add(addFile);
        
        JMenuItem delFile = new JMenuItem(DEL_FILE);
        delFile.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, KeyEvent.ALT_MASK));
        delFile.addActionListener(this);
        fileMenu.add(delFile);
        
        JMenuItem getFile = new JMenuItem(GET_FILE);
        getFile.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_G, KeyEvent.ALT_MASK));
        getFile.addActionListener(this);
        fileMenu.add(getFile);

        fileMenu.add(new JSeparator());

        JMenuItem uploadApp = new JMenuItem(UPLOAD_APP);
        uploadApp.addActionListener(this);
        fileMenu.add(uploadApp);
        
        fileMenu.add(new JSeparator());
        
        JMenuItem refresh = new JMenuItem(REFRESH);
        refresh.setAccelerator(KeyStroke.getKeyStroke("F5"));
        refresh.addActionListener(this);
        fileMenu.add(refresh);
        
        JMenuItem getLogs = new JMenuItem(GET_LOGS);
        getLogs.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_L, KeyEvent.ALT_MASK));
        getLogs.addActionListener(this);
        getMenu.add(getLogs);

        JMenuItem getDatabase = new JMenuItem(GET_DB);
        getDatabase.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, KeyEvent.ALT_MASK));
        getDatabase.addActionListener(this);
        getMenu.add(getDatabase);
        
        JMenuItem getScreenshots = new JMenuItem(GET_SCREENSHOTS);
        getScreenshots.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, KeyEvent.ALT_MASK));
        getScreenshots.addActionListener(this);
        getMenu.add(getScreenshots);
        
        window.setJMenuBar(menuBar);

		// Show the window
		window.setVisible(true);
	}
	
	/*
	 * An alternative method of the INovacomDevice.runProgram() which simply
	 * prints the stdout of the program (handy for catting a file).
	 */
	private void runCommand(String command, String[] arguments){
		try (INovacomStream output = device.runProgram(command, arguments)) {
			
			String line;
			// Reading stops at end of stream, where readLine gives an empty string; a blank line of
			// output still holds its newline.
			while( (line = output.readLine()) != null && line.length() > 0 )
				System.out.println(line);
			// Errors are only printed, so callers carry on with their next command regardless.

		} catch (NovacomException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/*
	 * Returns the DeviceFileSystemTreeNode object that corresponds
	 * to the currently selected item in the tree.  If nothing is
	 * selected, returns null.
	 */
	private DeviceFileSystemTreeNode getSelectedTreeNode(){
		// With several rows selected, only the first path is used.
		TreePath[] paths = tree.getSelectionPaths();
        if (paths != null && paths.length > 0){
            TreePath path = paths[0];
            // This cast holds because refresh() builds the model only from
            // DeviceFileSystemTreeNode instances.
            return (DeviceFileSystemTreeNode)path.getLastPathComponent();
        }
        return null;
	}
	
	/*
	 * Delete the file at the device filesystem node passed in.
	 */
	private void deleteFile(DeviceFileSystemTreeNode node){
		// Directories and a null node are ignored without any message.
		if( node != null && !node.isDirectory() ){

			// Delete the file on the device
			System.out.println("Making filesystem writeable");
			// Remounts the root filesystem writable first, otherwise rm can fail on read-only
			// paths.
			runCommand("/usr/sbin/rootfs_open", new String[]{"-t"});
			runCommand("/bin/rm", new String[]{"-f", node.getPath()});

			// Remove the link from the tree
			DeviceFileSystemTreeNode parentNode = (DeviceFileSystemTreeNode)node.getParent();
			if( parentNode != null ){
				// Dropping the parent's cached children makes the next getChildCount re-run ls, so
				// the deleted entry disappears from the tree.
				parentNode.clear();
				DefaultTreeModel model = (DefaultTreeModel)tree.getModel();
				model.reload(parentNode);
				model.nodeChanged(parentNode);
			}
			
			// TODO: add visual feedback (for now, just console)
			System.out.println("Deleted " + node.getPath() + " on device");
		}
	}
	
	/*
	 * Copies and saves locally the file selected in the tree
	 */
	private void getSelectedFile(){
		DeviceFileSystemTreeNode node = getSelectedTreeNode();
		// Only regular files are fetched; a directory selection does nothing.
		if( node != null && !node.isDirectory() ){
			String fileName = node.getName();
			String filePath = node.getPath();
			getFile(fileName, filePath);
		}
	}
	
	/*
	 * Allows use to choose where to store the file passed in, then copies that
	 * file from the device to their local filesystem.
	 */
	private void getFile(final String name, String path){
		
		// Allow user to choose where to save the file
		final JFileChooser fc = new JFileChooser();
		fc.setDialogTitle("Saving " + path);
		// Pre-fills the file name in the chooser's starting directory, e.g. a file named "a.log"
		// becomes "<cwd>/a.log".
		fc.setSelectedFile(new File(fc.getCurrentDirectory().getAbsolutePath() + '/' + name));
        // Keeps the suggested file name when the user changes directory, because the chooser would
        // otherwise drop it.
        fc.addPropertyChangeListener(JFileChooser.DIRECTORY_CHANGED_PROPERTY,
                new PropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent evt){
                    	fc.setSelectedFile(new File(fc.getCurrentDirectory().getAbsolutePath() + '/' + name));
                    }
                });
		int returnVal = fc.showSaveDialog(window);
		
		// Copy the file
		if( returnVal == JFileChooser.APPROVE_OPTION ){
			File file = fc.getSelectedFile();
			try (FileOutputStream out = new FileOutputStream(file);
					INovacomStream in = device.getFile(path)) {
				
				byte[] buffer = new byte[BUFFER_SIZE];
				int count = 0;
				// Copying stops on a read of 0 bytes as well as on -1, so a stream that returns 0
				// before its end would truncate the file.
				for( int read = in.read(buffer); read > 0; read=in.read(buffer) ){
					out.write(buffer, 0, read);
					count += read;
					System.out.println("Wrote " + count + " bytes to " + file.getAbsolutePath());
				}
				// If anything throws, a partial local file may be left behind.
				out.flush();
				
				// TODO: add visual feedback (for now, just console)
				System.out.println("device:" + path + " copied to " + file.getAbsolutePath());

			} catch (Exception e) {
				// Failures are only printed; the user gets no dialog.
				e.printStackTrace();
			}
		}
	}
	
	/*
	 * What happens when the user clicks a menu item
	 */
	public void actionPerformed(ActionEvent event){

		// Get files
		if( event.getActionCommand().equals(GET_FILE) ){
			getSelectedFile();
		}
		// Get database
		else if( event.getActionCommand().equals(GET_DB) ){
			// Fixed device path; no existence check is made before the copy.
			getFile("PalmDatabase.db3", "/var/luna/data/dbdata/PalmDatabase.db3");
		}
		// Get logs
		else if( event.getActionCommand().equals(GET_LOGS) ){
			String logName = (String)JOptionPane.showInputDialog(
                    window, "Log file name", "Device path",
                    JOptionPane.PLAIN_MESSAGE, null, null, "");
			// A cancelled dialog gives null and an empty entry gives ""; both skip the collection.
			if( logName != null && logName.length() > 0 ){
				// Normalize log name
				if( logName.endsWith(".ssl.tar") )
					logName = logName.substring(0, logName.length() - 8);
				// Every character outside [a-zA-Z0-9] becomes '_', e.g. "my log.v2" becomes
				// "my_log_v2". This keeps the name a single argument and a safe path segment.
				logName = logName.replaceAll("[^a-zA-Z0-9]", "_");
				
				runCommand("/sbin/logctld_collect_all.sh", new String[]{logName});
				// Expects the collect script to write "<name>.ssl.tar" under /media/internal/logs.
				getFile(logName+".ssl.tar", "/media/internal/logs/"+logName+".ssl.tar");
			}
		}
		// Get screenshots
		else if( event.getActionCommand().equals(GET_SCREENSHOTS) ){
			// Archives the screenshot directory into one temp file so a single transfer fetches
			// all of it.
			runCommand("/bin/tar", new String[]{"-cf", "/tmp/screenshots.tar", "/media/internal/screencaptures"});
			getFile("screenshots.tar", "/tmp/screenshots.tar");
			// Runs even if the save was cancelled or failed, so the temp tarball is always
			// removed.
			runCommand("/bin/rm", new String[]{"/tmp/screenshots.tar"});
		}
		// Delete files
		else if( event.getActionCommand().equals(DEL_FILE) ){
			DeviceFileSystemTreeNode node = getSelectedTreeNode();
			// As with getSelectedFile, directories cannot be deleted through this path.
			if( node != null && !node.isDirectory() ){
				int n = JOptionPane.showConfirmDialog(window, "Delete " + node.getPath() + " on device", "Confirm delete", JOptionPane.YES_NO_OPTION);
				if( n == JOptionPane.YES_OPTION ){
					deleteFile(node);
				}
			}
		}
		// Add file
		else if( event.getActionCommand().equals(ADD_FILE) ){
			final JFileChooser fc = new JFileChooser();
			fc.setDialogTitle("Select file to put on device");
			int returnVal = fc.showOpenDialog(window);

			if( returnVal == JFileChooser.APPROVE_OPTION ){
				File f = fc.getSelectedFile();
				
				// Determine the best default path on the device
				DeviceFileSystemTreeNode parentNode = getSelectedTreeNode();
				// Suggested target: the selected directory, or the parent of a selected file, or
				// "/" when nothing is selected.
				String path = "/";
				if( parentNode != null ){
					if( !parentNode.isDirectory() )
						parentNode = (DeviceFileSystemTreeNode)parentNode.getParent();
					if( parentNode != null )
						path = parentNode.getPath();
				}
				// A length of 1 means the path is "/", so no extra separator is added; e.g. "/" +
				// "x" gives "/x", and "/var" gives "/var/x".
				if( path.length() == 1 )
					path += f.getName();
				else
					path += '/' + f.getName();
				
				// Ask the user what path to put the file at
				// TODO: allow user to select existing directory
                String pathOnDevice = (String)JOptionPane.showInputDialog(
                                    window, "Path on device to store file", "Device path",
                                    JOptionPane.PLAIN_MESSAGE, null, null, path);
                // An empty string is not rejected here and is passed to putFile as is.
                if( pathOnDevice != null ){
                	try {
                		// Make root writable
                		System.out.println("Making filesystem writeable");
                		runCommand("/usr/sbin/rootfs_open", new String[]{"-t"});
						writeFileToPath(f, pathOnDevice);
						
						// Update the file tree (the directory is re-listed lazily)
	            		if( parentNode != null ){
							// Refreshes the selected directory even if the user typed a path in
							// some other directory.
							parentNode.clear();
							DefaultTreeModel model = (DefaultTreeModel)tree.getModel();
							model.reload(parentNode);
							model.nodeChanged(parentNode);
	            		}
	            		
	            		JOptionPane.showMessageDialog(window, "Added " + f.getName() + " to " + pathOnDevice);
	            		System.out.println(f.getAbsolutePath() + " copied to device:" + pathOnDevice);
	            		
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (NovacomException e) {
						e.printStackTrace();
					}
                }
			}
		}
		// Upload application tarball (stops the UI, makes root writeable, then installs)
		else if( event.getActionCommand().equals(UPLOAD_APP) ){
			final JFileChooser fc = new JFileChooser();
			// Only directories and .tar files are offered, and the "All files" option is removed.
			fc.setAcceptAllFileFilterUsed(false);
			fc.setFileFilter(new FileFilter(){

				@Override
				public boolean accept(File f) {
					if( f.isDirectory() || f.getName().toLowerCase().endsWith(".tar") )
						return true;
					return false;
				}

				@Override
				public String getDescription() {
					return "Application Tarball (*.tar)";
				}
				
			});
			fc.setDialogTitle("Select an application tarball");
			int returnVal = fc.showOpenDialog(window);

			if( returnVal == JFileChooser.APPROVE_OPTION ){
				File f = fc.getSelectedFile();
				DeviceFileSystemTreeNode parentNode = getSelectedTreeNode();
				// The trailing slash is relied on when the file name is appended below.
				String applicationDir = "/var/usr/palm/applications/";

				try {
					String tarballPath = applicationDir + f.getName();

					// Stop the UI
					runCommand("/sbin/stop", new String[]{"LunaSysMgr"});
					
					// Make root writeable and create application directory
					runCommand("/usr/sbin/rootfs_open", new String[]{"-t"});
					// -p makes this succeed when the directory already exists.
					runCommand("/bin/mkdir", new String[]{"-p", applicationDir});
					
					// Write the tarball to the device
					writeFileToPath(f, tarballPath);

					// Extract tarball contents, delete tarball
					runCommand("/bin/tar", new String[]{"-xvf", tarballPath, "-C", applicationDir});
					// Removes the tarball only after extraction so that it does not stay in the
					// applications directory.
					runCommand("/bin/rm", new String[]{tarballPath});
					
					// Restart the UI
					runCommand("/sbin/start", new String[]{"LunaSysMgr"});
					// This is reached even if the install commands failed, because runCommand
					// swallows their errors.
					JOptionPane.showMessageDialog(window, "Application uploaded, restarting device...");
					
					// Update UI
            		if( parentNode != null ){
						// Clears whichever tree node was selected, which is not necessarily the
						// applications directory.
						parentNode.clear();
						DefaultTreeModel model = (DefaultTreeModel)tree.getModel();
						model.reload(parentNode);
						model.nodeChanged(parentNode);
            		}

				} catch (IOException | NovacomException e) {
					e.printStackTrace();
					// Restart the UI stopped above
					runCommand("/sbin/start", new String[]{"LunaSysMgr"});
					JOptionPane.showMessageDialog(window, "Application upload failed: " + e.getMessage());
				}
			}
		}
		// Refresh
		else if( event.getActionCommand().equals(REFRESH) ) {
			// Builds a fresh root, so every cached listing is discarded and fetched again lazily.
			refresh();
		}
	}
	
	private void refresh() {
		// The root's name and path are both "/"; the path is what initialize() passes to ls.
		DeviceFileSystemTreeNode root = new DeviceFileSystemTreeNode("/",device);
		DefaultTreeModel model = new DefaultTreeModel(root);
		tree.setModel(model);
	}

	/*
	 * Copies a local file to the given path on the device.
	 */
	private void writeFileToPath(File f, String pathOnDevice)
			throws NovacomException, IOException {
		// Both streams are closed at the end, also when a step throws.
		try (FileInputStream in = new FileInputStream(f);
				INovacomStream out = device.putFile(pathOnDevice)) {
			
			// Copy the file
			byte[] buffer = new byte[BUFFER_SIZE];
			// The loop ends only at -1. A zero-length read writes nothing and the loop continues.
			int read = in.read(buffer);
			int count = 0;
			while( read != -1 )
			{
				out.write(buffer, 0, read);
				count += read;
				System.out.println("Wrote " + count + " bytes to "
						+ pathOnDevice + " on device");
				read = in.read(buffer);
			}
			out.flush();
		
			// Give the device 2 seconds to finish writing
			try {
				System.out.println("Waiting 2 seconds to finish ...");
				// The fixed pause gives the device time to finish the write before the stream is
				// closed; closing sooner is the concern here.
				Thread.sleep(2000L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/*
	 * What happens when the user double clicks a file listed in the file tree
	 */
	public void mousePressed(MouseEvent e) {
		// A double-click acts on the current selection, which the first press of the click has
		// already set.
		if( e.getSource() == tree && e.getClickCount() == 2 ) {
			getSelectedFile();
		}
	}

	public void mouseReleased(MouseEvent e) {}
	public void mouseClicked(MouseEvent e) {}
	public void mouseEntered(MouseEvent e) {}
	public void mouseExited(MouseEvent e)  {}
}
