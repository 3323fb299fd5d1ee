import com.belraria.novacom.INovacomDevice;
import com.belraria.novacom.INovacomStream;
import com.belraria.novacom.NovacomException;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.tree.TreeNode;

/**
 * Lazy tree node for one device path. Children are listed with "ls -la" on first getChildCount,
 * and the cache is dropped by clear().
 */
public class DeviceFileSystemTreeNode implements TreeNode {

	private DeviceFileSystemTreeNode parent;
	/**
	 * Stays null until initialize(); children(), getChildAt and getIndex assume getChildCount has
	 * already been called.
	 */
	private Vector<TreeNode> children;
	private String name;
	private String path;
	private INovacomDevice device;
	/**
	 * Defaults to true, but both constructors assign it anyway.
	 */
	private boolean isDirectory = true;

	/*
	 * Creates a tree object to represent a path on a Palm device
	 */
	public DeviceFileSystemTreeNode(String path, INovacomDevice device) {
		this(path, path, device, null, true);
	}
	
	/*
	 * Full constructor, used when building child nodes; the root is
	 * created with the other constructor.
	 */
	public DeviceFileSystemTreeNode(String name, String path,
			INovacomDevice device, DeviceFileSystemTreeNode parent, boolean isDirectory){
		this.name = name;
		this.path = path;
		this.device = device;
		this.parent = parent;
		this.isDirectory = isDirectory;
	}
	
	/* 
	 * Returns the file name of this node in the virtual file system
	 */
	public String getName() {
		return name;
	}
	
	/*
	 * Returns the file path of this node in the device's file system
	 */
	public String getPath(){
		return path;
	}

	/*
	 * Whether or not this node maps to a directory or a regular file
	 */
	public boolean isDirectory(){
		return isDirectory;
	}

	// Standard implementation for the TreeNode interface
	public Enumeration<TreeNode> children() {
		return children.elements();
	}

	public boolean getAllowsChildren() {
		return isDirectory;
	}

	public TreeNode getChildAt(int index) {
		return children.elementAt(index);
	}

	/**
	 * Synchronized so that concurrent callers do not start the ls listing twice; this is the only
	 * method that triggers loading.
	 */
	public synchronized int getChildCount() {
		if( children == null )
			initialize();
		return children.size();
	}

	public int getIndex(TreeNode child) {
		return children.indexOf(child);
	}

	public TreeNode getParent() {
		return parent;
	}

	public void setParent(DeviceFileSystemTreeNode parent){
		this.parent = parent;
	}
	
	public boolean isLeaf() {
		// Directories are never leaves, even when empty, so Swing still shows an expand handle.
		return !isDirectory;
	}

	public String toString(){
		return name;
	}

	/*
	 * Clears the directory cache
	 */
	public void clear(){
		// The next getChildCount will re-list the directory from the device.
		children = null;
	}
	
	/*
	 * Lists this directory's children using the "ls" command in the
	 * device's shell (lazy creation, i.e. don't create branches until needed)
	 */
	private void initialize(){
		children = new Vector<TreeNode>();

		// -la includes "." and ".."; those entries are filtered out below.
		try (INovacomStream stream = device.runProgram("/bin/ls", new String[]{"-la", path})) {

			// Parse output of ls -la <name>
			String line;
			// Stops at end of stream, where readLine gives an empty string. The "total" header
			// line is left out.
			while( (line = stream.readLine()) != null && line.length() > 0 ){
				if( line.startsWith("total ") )
					continue;

				// Parse the ls line
				String[] fields = line.split("\\s");
				// The first character of the permission string decides the type: 'd' means
				// directory and 'l' means symlink.
				String permissions = fields[0];
				String name = fields[fields.length-1];

				// Skip parent/current directories
				if( name.equals(".") || name.equals("..") )
					continue;
				
				// Create child for this field
				DeviceFileSystemTreeNode child = null;
				String fullPath = path+"/"+name;
				// At the root, "/"+"/"+"bin" gives "//bin", and removing the first character
				// leaves "/bin".
				if( path.equals("/") )
					fullPath = fullPath.substring(1);
				if( permissions.startsWith("d") ){
					child = new DeviceFileSystemTreeNode(name, fullPath, device, this, true);
				}
				else if( permissions.startsWith("l") ) {
					// Skip symlinks
				}
				else {
					child = new DeviceFileSystemTreeNode(name, fullPath, device, this, false);
				}

				// Add it to the list of children (but not ".", "..", or symlinks)
				if( child != null )
					children.add(child);
			}

		} catch (NovacomException e) {
			// On failure the partial listing is kept, so the directory may show fewer or no
			// children until clear().
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
