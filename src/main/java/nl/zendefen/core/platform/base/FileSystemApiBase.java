/*
 * Plain java.io file operations. copyFile streams one file's bytes into another through
 * Utils.copyStream, and moveFile renames a file to a path that must not exist yet.
 */
package nl.zendefen.core.platform.base;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Objects;

import nl.zendefen.core.io.Utils;
import nl.zendefen.core.platform.IFileSystemApi;

public class FileSystemApiBase implements IFileSystemApi {
	
	private static final String logtag = "FileSystemApiBase";
	
	
	public FileSystemApiBase() {
	}
	
	
	@Override
	public void copyFile(File source, File target, CopyFileOptions opts) throws IOException {
		if (source == null) throw new NullPointerException();
		if (target == null) throw new NullPointerException();
		// Null options fall back to a default CopyFileOptions, whose bufferSize is then passed to
		// the copy.
		if (opts == null) opts = new CopyFileOptions();
		
		try ( FileInputStream fis = new FileInputStream(source) ) {
			// The target is opened after the source, so a missing source throws before the target
			// is created or truncated. An existing target is overwritten.
			try ( FileOutputStream fos = new FileOutputStream(target) ) {
				Utils.copyStream(fis, fos, opts.bufferSize);
			} catch (IOException ex) {
				throw ex;
			}
		} catch (IOException ex) {
			throw ex;
		}
	}
	
	@Override
	public void moveFile(File source, File target) throws IOException {
		if (source == null) throw new NullPointerException();
		if (target == null) throw new NullPointerException();
		if (!source.exists()) throw new FileNotFoundException(source.toString());
		if (target.exists()) throw new IOException("Target file "+target.getPath()+" already exists!");
		
		// renameTo reports failure by returning false rather than throwing, so the result is
		// turned into an IOException here.
		if (!source.renameTo(target)) {
			throw new IOException("Failed to move "+source.getPath()+" to "+target.getPath());
		}
	}
	
}
