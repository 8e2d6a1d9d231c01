/*
 * Holds the latest navigation fix as a set of labelled TracedValue fields, each remembering the
 * message object that last wrote it. The updateFrom methods take parsed messages from several
 * receiver protocols (custom SF/NF, u-blox NavPvt/NavDop, NovAtel ASCII, Applanix groups 1–3 and
 * NMEA GGA/RMC) and overwrite the fields those messages carry, so whichever message arrives last
 * wins a field. The only exception is BESTPOSA, which defers position to INSPVAX. Most updates
 * wrap groups of fields in separate try blocks, so one bad getter only loses that group and is
 * logged. The create methods read back only the fields that are set and build outgoing NF, SMD or
 * GGA messages.
 */
package nl.zendefen.core.gps;

import java.util.Calendar;
import java.util.Date;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import nl.zendefen.core.Logger;
import nl.zendefen.core.datastructures.TracedValue;
import nl.zendefen.core.gps.applanix.enums.TimeType;
import nl.zendefen.core.gps.applanix.messages.NavigationPerformance;
import nl.zendefen.core.gps.applanix.messages.PrimaryGNSSStatus;
import nl.zendefen.core.gps.applanix.messages.VehicleNavigationSolution;
import nl.zendefen.core.gps.novatel.messages.ascii.BESTPOSAMessage;
import nl.zendefen.core.gps.novatel.messages.ascii.INSATTAMessage;
import nl.zendefen.core.gps.novatel.messages.ascii.INSPVASAMessage;
import nl.zendefen.core.gps.novatel.messages.ascii.INSPVAXMessage;
import nl.zendefen.core.gps.ubx.protocol.nav.NavDop;
import nl.zendefen.core.gps.ubx.protocol.nav.NavPvt;
import nl.zendefen.core.nmea.enums.GPSQuality;
import nl.zendefen.core.nmea.enums.Unit;
import nl.zendefen.core.nmea.enums.WellknownTalker;
import nl.zendefen.core.nmea.messages.GGAMessage;
import nl.zendefen.core.nmea.messages.GSAMessage;
import nl.zendefen.core.nmea.messages.RMCMessage;
import nl.zendefen.core.nmea.messages.custom.NFMessage;
import nl.zendefen.core.nmea.messages.custom.SFMessage;
import nl.zendefen.core.nmea.messages.custom.SMDMessage;
import nl.zendefen.core.timing.ITimedValue;
import nl.zendefen.core.timing.UtcTime;

/**
 * A container for a single (current) GPS (navigation) state.
 */
public class GPSState {

    /**
     * Tag passed to every Logger call in this class, so the log lines can be filtered by their
     * origin.
     */
    private static final String logtag = "GPSState";

    /**
     * Required at construction; a null name makes the constructor throw NullPointerException, so
     * this field is never null.
     */
    public final String sourceName;

    public static final int CURRENT_GPS_LEAP_SECONDS = 18;

    /**
     * Number of milliseconds from 1970-01-01 (UNIX start) to 1980-01-06 (GPS start)
     */
    private static final long GPS_EPOCH_UNIX_MILLIS = 315964800000L;

    /**
     * Every field below is final, and only its contents change. An update either sets a value
     * together with the message it came from or clears it, and every reader checks isSet() before
     * getValue().
     */
    public final TracedValue<Double> location_longitude_deg        = new TracedValue<>("Longitude (deg)");
    public final TracedValue<Double> location_latitude_deg         = new TracedValue<>("Latitude (deg)");
    /**
     * (MSL) height above mean sea level
     */
    public final TracedValue<Double> location_altitude_msl         = new TracedValue<>("Altitude (msl)");
    // Height above the WGS84 ellipsoid
    public final TracedValue<Double> height_above_ellipsoid_meters = new TracedValue<>("Altitude (wgs84)");


    /**
     * Set either from calendar fields (SF, NF, NavPvt), from a split nanosecond timestamp (RMC),
     * from a leap-second-corrected BESTPOSA time, or from GPS week plus time of week (Applanix).
     */
    public final TracedValue<Date>      datetime                = new TracedValue<>("Date/Time");
    /**
     * RMC stores only the sub-millisecond remainder here, while SF, NF and NavPvt store the value
     * their message reports as the nanosecond fraction.
     */
    public final TracedValue<Long>      time_fraction_nanos     = new TracedValue<>("Time fraction nanoseconds"); // extra nanoseconds on top of datetime (which only has milliseconds)
    /**
     * Only NF, NavPvt and Applanix group 1 set this. createNFMessage falls back to deriving it
     * from datetime when it is unset, and createGGAMessage uses it for time of day when datetime
     * is unset.
     */
    public final TracedValue<Long>      time_of_week_millis     = new TracedValue<>("Time of Week (millis)");

    /**
     * Written by NF, NavPvt, BESTPOSA, Applanix group 3 and GGA; the last of these to arrive wins.
     */
    public final TracedValue<Integer>   satellite_count         = new TracedValue<>("Satellites");
    /**
     * Holds an integer fix code. NF and NavPvt copy their fix type's value, while BESTPOSA and
     * Applanix map to an NMEA-style quality. createGGAMessage and createNFMessage tell the two apart
     * by the value's source.
     */
    public final TracedValue<Integer>   fix_quality             = new TracedValue<>("Fix Quality");
    /**
     * Only NF and NavDop set all seven DOP fields. GSA sets position, horizontal and vertical, and
     * Applanix group 3 sets horizontal and vertical, so the others may be stale values from an
     * earlier source.
     */
    public final TracedValue<Double>    dop_vertical            = new TracedValue<>("VDOP");
    public final TracedValue<Double>    dop_horizontal          = new TracedValue<>("HDOP");
    public final TracedValue<Double>    dop_geometric           = new TracedValue<>("GDOP");
    public final TracedValue<Double>    dop_position            = new TracedValue<>("PDOP");
    public final TracedValue<Double>    dop_time                = new TracedValue<>("TDOP");
    public final TracedValue<Double>    dop_northing            = new TracedValue<>("NDOP");
    public final TracedValue<Double>    dop_easting             = new TracedValue<>("EDOP");

    /**
     * Cleared by NF and NavPvt when they flag vehicle heading as invalid, so a stale heading from
     * an earlier message does not survive.
     */
    public final TracedValue<Double>    heading                 = new TracedValue<>("Heading (deg)");
    public final TracedValue<Double>    heading_of_motion       = new TracedValue<>("Heading of motion (deg)");
    public final TracedValue<Double>    ground_speed_mps        = new TracedValue<>("Ground Speed (mps)");
    /**
     * Holds the numeric value of the source's carrier-phase enum. Applanix group 3 instead writes
     * 1 for an RTK solution and 0 otherwise.
     */
    public final TracedValue<Integer>   carrier_phase_range_solution = new TracedValue<>("Carrier Phase Range Solution");
    public final TracedValue<Boolean>   differential_corrections_applied = new TracedValue<>("Differential Corrections Applied");
    public final TracedValue<Boolean>   fix_valid               = new TracedValue<>("Fix Valid");

    /**
     * Vertical position accuracy in meters. Applanix writes the down-axis RMS here directly.
     */
    public final TracedValue<Double>    accuracy_estimate_vertical_meters   = new TracedValue<>("Accuracy estimate (m)");
    /**
     * Applanix writes the root-sum-square of the north and east RMS here; NavPvt writes its
     * horizontal estimate converted from millimeters.
     */
    public final TracedValue<Double>    accuracy_estimate_horizontal_meters = new TracedValue<>("Accuracy estimate horizontal (m)");
    public final TracedValue<Double>    accuracy_estimate_speed_mps = new TracedValue<>("Accuracy estimate speed (mps)");
    public final TracedValue<Double>    accuracy_estimate_heading_deg = new TracedValue<>("Accuracy estimate heading (deg)");
    public final TracedValue<Long>      accuracy_estimate_time_nanos = new TracedValue<>("Accuracy estimate time (nanos)");

    /**
     * The source name cannot be changed after construction; all navigation fields start unset.
     */
    public GPSState(String sourceName) {
        this.sourceName = Objects.requireNonNull(sourceName);
    }

    /**
     * Get internal TracedValues to iterate over.
     * Note: list values are not cloned for the returned array;
     * so returned ITimedValues are mutable!
     */
    @SuppressWarnings("unused")
    public ITimedValue[] getValues() {
        // Returns the live field instances, not copies, so a caller that sets or clears an element
        // changes this state. Fields are grouped by position, accuracy, satellites, time, DOP,
        // motion and flags, which is the order iterating callers will see.
        return new ITimedValue[] {
                location_longitude_deg,
                location_latitude_deg,
                location_altitude_msl,
                height_above_ellipsoid_meters,

                accuracy_estimate_heading_deg,
                accuracy_estimate_horizontal_meters,
                accuracy_estimate_speed_mps,
                accuracy_estimate_time_nanos,
                accuracy_estimate_vertical_meters,

                satellite_count,
                fix_quality,

                datetime,
                time_fraction_nanos,
                time_of_week_millis,

                dop_horizontal,
                dop_vertical,
                dop_easting,
                dop_northing,
                dop_geometric,
                dop_position,
                dop_time,

                heading,
                heading_of_motion,
                ground_speed_mps,

                fix_valid,
                carrier_phase_range_solution,
                differential_corrections_applied,
        };
    }

    /**
     * Fills time, horizontal position and both altitudes from a sensor-fused message. Heading,
     * DOP, accuracy and fix fields are left as they were.
     */
    public void updateFromSensorFused(SFMessage sf) {
        // A null message throws here, before any field is touched.
        Objects.requireNonNull(sf);

        // Time is its own try block, so an invalid date in the message leaves the old datetime in
        // place while position and altitude still update.
        try {
            // The nanosecond value is captured by assignment inside the argument list, so the same
            // value is passed to UtcTime.of and stored in time_fraction_nanos.
            long fused_date_time_nanos_fraction;
            Date fused_date = UtcTime.of(
                    sf.getYear(),
                    sf.getMonth(),
                    sf.getDay(),
                    sf.getHour(),
                    sf.getMinute(),
                    sf.getSecond(),
                    fused_date_time_nanos_fraction = sf.getNanoseconds());

            // datetime and time_fraction_nanos are written only after UtcTime.of returns, so a
            // failure leaves the pair consistent.
            datetime.setValue(fused_date, sf);
            time_fraction_nanos.setValue(fused_date_time_nanos_fraction, sf);
        } catch (Exception ex) {
            Logger.error(logtag, "Failed to update GPS datetime from SF message! " + ex);
        }

        try {
            location_longitude_deg.setValue(sf.getLongitudeDegrees(), sf);
            location_latitude_deg.setValue(sf.getLatitudeDegrees(), sf);
        } catch (Exception ex) {
            Logger.error(logtag, "Failed to update GPS longitude/latitude from SF message! " + ex);
        }

        // MSL and ellipsoid height share one try block; if the second getter throws, MSL has
        // already been updated and ellipsoid height keeps its old value.
        try {
            location_altitude_msl.setValue(sf.getAltitudeMSL(), sf);
            height_above_ellipsoid_meters.setValue(sf.getAltitudeWGS84(), sf);
        } catch (Exception ex) {
            Logger.error(logtag, "Failed to update MSL and/or WGS84 altitude from SF message! " + ex);
        }
    }

    /**
     * Fills every field group from a non-fused message. Each group (time, position, altitude,
     * heading/speed, fix status, DOP, accuracy) sits in its own try block, so an exception skips
     * only the rest of that group.
     */
    public void updateFromNonFused(NFMessage nf) {
        Objects.requireNonNull(nf);

        try {
            // Captured during the UtcTime.of call, so the stored fraction matches the one used to
            // build the date.
            long fraction_nanos;
            Date date = UtcTime.of(
                    nf.getYear(),
                    nf.getMonth(),
                    nf.getDay(),
                    nf.getHour(),
                    nf.getMinute(),
                    nf.getSecond(),
                    fraction_nanos = nf.getFractionOfSecondNanoseconds());

            datetime.setValue(date, nf);
            time_fraction_nanos.setValue(fraction_nanos, nf);

            // Time of week is inside the same try as the date, so when UtcTime.of throws,
            // time_of_week_millis is not updated either.
            long time_of_week = nf.getTimeOfWeekMillis();
            time_of_week_millis.setValue(time_of_week, nf);
        } catch (Exception ex) {
            Logger.error(logtag, "Failed to update GPS datetime from NF message! " + ex);
        }

        try {
            location_longitude_deg.setValue(nf.getLongitudeDegrees(), nf);
            location_latitude_deg.setValue(nf.getLatitudeDegrees(), nf);
        } catch (Exception ex) {
            Logger.error(logtag, "Failed to update GPS location from NF message! " + ex);
        }

        try {
            location_altitude_msl.setValue((double) nf.getHeightAboveMSLMeters(), nf);
            height_above_ellipsoid_meters.setValue((double) nf.getHeightAboveEllipsoidMeters(), nf);
        } catch (Exception ex) {
            Logger.error(logtag, "Failed to update GPS altitude from NF message! " + ex);
        }

        try {
            // With an invalid heading flag the old heading is cleared rather than kept. Heading of
            // motion and speed are still written regardless of the flag.
            if (nf.getVehicleHeadingValidFlag()) {
                heading.setValue((double) nf.getHeadingOfVehicleDegrees(), nf);
            } else {
                heading.clear();
            }

            heading_of_motion.setValue((double) nf.getHeadingOfMotionDegrees(), nf);
            ground_speed_mps.setValue((double) nf.getGroundSpeedMetersPerSecond(), nf);
        } catch (Exception ex) {
            Logger.error(logtag, "Failed to update heading and speed information from NF message! " + ex);
        }

        try {
            // Both enums are read before any field is written, so a failure here leaves the whole
            // fix-status group unchanged.
            NFMessage.FixType fix_type = nf.getFixType();
            NFMessage.CarrierPhaseRangeSolution crs = nf.getCarrierPhaseRangeSolution();

            // Stores the fix type's numeric value; createNFMessage turns it back into the enum
            // with FixType.fromByte.
            fix_quality.setValue((int)fix_type.value, nf);
            satellite_count.setValue(nf.getNumberOfSatellites(), nf);
            differential_corrections_applied.setValue(nf.getDifferentialCorrectionsAppliedFlag(), nf);
            fix_valid.setValue(nf.getFixValidFlag(), nf);
            carrier_phase_range_solution.setValue((int)crs.value, nf);
        } catch (Exception ex) {
            Logger.error(logtag, "Failed to update signal status and quality from NF message! " + ex);
        }

        try {
            dop_time.setValue((double) nf.getDillutionOfPrecisionTime(), nf);
            dop_position.setValue((double) nf.getDillutionOfPrecisionPosition(), nf);
            dop_geometric.setValue((double) nf.getDillutionOfPrecisionGeometric(), nf);
            dop_northing.setValue((double) nf.getDillutionOfPrecisionNorthing(), nf);
            dop_easting.setValue((double) nf.getDillutionOfPrecisionEasting(), nf);
            dop_vertical.setValue((double) nf.getDillutionOfPrecisionVertical(), nf);
            dop_horizontal.setValue((double) nf.getDillutionOfPrecisionHorizontal(), nf);
        } catch (Exception ex) {
            Logger.error(logtag, "Failed to update DOP values from NF message! " + ex);
        }

        try {
            accuracy_estimate_time_nanos.setValue(nf.getTimeAccuracyEstimateNanos(), nf);
            accuracy_estimate_speed_mps.setValue((double) nf.getSpeedAccuracyEstimateMeters(), nf);
            accuracy_estimate_heading_deg.setValue((double) nf.getHeadingAccuracyEstimateDegrees(), nf);
            accuracy_estimate_horizontal_meters.setValue((double) nf.getAccuracyEstimateHorizontalMeters(), nf);
            accuracy_estimate_vertical_meters.setValue((double) nf.getAccuracyEstimateVerticalMeters(), nf);
        } catch (Exception ex) {
            Logger.error(logtag, "Failed to update accuracy values from NF message! " + ex);
        }
    }

    /**
     * Overwrites all seven DOP fields from a u-blox DOP message. There is no try block, so an
     * exception from a getter stops the remaining assignments and reaches the caller.
     */
    public void updateFromNavDop(NavDop navDop) {
        Objects.requireNonNull(navDop);

        dop_horizontal.setValue((double) navDop.getHorizontalDOP(), navDop);
        dop_vertical.setValue((double) navDop.getVerticalDOP(), navDop);
        dop_easting.setValue((double) navDop.getEastingDOP(), navDop);
        dop_northing.setValue((double) navDop.getNorthingDOP(), navDop);
        dop_geometric.setValue((double) navDop.getGeometricDOP(), navDop);
        dop_position.setValue((double) navDop.getPositionDOP(), navDop);
        dop_time.setValue((double) navDop.getTimeDOP(), navDop);
    }

    /**
     * Fills the full state from a u-blox position/velocity/time message. Only the time block is
     * guarded; an exception in any later getter propagates and leaves the remaining fields
     * untouched.
     */
    public void updateFromNavPvt(NavPvt pvt) {
        Objects.requireNonNull(pvt);

        try {
            // A negative nanosecond fraction is replaced by 0 both in the date and in
            // time_fraction_nanos. For example, -200 becomes 0 while 350000000 passes through
            // unchanged.
            long nanoseconds = pvt.getNanosecondFraction();
            Date date = UtcTime.of(
                    pvt.getYear(), pvt.getMonth(), pvt.getDay(),
                    pvt.getHour(), pvt.getMinute(), pvt.getSecond(),
                    nanoseconds < 0 ? 0 : nanoseconds);

            datetime.setValue(date, pvt);
            time_fraction_nanos.setValue(nanoseconds < 0 ? 0 : nanoseconds, pvt);
            time_of_week_millis.setValue(pvt.getGPSTimeOfWeekMilliseconds(), pvt);
        } catch (Exception ex) {
            Logger.error(logtag, "Got exception while setting GPS date/time from UBXNavPvt message! " + ex);
        }

        // When the receiver flags the position as invalid, all four position fields are cleared,
        // so consumers see unset rather than the previous source's coordinates.
        if (pvt.getPositionIsInvalid()) {
            location_longitude_deg.clear();
            location_latitude_deg.clear();
            location_altitude_msl.clear();
            height_above_ellipsoid_meters.clear();
        } else {
            location_longitude_deg.setValue(pvt.getLongitudeDegs(), pvt);
            location_latitude_deg.setValue(pvt.getLatitudeDegs(), pvt);

            // Heights come in millimeters and are scaled by 0.001. For example, 12345 becomes
            // 12.345 m.
            location_altitude_msl.setValue(pvt.getHeightAboveMeanSeaLevelMillis() * 0.001, pvt);
            height_above_ellipsoid_meters.setValue(pvt.getHeightAboveEllipsoidMillis() * 0.001, pvt);
        }

        // Ground speed comes in mm/s; 2500 becomes 2.5 m/s. It is written whether or not the
        // position is valid.
        ground_speed_mps.setValue(pvt.getGroundSpeedMillisPerSec() * 0.001, pvt);
        // As with NF, an invalid vehicle heading clears the field, while heading of motion is
        // always written.
        if (pvt.getVehicleHeadingIsValid()) {
            heading.setValue(pvt.getHeadingOfVehicleDegs(), pvt);
        } else {
            heading.clear();
        }
        heading_of_motion.setValue(pvt.getHeadingOfMotionDegs(), pvt);

        satellite_count.setValue((int)pvt.getNumberOfSatellites(), pvt);
        fix_valid.setValue(pvt.getGNSSFixIsOk(), pvt);
        // Fix type and carrier-phase solution are stored as their enum values cast to int.
        fix_quality.setValue((int)pvt.getFixType().value, pvt);
        carrier_phase_range_solution.setValue((int)pvt.getCPRS().value, pvt);
        differential_corrections_applied.setValue(pvt.getDifferentialCorrectionsApplied(), pvt);

        accuracy_estimate_heading_deg.setValue(pvt.getHeadingAccuracyEstimateDegs(), pvt);
        // The horizontal, speed and vertical estimates are millimeter-based and scaled by 0.001.
        // The heading and time estimates are stored as read.
        accuracy_estimate_horizontal_meters.setValue(pvt.getHorizontalAccuracyEstimateMillis() * 0.001, pvt);
        accuracy_estimate_speed_mps.setValue(pvt.getSpeedAccuracyEstimateMillisPerSecond() * 0.001, pvt);
        accuracy_estimate_time_nanos.setValue(pvt.getTimeAccuracyEstimateUTCNanos(), pvt);
        accuracy_estimate_vertical_meters.setValue(pvt.getVerticalAccuracyEstimateMillis() * 0.001, pvt);
    }

    /**
     * Uses the INS azimuth for both heading and heading of motion, so the two fields are equal
     * after this call.
     */
    public void updateFromINSATTA(INSATTAMessage insatta) {
        Objects.requireNonNull(insatta);

        try {
            heading.setValue(insatta.getAzimuth(), insatta);
            heading_of_motion.setValue(insatta.getAzimuth(), insatta);
        } catch (Exception ex) {
            Logger.error(logtag, "Could not update heading from INSATTA! " + ex);
        }
    }

    /**
     * Only PDOP, HDOP and VDOP come from GSA; the other DOP fields keep any earlier values.
     */
    public void updateFromGSA(GSAMessage gsa) {
        Objects.requireNonNull(gsa);

        try {
            dop_position.setValue(gsa.getPDOP(), gsa);
            dop_horizontal.setValue(gsa.getHDOP(), gsa);
            dop_vertical.setValue(gsa.getVDOP(), gsa);
        } catch (Exception ex) {
            Logger.error(logtag, "Could not update DOP values from GSA! " + ex);
        }
    }

    /**
     * Writes longitude, latitude and MSL height. BESTPOSA checks for this message type as the
     * source of longitude before overwriting position.
     */
    public void updateFromINSPVAX(INSPVAXMessage inspvaxa) {
        Objects.requireNonNull(inspvaxa);

        // All three getters run before any field is written, so a failure in any of them leaves
        // all position fields unchanged.
        try {
            double longitude = inspvaxa.getLongitudeDegrees();
            double latitude  = inspvaxa.getLatitudeDegrees();
            double msl_alt   = inspvaxa.getHeightMSLMeters();

            location_longitude_deg.setValue(longitude, inspvaxa);
            location_latitude_deg.setValue(latitude, inspvaxa);
            location_altitude_msl.setValue(msl_alt, inspvaxa);
        } catch (Exception ex) {
            Logger.error(logtag, "Could not update lon/lat from INSPVAXA! " + ex);
        }
    }

    /**
     * Like updateFromINSPVAX, but the height is written to the ellipsoid field and MSL altitude is
     * left alone. The last INSPVAX or INSPVAS message decides the source of longitude.
     */
    public void updateFromINSPVAS(INSPVASAMessage inspvasa) {
        Objects.requireNonNull(inspvasa);

        try {
            double longitude    = inspvasa.getLongitudeDegrees();
            double latitude     = inspvasa.getLatitudeDegrees();
            double height       = inspvasa.getHeightMeters();

            location_longitude_deg.setValue(longitude, inspvasa);
            location_latitude_deg.setValue(latitude, inspvasa);
            height_above_ellipsoid_meters.setValue(height, inspvasa);
        } catch (Exception ex) {
            Logger.error(logtag, "Could not update lon/lat from INSPVASA! " + ex);
        }
    }

    /**
     * Position is taken from BESTPOSA only when longitude is unset or did not come from an INSPVAX
     * message. Time and fix status are always taken.
     */
    public void updateFromBESTPOSA(BESTPOSAMessage bestposa) {
        Objects.requireNonNull(bestposa);

        // Only the longitude source is checked. If INSPVAS or another message last wrote
        // longitude, BESTPOSA overwrites it.
        if (!location_longitude_deg.isSet() || !(location_longitude_deg.getSourceObject() instanceof INSPVAXMessage)) {
            try {
                location_longitude_deg.setValue(bestposa.getLongitudeDegrees(), bestposa);
                location_latitude_deg.setValue(bestposa.getLatitudeDegrees(), bestposa);
            } catch (Exception ex) {
                Logger.error(logtag, "Could not update location from BESTPOSA message! " + ex);
            }

            try {
                location_altitude_msl.setValue(bestposa.getHeightMSLMetres(), bestposa);
            } catch (Exception ex) {
                Logger.error(logtag, "Could not update height from BESTPOSA message! " + ex);
            }
        }

        // The message time is shifted back by the leap seconds UtcTime currently reports. If that
        // is 18, for example, 18000 ms are subtracted before storing.
        try {
            // note the GPS-UTC leap seconds difference...
            datetime.setValue(new Date(bestposa.getDateTime().getTime() -
                    (UtcTime.gpsUtcLeapSeconds() * 1000L)), bestposa);
        } catch (Exception ex) {
            Logger.error(logtag, "Could not update datetime from BESTPOSA message! " + ex);
        }

        try {
            // Fix quality uses the position type's NMEA equivalent, and fix_valid reflects whether
            // the receiver status reports a fixed position.
            satellite_count.setValue((int)bestposa.getNumberOfSatellitesInSolution(), bestposa);
            fix_quality.setValue(bestposa.getPositionType().nmea_equivalent, bestposa);
            fix_valid.setValue(bestposa.getReceiverStatus().isPositionFixed(), bestposa);
        } catch (Exception ex) {
            Logger.error(logtag, "Could not update fix quality info from BESTPOSA message! " + ex);
        }
    }

    /**
     * Takes position, time, motion and alignment from Applanix group 1. Group 3 status is optional
     * and, when present, supplies the geoid separation for MSL height and the GPS week and UTC
     * offset for time.
     */
    public void updateFromApplanixNavigationSolution(VehicleNavigationSolution solution, PrimaryGNSSStatus status) {
        Objects.requireNonNull(solution);

        try {
            location_latitude_deg.setValue(solution.getLatitude(), solution);
            location_longitude_deg.setValue(solution.getLongitude(), solution);
            height_above_ellipsoid_meters.setValue(solution.getAltitude(), solution);

            // Without group 3 there is no geoid separation, so MSL altitude keeps its previous
            // value while ellipsoid height is updated. For example, altitude 50.0 with separation
            // 45.2 gives 4.8 m MSL.
            if (status != null) {
                location_altitude_msl.setValue(
                        solution.getAltitude() - status.getGeoidalSeparation(),
                        solution);
            }
        } catch (Exception ex) {
            Logger.error(logtag, "Could not update position from Applanix group 1! " + ex);
        }

        try {
            // Time handling is split into its own method; any exception from it is caught here so
            // heading and fix validity still update.
            updateTimeFromApplanix(solution, status);
        } catch (Exception ex) {
            Logger.error(logtag, "Could not update time from Applanix group 1! " + ex);
        }

        try {
            heading.setValue(solution.getHeading(), solution);
            heading_of_motion.setValue((double) solution.getTrackAngle(), solution);
            ground_speed_mps.setValue((double) solution.getSpeed(), solution);
        } catch (Exception ex) {
            Logger.error(logtag, "Could not update heading/speed from Applanix group 1! " + ex);
        }

        try {
            // Fix validity here means the navigator reports full alignment, not a GNSS fix flag.
            fix_valid.setValue(solution.getAlignmentStatus().isFullyAligned(), solution);
        } catch (Exception ex) {
            Logger.error(logtag, "Could not update fix validity from Applanix group 1! " + ex);
        }
    }

    /**
     * Turns Applanix time 1 into time of week and, when a GPS week is known, into datetime. Other
     * time types are ignored. GPS time without group 3 status returns early, because the UTC
     * offset is needed.
     */
    private void updateTimeFromApplanix(VehicleNavigationSolution solution, PrimaryGNSSStatus status) {
        final boolean isUtc = solution.getTime1Type() == TimeType.UTC;
        final boolean isGps = solution.getTime1Type() == TimeType.GPS;

        if (isUtc || isGps) {
            double tow_seconds = solution.getTime1();
            long tow_millis = 0;

            // For GPS time, the GPS-UTC offset from group 3 is subtracted and also reported to
            // UtcTime, so its leap-second value follows the receiver.
            if (isGps) {
                if (status == null) {
                    return;
                }

                // Note: group 3 GPS to UTC offset is GPS - UTC
                // So UTC time can be calculated by subtracting that offset from the group 1 time 1

                tow_seconds -= status.getGPSUTCOffset();
                UtcTime.setReportedLeapSeconds((int)Math.round(status.getGPSUTCOffset()), "receiver (Applanix group 3)");
            }

            // A week of -1 means no group 3 status was given. In that case only time of week is
            // stored and datetime is left unchanged.
            long week;

            if (status != null) {
                week = status.getGPSWeek();
            } else {
                week = -1;
            }

            // if tow is negative, it might indicate roll-over to a new week while UTC-devices already saw the roll-over
            if (tow_seconds < 0) {
                // A negative time of week is wrapped by adding one week (604800 s). For example,
                // time1 = 10 s minus an 18 s offset gives -8, which becomes 604792, and week 2200
                // becomes 2199. Week 0 is not decremented.
                tow_seconds += TimeUnit.SECONDS.convert(7, TimeUnit.DAYS);
                if (week > 0) {
                    week--;
                }
            }

            // Truncates toward zero, so 604792.0005 s becomes 604792000 ms.
            tow_millis = (long)(tow_seconds * 1000.0);
            time_of_week_millis.setValue(tow_millis, solution);

            // The date is counted from the GPS start plus whole weeks plus time of week. For
            // example, week 1 with 0 ms gives GPS_EPOCH_UNIX_MILLIS plus 604800000.
            if (week >= 0) {
                datetime.setValue(new Date(GPS_EPOCH_UNIX_MILLIS +
                                (TimeUnit.DAYS.toMillis(7) * week) +
                                tow_millis),
                        solution);
            }
        }
    }

    /**
     * Converts Applanix group 2 RMS errors into accuracy estimates; position and heading/speed are
     * guarded separately.
     */
    public void updateFromApplanixNavigationPerformance(NavigationPerformance solution) {
        Objects.requireNonNull(solution);

        try {
            double north = solution.getNorthPositionRMS(), east = solution.getEastPositionRMS();
            // Combines north and east RMS as root-sum-square, so 3 m and 4 m give a 5 m horizontal
            // estimate. Speed accuracy below is derived the same way.
            accuracy_estimate_horizontal_meters.setValue(Math.sqrt((north * north) + (east * east)), solution);
            accuracy_estimate_vertical_meters.setValue((double)solution.getDownPositionRMS(), solution);
        } catch (Exception ex) {
            Logger.error(logtag, "Could not update position accuracy from Applanix group 2! " + ex);
        }

        try {
            accuracy_estimate_heading_deg.setValue((double)solution.getHeadingRMS(), solution);
            double north = solution.getNorthVelocityRMS(), east = solution.getEastVelocityRMS();
            accuracy_estimate_speed_mps.setValue(Math.sqrt((north * north) + (east * east)), solution);
        } catch (Exception ex) {
            Logger.error(logtag, "Could not update heading/speed accuracy from Applanix group 2! " + ex);
        }
    }

    /**
     * Takes satellite count, fix quality and correction flags from Applanix group 3. All of them
     * come from the solution status except the count.
     */
    public void updateFromApplanixPrimaryGNSSStatus(PrimaryGNSSStatus status) {
        Objects.requireNonNull(status);

        try {
            satellite_count.setValue(status.getSatellitesTracked(), status);
            fix_quality.setValue((int)status.getSolutionStatus().getNMEAQualityEquivalent().value, status);
            differential_corrections_applied.setValue(status.getSolutionStatus().isDifferential(), status);
            // Stores 1 for an RTK solution and 0 otherwise.
            carrier_phase_range_solution.setValue(status.getSolutionStatus().isRTK() ? 1 : 0, status);
        } catch (Exception ex) {
            Logger.error(logtag, "Could not update fix quality from Applanix group 3! " + ex);
        }

        try {
            dop_horizontal.setValue((double)status.getHDOP(), status);
            dop_vertical.setValue((double)status.getVDOP(), status);
        } catch (Exception ex) {
            Logger.error(logtag, "Could not update DOP values from Applanix group 3! " + ex);
        }
    }

    // NMEA

    public void updateFromGGA(GGAMessage gga) {
        // GGA updates only horizontal position and satellite count; altitude, time and quality
        // fields are not read from it here.
        Objects.requireNonNull(gga);

        try {
            location_longitude_deg.setValue(gga.getLongitudeDegrees(), gga);
            location_latitude_deg.setValue(gga.getLatitudeDegrees(), gga);
        } catch (Exception ex) {
            Logger.error(logtag, "Failed to update GPS position from NMEA GGA message! " + ex);
        }

        try {
            satellite_count.setValue(gga.getNumberOfSatellites(), gga);
        } catch (Exception ex) {
            Logger.error(logtag, "Failed to update GPS signal quality from NMEA GGA message! " + ex);
        }
    }

    /**
     * RMC supplies position, datetime and ground speed.
     */
    public void updateFromRMC(RMCMessage rmc) {
        Objects.requireNonNull(rmc);

        try {
            location_longitude_deg.setValue(rmc.getLongitudeDegrees(), rmc);
            location_latitude_deg.setValue(rmc.getLatitudeDegrees(), rmc);
        } catch (Exception ex) {
            Logger.error(logtag, "Failed to update GPS position from NMEA RMC message! " + ex);
        }

        try {
            // The nanosecond timestamp is split into whole milliseconds for the Date and the
            // leftover nanoseconds. For example, 1000000123456789 gives 1000000123 ms and 456789
            // ns.
            long timestamp = rmc.getDateTimeNanos();
            Date date = new Date(timestamp / TimeUnit.MILLISECONDS.toNanos(1));
            long nanoseconds_fraction = timestamp % TimeUnit.MILLISECONDS.toNanos(1);
            datetime.setValue(date, rmc);
            time_fraction_nanos.setValue(nanoseconds_fraction, rmc);
        } catch (Exception ex) {
            Logger.error(logtag, "Failed to update GPS datetime from NMEA RMC message! " + ex);
        }

        try {
            // knots to meters per second
            double speed_mps = rmc.getSpeedOverGroundKnots() * 0.514444444;
            // For example, 10 knots times 0.514444444 gives about 5.144 m/s.
            ground_speed_mps.setValue(speed_mps, rmc);
        } catch (Exception ex) {
            Logger.error(logtag, "Failed to update ground speed from NMEA RMC message! " + ex);
        }
    }

    /**
     * Returns -1 when datetime is unset; otherwise delegates to UtcTime.gpsMillisOfWeek with the
     * currently reported leap seconds. createNFMessage uses this when no time of week is stored.
     */
    public long calculateTimeOfWeeKMillisFromDate() {
        if (!datetime.isSet()) {
            return -1;
        }

        Date dt = datetime.getValue();
        return UtcTime.gpsMillisOfWeek(dt, UtcTime.gpsUtcLeapSeconds());
    }

    public NFMessage createNFMessage() {
        // Starts from an empty NF message and copies in only the fields that are set, so unset
        // fields keep whatever defaults makeEmpty(true) gives.
        NFMessage result = NFMessage.makeEmpty(true);

        if (datetime.isSet()) {
            Date date = datetime.getValue();
            long nanos_fraction = time_fraction_nanos.isSet() ? time_fraction_nanos.getValue() : 0;
            // A negative stored fraction is written as 0, matching the clamp applied when reading
            // NavPvt.
            if (nanos_fraction < 0) {
                nanos_fraction = 0;
            }

            // Calendar fields are taken from UtcTime.fields, so the NF date and time match how
            // UtcTime splits the stored Date.
            UtcTime.Fields fields = UtcTime.fields(date);

            int year = fields.getYear();
            int month = fields.getMonthValue();
            int day = fields.getDayOfMonth();
            int hour = fields.getHour();
            int minute = fields.getMinute();
            int second = fields.getSecond();

            result.setYear(year);
            result.setMonth((byte)month);
            result.setDay((byte)day);
            result.setHour((byte)hour);
            result.setMinute((byte)minute);
            result.setSecond((byte)second);

            result.setFractionOfSecondNanoseconds(nanos_fraction);
        }

        // A stored time of week is preferred. Otherwise it is derived from datetime, which yields
        // -1 when datetime is also unset.
        if (time_of_week_millis.isSet()) {
            result.setTimeOfWeekMillis(time_of_week_millis.getValue());
        } else {
            result.setTimeOfWeekMillis(calculateTimeOfWeeKMillisFromDate());
        }

        if (location_longitude_deg.isSet()) {
            result.setLongitudeDegrees(location_longitude_deg.getValue());
        }

        if (location_latitude_deg.isSet()) {
            result.setLatitudeDegrees(location_latitude_deg.getValue());
        }

        if (satellite_count.isSet()) {
            result.setNumberOfSatellites(satellite_count.getValue());
        }

        if (fix_quality.isSet()) {
            // A fix type that NF or NavPvt set is narrowed to a byte and mapped back with
            // FixType.fromByte, which reverses their cast. An NMEA quality that BESTPOSA or Applanix
            // group 3 set keeps no fix and dead reckoning, and any other fix counts as 3D.
            int fixQuality = fix_quality.getValue();
            result.setFixType(fixQualityIsFixType() ? NFMessage.FixType.fromByte((byte) fixQuality)
                    : fixQuality == GPSQuality.NoFix.value ? NFMessage.FixType.NoFix
                    : fixQuality == GPSQuality.DeadReckoningMode.value ? NFMessage.FixType.DeadReckoningOnly
                    : NFMessage.FixType.ThreeDimensional);
        }

        if (fix_valid.isSet()) {
            result.setFixValidFlag(fix_valid.getValue());
        }

        if (differential_corrections_applied.isSet()) {
            result.setDifferentialCorrectionsAppliedFlag(differential_corrections_applied.getValue());
        }

        if (carrier_phase_range_solution.isSet()) {
            result.setCarrierPhaseRangeSolution(NFMessage.CarrierPhaseRangeSolution.fromByte(carrier_phase_range_solution.getValue().byteValue()));
        }

        // DOP, heading and accuracy values are held as doubles and narrowed to float for the
        // message.
        if (dop_time.isSet()) {
            result.setDillutionOfPrecisionTime(dop_time.getValue().floatValue());
        }
        if (dop_position.isSet()) {
            result.setDillutionOfPrecisionPosition(dop_position.getValue().floatValue());
        }
        if (dop_geometric.isSet()) {
            result.setDillutionOfPrecisionGeometric(dop_geometric.getValue().floatValue());
        }
        if (dop_northing.isSet()) {
            result.setDillutionOfPrecisionNorthing(dop_northing.getValue().floatValue());
        }
        if (dop_easting.isSet()) {
            result.setDillutionOfPrecisionEasting(dop_easting.getValue().floatValue());
        }
        if (dop_vertical.isSet()) {
            result.setDillutionOfPrecisionVertical(dop_vertical.getValue().floatValue());
        }
        if (dop_horizontal.isSet()) {
            result.setDillutionOfPrecisionHorizontal(dop_horizontal.getValue().floatValue());
        }

        if (heading.isSet()) {
            result.setHeadingOfVehicleDegrees(heading.getValue().floatValue());
        }
        if (heading_of_motion.isSet()) {
            result.setHeadingOfMotionDegrees(heading_of_motion.getValue().floatValue());
        }

        if (accuracy_estimate_heading_deg.isSet()) {
            result.setHeadingAccuracyEstimateDegrees(accuracy_estimate_heading_deg.getValue().floatValue());
        }
        if (accuracy_estimate_horizontal_meters.isSet()) {
            result.setAccuracyEstimateHorizontalMeters(accuracy_estimate_horizontal_meters.getValue().floatValue());
        }
        if (accuracy_estimate_vertical_meters.isSet()) {
            result.setAccuracyEstimateVerticalMeters(accuracy_estimate_vertical_meters.getValue().floatValue());
        }
        if (ground_speed_mps.isSet()) {
            result.setGroundSpeedMetersPerSecond(ground_speed_mps.getValue().floatValue());
        }
        if (accuracy_estimate_speed_mps.isSet()) {
            result.setSpeedAccuracyEstimateMeters(accuracy_estimate_speed_mps.getValue().floatValue());
        }
        if (accuracy_estimate_time_nanos.isSet()) {
            result.setTimeAccuracyEstimateNanos(accuracy_estimate_time_nanos.getValue());
        }

        // Both altitude fields are optional and copied independently of each other.
        if (location_altitude_msl.isSet()) {
            result.setHeightAboveMSLMeters(location_altitude_msl.getValue().floatValue());
        }

        if (height_above_ellipsoid_meters.isSet()) {
            result.setHeightAboveEllipsoidMeters(height_above_ellipsoid_meters.getValue().floatValue());
        }

        return result;
    }

    /**
     * Builds an SMD message from date, time, position, altitude and satellite count. Date handling
     * is the only guarded block, and a failure there is logged as a warning.
     */
    public SMDMessage createSMDMessage() {
        SMDMessage msg = SMDMessage.makeEmpty();

        try {
            if (datetime.isSet()) {
                Date dt = datetime.getValue();
                UtcTime.Fields fields = UtcTime.fields(dt);

                msg.setYear(fields.getYear());
                msg.setMonth((byte)fields.getMonthValue());
                msg.setDay((byte)fields.getDayOfMonth());

                // Seconds include the millisecond fraction within the minute. For example, a time
                // of 1234567 ms gives 1234567 % 60000 = 34567, which is 34.567 s.
                msg.setTime((byte)fields.getHour(), (byte)fields.getMinute(), (dt.getTime() % 60000) / 1000.0f);
            }
        } catch (Exception ex) {
            Logger.warning(logtag, "Failed to set datetime for SMD sentence created from GPS State! " + ex);
        }

        // Longitude and latitude are written only as a pair, so a message never carries one
        // coordinate from this state without the other.
        if (location_longitude_deg.isSet() && location_latitude_deg.isSet()) {
            msg.setLongitude(location_longitude_deg.getValue().floatValue());
            msg.setLatitude(location_latitude_deg.getValue().floatValue());
        }
        if (location_altitude_msl.isSet()) {
            msg.setAltitude(location_altitude_msl.getValue().floatValue());
        }
        if (satellite_count.isSet()) {
            msg.setNumSatellites(satellite_count.getValue());
        }

        return msg;
    }

    /**
     * NF and NavPvt store their fix type in fix_quality, the other sources an NMEA quality code.
     */
    private boolean fixQualityIsFixType() {
        Object source = fix_quality.getSourceObject();
        return source instanceof NFMessage || source instanceof NavPvt;
    }

    /**
     * Builds a GGA message for the given talker from position, MSL altitude, time of day, fix
     * quality, satellite count and HDOP.
     */
    public GGAMessage createGGAMessage(WellknownTalker talker) {
        GGAMessage msg = GGAMessage.makeEmpty(talker.value);

        if (location_longitude_deg.isSet() && location_latitude_deg.isSet()) {
            msg.setLongitudeDegrees(location_longitude_deg.getValue());
            msg.setLatitudeDegrees(location_latitude_deg.getValue());
        }
        if (location_altitude_msl.isSet()) {
            msg.setAntennaAltitudeMSL(location_altitude_msl.getValue().floatValue());
        }
        // The altitude unit is always set to meters, even when no altitude is set.
        msg.setAntennaAltitudeUnit(Unit.METERS);

        try {
            if (datetime.isSet()) {
                Date utc_date = datetime.getValue();
                // A UTC calendar keeps hour and minute independent of the JVM's default time zone.
                Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC")); // uses UTC for conversions!
                calendar.setTime(utc_date);

                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                int minute = calendar.get(Calendar.MINUTE);
                float seconds = (utc_date.getTime() % 60000) / 1000.0f;

                msg.setUTCTime((byte)hour, (byte)minute, seconds);
            } else if (time_of_week_millis.isSet()) {
                // Without a datetime, time of day is derived from time of week modulo one day. For
                // example, 90061500 ms becomes 3661500, which gives 1 h, then 61500 ms remaining
                // gives 1 min, then 1.5 s.
                long millis = time_of_week_millis.getValue() % 86400000L; // do not track week - just day and time of day
                byte hours = (byte)(int)(millis / 3600L / 1000L);
                millis -= (hours * 3600000);
                byte minutes = (byte)(int)(millis / 60000L);
                millis -= (minutes * 60000);
                float seconds = millis / 1000.0f;
                msg.setUTCTime(hours, minutes, seconds);
            }
        } catch (Exception ex) {
            Logger.warning(logtag, "Got exception while creating GGA message from GPS State! " + ex);
        }

        if (fix_quality.isSet()) {
            int fixQuality = fix_quality.getValue();
            GPSQuality value = GPSQuality.NoFix;
            // A fix type that NF or NavPvt set is mapped by GGAMessage.setFromNonFused, from the NF
            // message this state gives. Other codes outside 0 to 9 are reported as NoFix instead of
            // being passed to GPSQuality.fromByte.
            if (fixQualityIsFixType()) {
                GGAMessage fromFixType = GGAMessage.makeEmpty(talker.value);
                fromFixType.setFromNonFused(createNFMessage(), false);
                value = fromFixType.getGPSQuality();
            } else if (fixQuality >= 0 && fixQuality <= 9) {
                value = GPSQuality.fromByte((byte)fixQuality);
            }
            msg.setGPSQuality(value);
        }
        if (satellite_count.isSet()) {
            msg.setNumberOfSatellites(satellite_count.getValue());
        }
        if (dop_horizontal.isSet()) {
            msg.setDOPHorizontal(dop_horizontal.getValue().floatValue());
        }

        return msg;
    }
}
