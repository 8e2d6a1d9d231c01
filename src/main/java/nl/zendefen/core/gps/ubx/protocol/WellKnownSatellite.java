/*
 * Holds a fixed table of satellite signal types. Each pairs a u-blox GNSS ID and signal ID with
 * inclusive ranges of NMEA GNSS IDs and signal IDs. Lookups in either direction scan the private
 * table and return a constant only when exactly one entry matches. Most entries use the
 * five-argument constructor, which collapses each NMEA range to a single value; the BeiDou entries
 * give explicit ranges.
 */
package nl.zendefen.core.gps.ubx.protocol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Known u-blox GNSS satellite types, with mapping between those and the u-blox configuration IDs and NMEA IDs for them.
 */
public class WellKnownSatellite {
    /**
     * GPS L1 C/A satellite
     */
    public static final WellKnownSatellite GPS_L1_CA = new WellKnownSatellite("GPS L1C/A", 0, 0, 1, 1);
    /**
     * GPS L2 CL satellite
     */
    public static final WellKnownSatellite GPS_L2_CL = new WellKnownSatellite("GPS L2 CL", 0, 3, 1, 6);
    /**
     * GPS L2 CM satellite
     */
    public static final WellKnownSatellite GPS_L2_CM = new WellKnownSatellite("GPS L2 CM", 0, 4, 1, 5);
    /**
     * Galileo E1 C satellite
     */
    public static final WellKnownSatellite GALILEO_E1_C = new WellKnownSatellite("Galileo E1 C", 2, 0, 3, 7);
    /**
     * Galileo E1 B satellite
     */
    public static final WellKnownSatellite GALILEO_E1_B = new WellKnownSatellite("Galileo E1 B", 2, 1, 3, 7);
    /**
     * Galileo E5 BL satellite
     */
    public static final WellKnownSatellite GALILEO_E5_BL = new WellKnownSatellite("Galileo E5 BL", 2, 5, 3, 2);
    /**
     * Galileo E5 BQ satellite
     */
    public static final WellKnownSatellite GALILEO_E5_BQ = new WellKnownSatellite("Galileo E5 BQ", 2, 6, 3, 2);
    /**
     * BeiDou B1l D1 satellite
     */
    public static final WellKnownSatellite BEIDOU_B1L_D1 = new WellKnownSatellite("BeiDou B1l D1", 3, 0, 400, 499,100,199);
    /**
     * BeiDou B1l D2 satellite
     */
    public static final WellKnownSatellite BEIDOU_B1L_D2 = new WellKnownSatellite("BeiDou B1l D2", 3, 1, 400, 499,100,199);
    /**
     * BeiDou B2l D1 satellite
     */
    public static final WellKnownSatellite BEIDOU_B2L_D1 = new WellKnownSatellite("BeiDou B2l D1", 3, 2, 400, 499,300,399);
    /**
     * BeiDou B2l D2 satellite
     */
    public static final WellKnownSatellite BEIDOU_B2L_D2 = new WellKnownSatellite("BeiDou B2l D2", 3, 3, 400, 499,300,399);
    /**
     * QZSS L1 C/A satellite
     */
    public static final WellKnownSatellite QZSS_L1_CA = new WellKnownSatellite("QZSS L1C/A", 5, 0, -1, -1);
    /**
     * QZSS L2 CM satellite
     */
    public static final WellKnownSatellite QZSS_L2_CM = new WellKnownSatellite("QZSS L2 CM", 5, 4, -1, -1);
    /**
     * QZSS L2 CL satellite
     */
    public static final WellKnownSatellite QZSS_L2_CL = new WellKnownSatellite("QZSS L2 CL", 5, 5, -1, -1);
    /**
     * GLONASS L1 OF satellite
     */
    public static final WellKnownSatellite GLONASS_L1_OF = new WellKnownSatellite("GLONASS L1 OF", 6, 0, 2, 1);
    /**
     * GLONASS L2 OF satellite
     */
    public static final WellKnownSatellite GLONASS_L2_OF = new WellKnownSatellite("GLONASS L2 OF", 6, 2, 2, 3);
    /**
     * This array must come after the constants it lists, because static fields initialize in
     * textual order; moved above them, it would fill with nulls. A constant left out of it can
     * never be returned by either finder.
     */
    private static final WellKnownSatellite[] satellites = {GPS_L1_CA,
            GPS_L2_CL, GPS_L2_CM,
            GALILEO_E1_C, GALILEO_E1_B, GALILEO_E5_BL, GALILEO_E5_BQ,
            BEIDOU_B1L_D1, BEIDOU_B1L_D2, BEIDOU_B2L_D1, BEIDOU_B2L_D2,
            QZSS_L1_CA, QZSS_L2_CM, QZSS_L2_CL,
            GLONASS_L1_OF, GLONASS_L2_OF};

    /**
     * The name of this satellite type
     */
    public final String name;
    /**
     * The GNSS ID as used by u-blox configuration for this satellite type
     */
    public final int ubloxGNSSId;
    /**
     * The signal ID as used by u-blox configuration for this satellite type
     */
    public final int ubloxSignalId;
    /**
     * The minimum GNSS ID as used in NMEA messages for this satellite type
     */
    public final int nmeaGNSSIdMin;
    /**
     * The maximum GNSS ID as used in NMEA messages for this satellite type
     */
    public final int nmeaGNSSIdMax;
    /**
     * The minimum signal ID as used in NMEA messages for this satellite type
     */
    public final int nmeaSignalIdMin;
    /**
     * The maximum signal ID as used in NMEA messages for this satellite type
     */
    public final int nmeaSignalIdMax;

    /**
     * Construct an instance of this class
     *
     * @param name         the name of the satellite type
     * @param ubloxGNSSId  the u-blox GNSS ID of the satellite type
     * @param ubloxSignalId the u-blox signal ID of the satellite type
     * @param nmeaGNSSIdMin  the minimum GNSS ID used in NMEA messages of the satellite type
     * @param nmeaGNSSIdMax  the maximum GNSS ID used in NMEA messages of the satellite type
     * @param nmeaSignalIdMin the minimum signal ID used in NMEA messages of the satellite type
     * @param nmeaSignalIdMax the maximum signal ID used in NMEA messages of the satellite type
     */
    private WellKnownSatellite(String name, int ubloxGNSSId, int ubloxSignalId, int nmeaGNSSIdMin, int nmeaGNSSIdMax, int nmeaSignalIdMin, int nmeaSignalIdMax) {
        // Only name is checked. A minimum above its maximum is accepted and makes that range match
        // nothing.
        this.name = Objects.requireNonNull(name);
        this.ubloxGNSSId = ubloxGNSSId;
        this.ubloxSignalId = ubloxSignalId;
        this.nmeaGNSSIdMin = nmeaGNSSIdMin;
        this.nmeaGNSSIdMax = nmeaGNSSIdMax;
        this.nmeaSignalIdMin = nmeaSignalIdMin;
        this.nmeaSignalIdMax = nmeaSignalIdMax;
    }

    /**
     * Construct an instance of this class
     * Specialized constructor useful for satellites where the GNSS and signal ID ranges are singular.
     *
     * @param name         the name of the satellite type
     * @param ubloxGNSSId  the u-blox GNSS ID of the satellite type
     * @param ubloxSignalId the u-blox signal ID of the satellite type
     * @param nmeaGNSSId  the GNSS ID used in NMEA messages of the satellite type
     * @param nmeaSignalId the signal ID used in NMEA messages of the satellite type
     */
    private WellKnownSatellite(String name, int ubloxGNSSId, int ubloxSignalId, int nmeaGNSSId, int nmeaSignalId) {
        // Each NMEA range becomes a single value. Example: GPS_L1_CA gets GNSS range 1..1 and
        // signal range 1..1.
        this(name, ubloxGNSSId, ubloxSignalId, nmeaGNSSId, nmeaGNSSId, nmeaSignalId, nmeaSignalId);
    }

    /**
     * Get array of all {@link WellKnownSatellite} types
     *
     * @return array type constants
     */
    public static WellKnownSatellite[] getSatellites() {
        // A copy is returned so callers cannot reorder or replace entries in the shared table. The
        // constants themselves are shared.
        return Arrays.copyOf(satellites, satellites.length);
    }

    /**
     * Find a satellite type by its u-blox IDs
     *
     * @param ubloxGNSSId   the u-blox GNSS ID of the satellite type
     * @param ubloxSigID the u-blox signal ID of the satellite type
     * @return the {@link WellKnownSatellite} object if found, null otherwise
     */
    public static WellKnownSatellite findSatelliteByUbxId(int ubloxGNSSId,
                                                             int ubloxSigID) {
       // All matches are collected instead of returning the first, so the result can tell a unique
       // match from an ambiguous one.
       List<WellKnownSatellite> found = new ArrayList<WellKnownSatellite>();
       for (WellKnownSatellite satellite : satellites) {
           // Example: (2, 0) matches only GALILEO_E1_C, and (3, 0) matches only BEIDOU_B1L_D1.
           if (satellite.ubloxGNSSId == ubloxGNSSId &&
               satellite.ubloxSignalId == ubloxSigID) {
               found.add(satellite);
           }
       }
       // Both zero matches and several matches fall through to null.
       if (found.size()==1) {
           return found.get(0);
       }
       // A null result does not say whether no entry matched or more than one did.
       return null;
    }

    /**
     * Find a satellite type by its NMEA IDs
     *
     * @param nmeaGNSSId   the GNSS ID of the satellite type used in NMEA messages
     * @param nmeaSatId the signal ID of the satellite type used in NMEA messages
     * @return the {@link WellKnownSatellite} object if found, null otherwise
     */
    public static WellKnownSatellite findSatelliteByNMEA(int nmeaGNSSId,
                                                         int nmeaSatId) {
        // This uses the same scan-and-count approach as findSatelliteByUbxId, but tests inclusive
        // ranges instead of exact values.
        List<WellKnownSatellite> found = new ArrayList<WellKnownSatellite>();
        for (WellKnownSatellite satellite : satellites) {
            // Both bounds are inclusive. Example: (1, 1) matches only GPS_L1_CA. (3, 7) matches
            // both GALILEO_E1_C and GALILEO_E1_B, and (450, 150) matches both BEIDOU_B1L_D1 and
            // BEIDOU_B1L_D2.
            if (nmeaGNSSId >= satellite.nmeaGNSSIdMin && nmeaGNSSId <= satellite.nmeaGNSSIdMax &&
                nmeaSatId >= satellite.nmeaSignalIdMin && nmeaSatId <= satellite.nmeaSignalIdMax) {
                found.add(satellite);
            }
        }
        // Only a single match is returned. The (3, 7) and (450, 150) examples find two entries
        // each, so both end at null.
        if (found.size()==1) {
            return found.get(0);
        }
        // Null covers both an ID pair no entry's ranges contain and a pair shared by several
        // entries.
        return null;
    }
}
