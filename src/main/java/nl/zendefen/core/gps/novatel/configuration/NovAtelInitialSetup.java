/*
 * Holds the startup settings for a GNSS/INS receiver and builds a ready-made preset. Public fields
 * hold switches for unlogging, INS reset, frame translation and rotation, SBAS and L-band, the IMU
 * link, RTK channels, NTRIP settings, a final save and extra raw command lines. The logs for each
 * port live in enabled_logs. loadFromFile reads a stored setup, while createDefault fills one
 * instance field by field, adds logs to the per-port maps that enabled_logs hands out, and adds a
 * port config for the primary port only.
 */
package nl.zendefen.core.gps.novatel.configuration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import nl.zendefen.core.gps.novatel.datastructures.Angles;
import nl.zendefen.core.gps.novatel.enums.IMUPort;
import nl.zendefen.core.gps.novatel.enums.PortIdentifier;
import nl.zendefen.core.gps.novatel.enums.RotationOffsetType;
import nl.zendefen.core.gps.novatel.enums.SerialPortInterfaceMode;
import nl.zendefen.core.gps.novatel.enums.TranslationInputFrame;
import nl.zendefen.core.gps.novatel.enums.TranslationOffsetType;
import nl.zendefen.core.gps.ntrip.NTRIPConfiguration;
import nl.zendefen.core.gps.ntrip.novatel.WellknownMountPoint;
import nl.zendefen.core.utils.json.SerializableBase;

public class NovAtelInitialSetup extends SerializableBase {

	/**
	 * If set to true (default), will always send UNLOG ALL when setting up.
	 */
	public boolean send_unlogall = true;

	/**
	 * Logs that should be enabled.
	 */
	public NovAtelLogList enabled_logs = new NovAtelLogList();
	
	/**
	 * Port configuration.
	 */
	public HashMap<PortIdentifier, NovAtelPortConfig> port_config = new HashMap<>();
	
	/**
	 * If set to true, will reset the INS on the GNSS receiver.
	 */
	public boolean reset_ins = true;

	/**
	 * If set to true, will set the INS frame offset in the receiver. See the GNSS receiver manual for details on the
	 * various options.
	 */
	public boolean set_ins_translation = false;

	/**
	 * Specifies the method for setting the translation offset. See the GNSS receiver manual for details.
	 */
	public TranslationOffsetType ins_translation_offset = TranslationOffsetType.ANT1;

	/**
	 * INS frame translation. The (X, Y, Z) Cartesian convention applies.
	 */
	public Angles ins_translation = new Angles();

	/**
	 * Standard deviation of the INS translation.
	 */
	public Angles ins_translation_stddev = new Angles();

	/**
	 * Frame to which ins_translation is referenced.
	 */
	public TranslationInputFrame ins_translation_frame = TranslationInputFrame.VEHICLE;
	
	/**
	 * If set to true, will set the INS frame rotation in the receiver. See the GNSS receiver manual for details on the
	 * various options.
	 */
	public boolean set_ins_rotation = false;

	/**
	 * Specifies the method for setting the rotation offset. See the GNSS receiver manual for details.
	 */
	public RotationOffsetType ins_rotation_offset_type = RotationOffsetType.RBV;

	/**
	 * If set_ins_rotation is true, these rotations are set in the receiver.
	 */
	public Angles ins_rotation = new Angles();

	/**
	 * Standard deviation of the INS rotation.
	 */
	public Angles ins_rotation_stddev = new Angles();

	/**
	 * Whether SBAS signals are enabled on the receiver.
	 */
	public Boolean sbas_enabled = true;

	/**
	 * Whether L-band (correction) signals are enabled on the receiver.
	 */
	public Boolean lband_enabled = true;
	
	/**
	 * If set to true, will connect to an IMU.
	 */
	public boolean connect_imu = true;
	
	/**
	 * Port on the GNSS receiver to which the IMU is connected.
	 */
	public IMUPort imu_port = IMUPort.SPI;
	
	/**
	 * Type of the IMU that is connected when connect_imu is true.
	 */
	public String imu_type = "EPSON_G320_200HZ";
	
	/**
	 * Channels that receive network-based RTK corrections.
	 */
	public ArrayList<NovAtelRTKChannelOptions> rtk_channels = new ArrayList<>();
	
	/**
	 * NTRIP configuration for the Terrastar IP service.
	 */
	public NTRIPConfiguration terrastar_ip_ntrip_cfg = NTRIPConfiguration.createNovAtelDefault(WellknownMountPoint.SID08);
	
	/**
	 * If set to true, will send a SAVECONFIG command after all other configuration/commands have been sent.
	 */
	public boolean save_config = true;
	
	/**
	 * Additional configuration lines. There must be only one starting command per line.
	 */
	public ArrayList<String> additional_textual_commands = new ArrayList<>();
	
	/**
	 * Leaves every field at its declared initializer; createDefault starts from such an instance
	 * and then overwrites fields.
	 */
	public NovAtelInitialSetup() { }
	
	/**
	 * Delegates to the inherited load with this class token so the result comes back typed as a
	 * setup; an IOException from reading passes to the caller.
	 */
	public static NovAtelInitialSetup loadFromFile(String file) throws IOException  {
		return load(file, NovAtelInitialSetup.class);
	}
	
	/**
	 * sec gets most of the status, diagnostic, raw and ephemeris logs, while pri gets a smaller
	 * set of position and attitude logs, several with shorter periods. Both ports share one log
	 * list, so if pri equals sec their logs merge into one map and a later put on the same name
	 * wins: BESTPOSA set at 5.0 for sec is replaced by 0.1 for pri.
	 */
	public static NovAtelInitialSetup createDefault(PortIdentifier pri, PortIdentifier sec) {
		NovAtelInitialSetup setup = new NovAtelInitialSetup();
		// Several assignments here equal the field initializers, so the preset does not depend on
		// those initializers staying as they are.
		setup.send_unlogall = true;
		setup.reset_ins = true;
		setup.sbas_enabled = true;
		setup.lband_enabled = true;
		
		//Set INS translation
		setup.set_ins_translation = true;
		// Unlike the field defaults, where set_ins_translation and set_ins_rotation are false, the
		// preset turns both on with fixed offsets and standard deviations.
		setup.ins_translation_offset = TranslationOffsetType.ANT1;
		setup.ins_translation = new Angles(0.0f, -0.12f, 0.06f);
		setup.ins_translation_stddev = new Angles(0.01f, 0.01f, 0.01f);
		setup.ins_translation_frame = TranslationInputFrame.VEHICLE;
		
		//Set INS frame rotation
		setup.set_ins_rotation = true;
		setup.ins_rotation = new Angles(0.0f, 0.0f, 90f);
		setup.ins_rotation_stddev = new Angles(3.0f, 3.0f, 3.0f);
		setup.ins_rotation_offset_type = RotationOffsetType.RBV;
		
		//Connect to IMU
		setup.connect_imu = true;
		setup.imu_port = IMUPort.SPI;
		// Replaces the field's default IMU type with another string; the value is plain text and
		// is not checked here.
		setup.imu_type = "EPSON_G370";

		// Returns the live map stored in enabled_logs, creating it on first use, so each put below
		// edits the setup directly.
		Map<String, NovAtelLogOptions> secPortLogs = setup.enabled_logs.getEnabledLogsForPort(sec);
		
		//IMU status
		secPortLogs.put("INSATTA", NovAtelLogOptions.onTime(1.0f));		
		
		//GNSS position
		final float secRate = 5.0f;
		// secRate is shared by this log and the next, so changing it changes both periods
		// together.
		secPortLogs.put("BESTPOSA", NovAtelLogOptions.onTime(secRate));
		
		secPortLogs.put("PDPDOPA", NovAtelLogOptions.onTime(secRate));			
		
		//TERRASTAR
		secPortLogs.put("TERRASTARINFOA", NovAtelLogOptions.onChanged());
		secPortLogs.put("TERRASTARSTATUSA", NovAtelLogOptions.onChanged());
		
		//Diagnostics
		secPortLogs.put("VERSIONB", NovAtelLogOptions.once()); //Firmware info
		secPortLogs.put("RXCONFIGB", NovAtelLogOptions.once()); //Configuration
		secPortLogs.put("RXSTATUSB", NovAtelLogOptions.once());
		
		//Other status
		secPortLogs.put("HEADING2B", NovAtelLogOptions.onNew());
		secPortLogs.put("INSCONFIGB", NovAtelLogOptions.onChanged());

		secPortLogs.put("RANGECMPB", NovAtelLogOptions.onTime(1.0f));
		
		secPortLogs.put("GPSEPHEMB", NovAtelLogOptions.onNew());
		secPortLogs.put("GLOEPHEMERISB", NovAtelLogOptions.onNew());
		secPortLogs.put("GALINAVEPHEMERISB", NovAtelLogOptions.onNew());
		secPortLogs.put("GALFNAVEPHEMERISB", NovAtelLogOptions.onNew());
		secPortLogs.put("BDSEPHEMERISB", NovAtelLogOptions.onNew());
		secPortLogs.put("QZSSEPHEMERISB", NovAtelLogOptions.onNew());
		
		secPortLogs.put("RAWIMUSXB", NovAtelLogOptions.onNew());
		
		secPortLogs.put("TIMEB", NovAtelLogOptions.onTime(1.0f));
		secPortLogs.put("BESTPOSB", NovAtelLogOptions.onTime(1.0f));
		secPortLogs.put("BESTGNSSPOSB", NovAtelLogOptions.onTime(1.0f));
		
		secPortLogs.put("INSPVAXB", NovAtelLogOptions.onTime(1.0f));
		secPortLogs.put("INSUPDATESTATUSB", NovAtelLogOptions.onChanged());
		
		// Fetched after the secondary map, so when pri equals sec this is the same map and these
		// puts overwrite matching names from above.
		Map<String, NovAtelLogOptions> priPortLogs = setup.enabled_logs.getEnabledLogsForPort(pri);
		priPortLogs.put("BESTPOSA", NovAtelLogOptions.onTime(0.1f));
		priPortLogs.put("PPPPOSA", NovAtelLogOptions.onTime(1.0f));
		priPortLogs.put("PSRPOSA", NovAtelLogOptions.onTime(1.0f));
		priPortLogs.put("RTKPOSA", NovAtelLogOptions.onTime(1.0f));
		priPortLogs.put("INSATTA", NovAtelLogOptions.onTime(0.1f));
		priPortLogs.put("TERRASTARINFOA", NovAtelLogOptions.onTime(5.0f));
		priPortLogs.put("TERRASTARSTATUSA", NovAtelLogOptions.onTime(5.0f));
		// Change-triggered here, whereas the secondary port logs the same name on a secRate
		// period.
		priPortLogs.put("PDPDOPA", NovAtelLogOptions.onChanged());
		priPortLogs.put("GPZDA", NovAtelLogOptions.onTime(0.25f));
		priPortLogs.put("PASHR", NovAtelLogOptions.onTime(0.1f));
		priPortLogs.put("LBANDTRACKSTATA", NovAtelLogOptions.onTime(1.0f));
		
		{ //Primary port config
			// Only pri gets a port config: input AUTO, output NOVATEL and responses off. sec has
			// no entry in port_config.
			setup.port_config.put(pri, new NovAtelPortConfig(SerialPortInterfaceMode.AUTO, SerialPortInterfaceMode.NOVATEL, false));
			// These raw lines, one command each, go into the setup-wide list and are not tied to
			// pri by the data itself.
			setup.additional_textual_commands.add("PPPCONVERGEDCRITERIA HORIZONTAL_STDDEV 0.60");
			setup.additional_textual_commands.add("PPPTIMEOUT 900");			
			setup.additional_textual_commands.add("LOG VERSIONA ONCE");			
		}
		
		return setup;
	}
	
	/**
	 * Same preset with ICOM1 as the primary and ICOM2 as the secondary port.
	 */
	public static NovAtelInitialSetup createDefault() {
		return createDefault(PortIdentifier.ICOM1, PortIdentifier.ICOM2);
	}
}
