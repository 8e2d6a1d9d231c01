/*
 * Reads a device settings file of key=value lines into a map and exposes typed getters for known
 * keys. parse accepts a BufferedReader, Reader, InputStream or File; each form wraps its input and
 * delegates to the BufferedReader form. get() parses the fixed file on its first call and caches
 * the result in a static field for later calls. Getters convert the raw string only when called,
 * so a missing or malformed value surfaces then, not during parsing. FirmwareVersion mirrors the
 * JSON shape of the firmware-version entry.
 */
package nl.zendefen.android.smartpano.devinfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import nl.zendefen.core.utils.json.SerializableBase;

public class CommonProperties {
	
	public static final String KEY_VERSION			= "ver";
	public static final String KEY_PLATFORM			= "PLATFORM";
	public static final String KEY_GUIDE			= "GUIDE";
	public static final String KEY_GYROSCOPE		= "GYROSCOPE";
	public static final String KEY_GPS_MODE		= "GPS_MODE";
	public static final String KEY_FAN				= "FAN";
	public static final String KEY_DOWNLOAD_STATE	= "DOWNLD_STATE";
	public static final String KEY_PREVIEW_STATE	= "PREVIEW_STATE";
	public static final String KEY_PREVIEW_STATE_INTERACTIVE = "preview_state.interactive";
	public static final String KEY_PREVIEW_STATE_LIVE		 = "preview_state.live";
	public static final String KEY_UPLOAD_STATE	= "UPLOAD_STATE";
	public static final String KEY_KEY_GALLERY		= "KEY_GALLERY";
	public static final String KEY_KEY_SAVE_MD		= "KEY_SAVE_MD";
	public static final String KEY_FIRMWARE_VERSION = "FIRMWARE_VERSION";
	public static final String KEY_AUTO_SHUTDOWN_ABLE = "auto_shutdown.able";
    public static final String KEY_DEVICE_NAME = "DEVICE_NAME";

	public static final String FILE_PATH = "/efs/common.properties";
	
	// ---------------------------------------------------------------

    public enum GPSMode {
        GPS_WGS84 // WGS84 is the only mode presently supported
    }

    /**
     * Maps each raw key to its value. A key given without "=" maps to null, and a repeated key
     * keeps the value from its last line.
     */
    private Map<String, String> values = new HashMap<>();

    private CommonProperties() {
	}
    
    /**
     * Fields mirror the JSON keys and are filled by SerializableBase.parseJson in
     * getFirmwareVersion.
     */
    public class FirmwareVersion extends SerializableBase {
    	
    	public class Data extends SerializableBase {
        	//"data": {
        	//    "desc": "update4361\nupdate4361\nvuserupdate4361",
        	//    "update": true,
        	//    "md5": "4bdf329ad3c94a31d24a1edd9cf30a0c",
        	//    "size": "289.75MB",
        	//    "version": "2.5.0.51",
        	//    "package_type": "0"
        	//}
        	public String desc;
        	public String md5;
        	public String package_type;
        	public String size;
        	public Boolean update;
        	public String url;
        	public String version;
        	public String versionName;
    	}
    	
    	// ---------------------------------------------------------------
    	
    	// "status": 1
    	// "message": "Success"
    	public Data data;
    	public String message;
    	public Integer status;
    }

    public static CommonProperties parse(BufferedReader reader) throws IOException {
		Objects.requireNonNull(reader);

		CommonProperties cp = new CommonProperties();
		for( String l ; (l = reader.readLine()) != null; ) {
			// Each line is stripped first, so indented "#" comments and whitespace-only lines are
			// skipped as well.
			String t = l.strip();
			if( t.isEmpty() || t.startsWith("#") )
				continue;

			String key;
			String value = null;

			// Only the first "=" splits the line, so "a=b=c" gives key "a" and value "b=c". Spaces
			// around "=" are kept, so "x = 1" gives key "x " and value " 1".
			int pos = t.indexOf('=');
			if( pos != -1 ) {
				key = t.substring(0, pos);
				value = t.substring(pos+1);
			}
			else {
				key = t;
			}

			cp.values.put(key, value);
		}
		return cp;
	}

	public static CommonProperties parse(Reader reader) throws IOException {
    	return parse(new BufferedReader(reader));
	}

	public static CommonProperties parse(InputStream input) throws IOException {
    	// Without a charset argument, InputStreamReader decodes with the platform default charset.
    	return parse(new InputStreamReader(input));
	}

	public static CommonProperties parse(File file) throws IOException {
		// try-with-resources closes the file stream even when parsing throws.
		try( FileInputStream stream = new FileInputStream(file) ) {
			return parse(stream);
		}
	}

    private static CommonProperties instance;

	/**
	 * After the first successful parse, the cached instance is returned and later edits to the
	 * file are not seen. If parsing throws, instance stays null and the next call tries again.
	 */
	public static CommonProperties get() throws IOException {
		if( instance == null )
			instance = parse(new File(FILE_PATH));
		return instance;
	}

	// ---------------------------------------------------------------

	// Parse [KEY_VERSION].
	public String getVersion() {
		return values.get(KEY_VERSION);
	}

	// Parse [KEY_PLATFORM].
	public int getPlatform() {
		// A missing key passes null to parseInt, which throws NumberFormatException; getFan and
		// getAutoShutdownAble behave the same way.
		return Integer.parseInt(values.get(KEY_PLATFORM));
	}

	// Parse [KEY_GUIDE].
	public boolean getGuide() {
		// parseBoolean returns true only for "true" in any letter case, so a missing key or any
		// other text reads as false; the other boolean getters work the same way.
		return Boolean.parseBoolean(values.get(KEY_GUIDE));
	}

	// Parse [KEY_GYROSCOPE].
	public boolean getHasGyroscope() {
		return Boolean.parseBoolean(values.get(KEY_GYROSCOPE));
	}

	// Parse [KEY_GPS_MODE].
	public GPSMode getGPSMode() {
		// valueOf needs the exact constant name, so "GPS_WGS84" works. A missing key throws
		// NullPointerException, and any other text throws IllegalArgumentException.
		return GPSMode.valueOf(values.get(KEY_GPS_MODE));
	}

	// Parse [KEY_FAN].
	public int getFan() {
		return Integer.parseInt(values.get(KEY_FAN));
	}

	// Parse [KEY_DOWNLOAD_STATE].
	public boolean getDownloadState() {
		return Boolean.parseBoolean(values.get(KEY_DOWNLOAD_STATE));
	}

	// Parse [KEY_PREVIEW_STATE].
	public boolean getPreviewState() {
		return Boolean.parseBoolean(values.get(KEY_PREVIEW_STATE));
	}

	// Parse [KEY_UPLOAD_STATE].
	public boolean getUploadState() {
		return Boolean.parseBoolean(values.get(KEY_UPLOAD_STATE));
	}

	// Parse [KEY_KEY_GALLERY].
	public boolean getKeyGallery() {
		return Boolean.parseBoolean(values.get(KEY_KEY_GALLERY));
	}

	// Parse [KEY_KEY_SAVE_MD].
	public String getKeySaveMD() {
		return values.get(KEY_KEY_SAVE_MD);
	}

	// Parse [KEY_FIRMWARE_VERSION].
	public String getFirmwareVersionJson() {
		// Turns each backslash-colon pair into a plain colon, undoing properties-style escaping
		// before the text is read as JSON. A missing key throws NullPointerException here.
		return values.get(KEY_FIRMWARE_VERSION).replace("\\:", ":");
	}

	public FirmwareVersion getFirmwareVersion() {
		try {
			// An IOException from JSON parsing makes this return null instead of propagating.
			return SerializableBase.parseJson(getFirmwareVersionJson(), Charset.defaultCharset(), FirmwareVersion.class);
		}
		catch(IOException ex) {
			return null;
		}
	}

	// Parse [KEY_AUTO_SHUTDOWN_ABLE].
	public int getAutoShutdownAble() {
		return Integer.parseInt(values.get(KEY_AUTO_SHUTDOWN_ABLE));
	}

	// Parse [KEY_PREVIEW_STATE_LIVE].
	public boolean getPreviewStateLive() {
		return Boolean.parseBoolean(values.get(KEY_PREVIEW_STATE_LIVE));
	}

	// Parse [KEY_PREVIEW_STATE_INTERACTIVE].
	public boolean getPreviewStateInteractive() {
		return Boolean.parseBoolean(values.get(KEY_PREVIEW_STATE_INTERACTIVE));
	}

	// Parses [KEY_DEVICE_NAME]
	public String getDeviceName() {
		return values.get(KEY_DEVICE_NAME);
	}
}
