/*
 * Reports the OS name and version from JVM system properties and maps the name to an OSFamily.
 */
package nl.zendefen.core.platform.base;

import java.util.Locale;

import nl.zendefen.core.platform.IPlatformApi;

public abstract class PlatformApiBase implements IPlatformApi {
	
	public PlatformApiBase() {
	}
	
	
	@Override
	public String getOSVersion() {
		return System.getProperty("os.version");
	}
	
	@Override
	public String getOSVersionName() {
		return getOSVersion();
	}
	
	@Override
	public String getOSName() {
		return System.getProperty("os.name");
	}
	
	@Override
	public IPlatformApi.OSFamily getOSFamily() {
		// Locale.ROOT keeps the lowercasing independent of the default locale. A name containing
		// neither word, such as a macOS name, throws, so subclasses for other systems must
		// override this method.
		String s = getOSName().toLowerCase( Locale.ROOT );
		if (s.contains("windows")) {
			return IPlatformApi.OSFamily.Windows;
		} else if (s.contains("linux")) {
			return IPlatformApi.OSFamily.Linux;
		} else {
			throw new RuntimeException("Failed to automatically determine OS family! Please override getOSFamily()!");
		}
	}
	
	
}
