/*
 * Locates, inspects and extracts classpath resources that belong to the class a subclass returns
 * from getResourceClass. Names resolve through Class.getResource and getResourceAsStream, so a
 * name without a leading slash is relative to that class's package. Date and size come from a
 * URLConnection opened by connectResource. Extraction copies the resource stream with
 * Utils.copyStream into a stream, a file, or a file named after the resource inside a folder. The
 * IfNewer variants skip a file whose size and modification time already match the resource.
 */
package nl.zendefen.core.resources;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;

import nl.zendefen.core.Logger;
import nl.zendefen.core.io.Utils;

public abstract class ResourceHelperBase {
	
	public static final String logtag = "ResourceHelperBase";
	
	
	public ResourceHelperBase() {
	}
	
	
	/**
	 * Should return the Class in which the resources can be found
	 * @return Class
	 */
	protected abstract Class getResourceClass();
	
	
	/**
	 * Returns the URI/URL of the given resource
	 * @param name
	 * @return
	 * @throws FileNotFoundException
	 */
	public URL getResourceUri(String name) throws FileNotFoundException {
		if (name == null) throw new NullPointerException();
		
		Class clz = getResourceClass();
		
		// Returns null if the resource does not exist.
		URL u = clz.getResource(name);
		if (u == null) throw new FileNotFoundException("Could not find resource "+name);
		return u;
	}
	
	public URLConnection connectResource(String name) throws IOException {
		URL u = getResourceUri(name);
		URLConnection c = u.openConnection();
		
		if (c == null) {
			throw new FileNotFoundException("Could not find or open resource "+name);
		}
		
		// Connecting here makes a missing or unreadable resource fail in this call, before callers
		// read the date or the length.
		c.connect();
		return c;
	}
	
	public InputStream openResource(String name) throws FileNotFoundException {
		if (name == null) throw new NullPointerException();
		
		Class clz = getResourceClass();
		
		InputStream s = clz.getResourceAsStream(name);
		if (s == null) {
			throw new FileNotFoundException("Could not find resource "+name);
		}
		return s;
	}
	
	public Date getResourceDate(String name) throws IOException {
		URLConnection c = connectResource(name);
		// getDate returns 0 when the connection has no date, and that becomes the epoch.
		return new Date(c.getDate());
	}
	
	public long getResourceSize(String name) throws IOException {
		URLConnection c = connectResource(name);
		// Returns -1 when the length is unknown.
		return c.getContentLengthLong();
	}
	
	public long extractResource(String name, OutputStream os) throws IOException {
		if (name == null) throw new NullPointerException();
		if (os == null) throw new NullPointerException();
		
		try ( InputStream is = openResource(name) ) {
			// Returns the number of bytes copied. The input stream is closed by the try block, and
			// os is not closed here.
			return Utils.copyStream(is, os);
		}
	}
	
	/**
	 * Extracts the given resource to a file, overwriting unconditionally if it already exists
	 * @param resource The resource object
	 * @param dest The destination file
	 * @throws IOException
	 */
	public void extractResourceToFile(String resource, File dest) throws IOException {
		// Checked first so a missing resource throws FileNotFoundException before any folder is
		// created or dest is truncated.
		getResourceUri(resource);
		
		File parent = dest.getParentFile();
		if (parent != null && !parent.exists()) {
			if (!parent.mkdirs()) throw new IOException("Failed to create nonexistent parent folder "+parent);
		}
		
		try ( FileOutputStream fos = new FileOutputStream(dest) ) {
			Logger.debug(logtag, "Extracting resource "+resource+" to "+dest);
			long total_resource_bytes = extractResource(resource, fos);
			Logger.debug(logtag, "Fully extracted all "+total_resource_bytes+" bytes of "+resource+" to "+dest);
		}
	}
	
	/**
	 * Extracts the given resource to a file, unless a file of the same size as the resource,
	 * modified no earlier than the resource, already exists at `dest`.
	 * The resource is always extracted if neither its modification time nor its size is known.
	 * This is a cheaper (but *not* the same as) form of resource-file checksum checking.
	 * @param resource The resource object
	 * @param dest The destination file
	 * @throws IOException
	 */
	@Deprecated
	public void extractResourceToFileIfNewer(String resource, File dest) throws IOException {
		if (resource == null) throw new NullPointerException();
		if (dest == null) throw new NullPointerException();
		
		URLConnection ru = connectResource(resource);
		long m_r = ru.getLastModified();	// This is the timestamp of the resource we want to copy to OUTPUT
		long s_r = ru.getContentLengthLong();
		
		// For example, a 100-byte resource is skipped when dest is also 100 bytes and was modified
		// at or after m_r. Any size difference or an older dest makes it extract again.
		if ( (m_r >= 0 || s_r >= 0) && dest.exists() && dest.length() == s_r && dest.lastModified() >= m_r ) {
			Logger.debug(logtag, "Resource "+resource+" already exists at "+dest+", has the same size and is newer so not extracted");
		} else {
			extractResourceToFile(resource, dest);
		}
	}
	
	public void extractResourceToFolderIfNewer(String resource, File output_folder) throws IOException {
		if (resource == null) throw new NullPointerException();
		if (output_folder == null) throw new NullPointerException();
		
		// Create a File object from the name so we can easily get the filename component
		File f_deriv = new File(resource);
		// Only the last name component is kept, so resource "/fonts/a.ttf" with output folder out
		// becomes out/a.ttf.
		File fi = new File(output_folder, f_deriv.getName());
		extractResourceToFileIfNewer(resource, fi);
	}
	
	
	
}
