/*
 * Resolves program names against PATH and launches processes through the JVM Runtime held in rt.
 * lookupInPathImpl is static, so it can be used without an instance, and lookupInPath delegates to
 * it.
 */
package nl.zendefen.core.platform.base;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;

import nl.zendefen.core.Logger;
import nl.zendefen.core.platform.IShellApi;

public abstract class ShellApiBase implements IShellApi {
	
	private static final String logtag = "ShellApiBase";
	
	private final Runtime rt;
	
	
	public ShellApiBase() throws Exception {
		rt = Runtime.getRuntime();
		if (rt == null) throw new Exception("Could not obtain Runtime instance!");
	}
	
	
	public static String lookupInPathImpl(String name) throws Exception {
		Objects.requireNonNull(name);
		// An empty name finds nothing. A null name has already thrown.
		if (name.isEmpty()) return null;
		
		// If the requested name is an absolute path (e.g "/usr/bin/env" or windows absolute path), just return it
		File f = new File(name);
		if (f.isAbsolute()) return name;
		
		// Otherwise, we need to check whether the binary is in one of the folders listed in PATH
		
		// First generate the basename of the binary (used for adding extensions)
		int i = name.lastIndexOf('.');
		// The basename drops only the last extension, so "tool.sh" gives "tool", while "tool"
		// stays whole.
		String basename = name.substring(0, ( i < 0 ? name.length() : i ));
		
		// Read out contents of PATH
		String pathvalue = System.getenv("PATH");
		if (pathvalue == null) {
			throw new Exception("Failed to read out contents of PATH variable");
		}
		String[] paths = pathvalue.split(File.pathSeparator);
		
		// Read out extensions, if they exist
		String pathext_value = System.getenv("PATHEXT");
		String[] pathexts = new String[0];
		if (pathext_value != null) {
			pathexts = pathext_value.split(File.pathSeparator);
		}
		
		// Start looping through the contents of all the folders
		ArrayList<String> current_list = new ArrayList<>();
		for (String path_folder : paths) {
			// Clear the current list with checks for every path we are going to consider
			current_list.clear();
			
			// Construct a list of names to check for in the current path (that is: an exact match as passed in, and all possible combinations with extensions)
			current_list.add(name);
			// With name "tool.sh" and PATHEXT ".EXE;.BAT", each folder is probed for tool.sh,
			// tool.EXE and tool.BAT, in that order.
			for (String ext : pathexts) {
				// PATHEXT entries usually carry their own leading dot (e.g ".EXE")
				String ext_name = ext.startsWith(".") ? ext.substring(1) : ext;
				current_list.add(basename + "." + ext_name);
			}
			
			// Now actually loop through every item in the current path (folder) and check the list of possible variations of the name we are trying to find
			for (String possible_name : current_list) {
				File f_p = new File(path_folder, possible_name);
				// The first existing entry wins, taken by PATH order and then by candidate order.
				// exists() does not check that the entry is a regular or executable file.
				if (f_p.exists()) {
					return f_p.getPath();
				}
			}
		}
		
		return null;
	}
	
	/**
	 * When wd is null, the child starts in the JVM's working directory. When no env values are
	 * given, env is an empty array rather than null, which Runtime.exec treats as an empty
	 * environment instead of inheriting the current one.
	 */
	protected Process execHelper(String[] cmdarray, String wd, String... env) throws IOException {
		if (wd != null) {
			return rt.exec(cmdarray, env, new File(wd));
		} else {
			return rt.exec(cmdarray, env);
		}
	}
	
	
	@Override
	public String lookupInPath(String name) throws Exception {
		return lookupInPathImpl(name);
	}
	
	@Override
	public String getCurrentWorkingDirectory() {
		// user.dir is set when the JVM starts, so it may not match the directory in use now.
		Logger.warning(logtag, "Returning a possibly incorrect current working directory obtained from System.getProperty(user.dir)!");
		return System.getProperty("user.dir");
	}
	
	
}
