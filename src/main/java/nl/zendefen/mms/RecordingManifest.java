/*
 * Gathers a snapshot of the host for a recording: clock readings, ZendeFen app versions, OS and
 * device identity, network interfaces with their addresses, and license details read from a
 * license.xml file. The data sits in nested classes with public fields inside a SerializableBase
 * subclass. The getters recreate any field they find null, so callers always receive a usable
 * container. setDefaults fills every section from API.getPlatform(). Each section runs in its own
 * try block, so a failure in one section is logged and leaves the other sections intact.
 */
package nl.zendefen.mms;

import java.io.File;
import java.net.InterfaceAddress;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import nl.zendefen.core.API;
import nl.zendefen.core.Logger;
import nl.zendefen.core.platform.IAppApi;
import nl.zendefen.core.platform.INetworkApi;
import nl.zendefen.core.platform.IPlatform;
import nl.zendefen.core.platform.IPlatformApi;
import nl.zendefen.core.timing.TimeUnit;
import nl.zendefen.core.timing.Timestamp;
import nl.zendefen.core.timing.clocks.Clock;
import nl.zendefen.core.utils.json.SerializableBase;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class RecordingManifest extends SerializableBase {
	private static final String logtag = "RecordingManifest";
	
	public static class InstalledApp {
		public String package_name;
		public String package_version_name;
		/**
		 * This stays -1 when the platform reports no version code for the app.
		 */
		public int package_version_code = -1;
	}
	
	public static class NetworkInterface {
		public String if_name;
		public String if_dispname;
		public boolean is_up = false;
		public boolean is_ptp = false;
		public boolean is_virtual = false;
		public boolean is_loop = false;
		
		/**
		 * Exposed only through getSubnets, which replaces a null list. setDefaults writes to the
		 * field directly.
		 */
		private List<String> if_subnets = new ArrayList<>();
		public List<String> getSubnets() {
			if (this.if_subnets == null) this.if_subnets = new ArrayList<>();
			return this.if_subnets; }
	}
	
	public static class DeviceInfo {
		public String os_platform;    // Linux, Windows, Android, ...
		public String os_version;     // e.g. 29 for Android
		public String os_version_name; // e.g. Android 10
		
		public String device_serial;  // e.g. Kirin970-xYz, CedarTrail, ReoneO, ...
	}
	
	public static class MMSInfo {
		public String mms_license_key;
		public String mms_activation_key;
		public String mms_hardware_id;
		
		public String mms_rec_label;
		public String mms_rec_timestamp;
	}
	
	public static class ClockStamp {
		public String clock_name;
		public TimeUnit clock_unit;
		public Long clock_value;
	}
	
	public static class SoftwareComponent {
		public String component_name;
		
		public String component_compilation_version;
		public String component_runtime_version;
	}
	
	private List<ClockStamp> timestamps = new ArrayList<>();
	private List<NetworkInterface> networks = new ArrayList<>();
	private List<SoftwareComponent> dependencies = new ArrayList<>();
	private List<InstalledApp> installed_apps = new ArrayList<>();
	
	private MMSInfo mms_info = new MMSInfo();
	private DeviceInfo device_info = new DeviceInfo();
	
	public RecordingManifest() { super(); }
	
	/**
	 * This and the getters below lazily replace a null field with an empty instance, so they never
	 * return null.
	 */
	public List<InstalledApp> getInstalledApps() {
		if (this.installed_apps == null) this.installed_apps = new ArrayList<>();
		return this.installed_apps; }
	
	public MMSInfo getMMSInfo() {
		if (this.mms_info == null) this.mms_info = new MMSInfo();
		return this.mms_info; }
	
	public DeviceInfo getDeviceInfo() {
		if (this.device_info == null) this.device_info = new DeviceInfo();
		return this.device_info; }
	
	public List<SoftwareComponent> getDependencies() {
		if (this.dependencies == null) this.dependencies = new ArrayList<>();
		return this.dependencies; }
	
	public List<NetworkInterface> getNetworks() {
		if (this.networks == null) this.networks = new ArrayList<>();
		return this.networks; }
	
	public List<ClockStamp> getTimestamps() {
		if (this.timestamps == null) this.timestamps = new ArrayList<>();
		return this.timestamps; }
	
	/**
	 * Throws only when no platform instance is available. Every later failure is logged and leaves
	 * whatever that section had gathered up to that point.
	 */
	public void setDefaults() throws Exception {
		IPlatform platform = API.getPlatform();
		if (platform == null) {
			throw new Exception("Could not create recording manifest since no platform instance could be obtained"); }
		
		// Retrieve the timestamps of the wellknown clocks.
		Clock[] wellknown_clocks = Clock.getWellknownClocks();
		// A single try surrounds the whole loop, so one failing clock stops the remaining clocks
		// but keeps those already added. The list is not cleared first, so each call appends
		// another reading per clock.
		try {
			for (Clock clk : wellknown_clocks) {
				ClockStamp timestamp = new ClockStamp();
				timestamp.clock_name = clk.getId();
				
				Timestamp now = clk.getNow();
				
				timestamp.clock_unit = now.getUnit();
				timestamp.clock_value = now.getValue();
				
				this.timestamps.add(timestamp); } }
		catch (Exception e) { Logger.error(logtag, "Got exception while adding timestamps to recording manifest! " + e); }
		
		// Store the installed apps related to the ZendeFen suite.
		IAppApi app_api = platform.getAppApi();
		if (app_api != null) {
			// The list is cleared before filling, so repeated calls replace the app list rather
			// than append to it.
			this.installed_apps.clear();
			try {
				for (String app_name : app_api.getInstalledZendeFenAppNames()) {
					String app_version_name = app_api.getAppVersionName(app_name);
					Integer app_version_code = app_api.getAppVersionCode(app_name);
					
					InstalledApp installed_app = new InstalledApp();
					installed_app.package_name = app_name;
					installed_app.package_version_name = app_version_name;
					if (app_version_code != null)
						installed_app.package_version_code = app_version_code;
					
					this.installed_apps.add(installed_app); } }
			catch (Exception e) { Logger.error(logtag, "Got exception while adding information about ZendeFen app versions to recording manifest! " + e); } }
		
		// Add platform information.
		IPlatformApi platform_api = platform.getPlatformApi();
		if (platform_api != null) {
			// A fresh DeviceInfo is created before the reads, so values from an earlier call never
			// mix with new ones. If a read throws, the fields after it stay null.
			this.device_info = new DeviceInfo();
			try {
				this.device_info.os_platform = platform_api.getOSName();
				this.device_info.os_version = platform_api.getOSVersion();
				this.device_info.os_version_name = platform_api.getOSVersionName();
				
				this.device_info.device_serial = platform_api.getHardwareSerialNumber(); }
			catch (Exception e) { Logger.error(logtag, "Got exception while adding platform information to recording manifest! " + e); } }
		
		// Get interface information and ip-addresses.
		INetworkApi if_api = platform.getNetworkApi();
		if (if_api != null) {
			// The list is cleared so repeated calls replace the interface list. An exception on
			// one interface drops it and every interface after it.
			this.networks.clear();
			try {
				for (java.net.NetworkInterface java_if : if_api.getLocalInterfaces()) {
					NetworkInterface sd_if = new NetworkInterface();
					
					sd_if.if_name = java_if.getName();
					sd_if.if_dispname = java_if.getDisplayName();
					sd_if.is_up = java_if.isUp();
					sd_if.is_ptp = java_if.isPointToPoint();
					sd_if.is_virtual = java_if.isVirtual();
					sd_if.is_loop = java_if.isLoopback();
					
					List<InterfaceAddress> addresses = java_if.getInterfaceAddresses();
					for (InterfaceAddress addr : addresses) {
						String formatted_address = String.format("%s/%d", addr.getAddress().toString(), addr.getNetworkPrefixLength());
						sd_if.if_subnets.add(formatted_address); }
					
					this.networks.add(sd_if); } }
			catch (Exception e) { Logger.error(logtag, "Got exception while adding network information to recording manifest! " + e); } }
		
		// Parse out the license information if it exists.
		// Under Android this will be in /storage/self/primary/setting/license.xml,
		// under Windows this will be in C:\ProgramData\MMS-Hub\license.xml.
		File[] config_folders = { new File("/storage/self/primary/setting"), new File("C:\\ProgramData\\MMS-Hub") };
		// The folders are tried in array order, and the first one holding a license.xml is the
		// only one read, even when its parse fails.
		for (File curr_folder : config_folders) {
			File curr_file = new File(curr_folder, "license.xml");
			if (!curr_file.exists()) continue;
			
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// Refuse DTDs and external entities where the parser supports it.
				try { factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); }
				catch (ParserConfigurationException ignored) { }
				// Entity references are also left unexpanded, in addition to the doctype refusal
				// above.
				factory.setExpandEntityReferences(false);
				DocumentBuilder builder = factory.newDocumentBuilder();
				
				Document doc = builder.parse(curr_file);
				doc.getDocumentElement().normalize();
				
				NodeList license_keys = doc.getElementsByTagName("LicenseKey");
				NodeList activation_keys = doc.getElementsByTagName("ActivationKey");
				NodeList hardware_ids = doc.getElementsByTagName("HardwareId");
				
				// Only the first element of each tag is used. A missing tag leaves the earlier
				// mms_info value unchanged, because mms_info is not reset here.
				if (license_keys.getLength() > 0)
					this.mms_info.mms_license_key = license_keys.item(0).getTextContent();
				
				if (activation_keys.getLength() > 0)
					this.mms_info.mms_activation_key = activation_keys.item(0).getTextContent();
				
				if (hardware_ids.getLength() > 0)
					this.mms_info.mms_hardware_id = hardware_ids.item(0).getTextContent(); }
			catch (Exception e) { Logger.error(logtag, "Failed to add MMS license info to recording manifest! " + e); }
			
			// Break here if we've included either of the config folder in this specific case.
			// We don't expect to hit two parses of two configuration folders on one system.
			break; }
	}
}
