/*
 * Collects position, time, heading and fix quality from several kinds of receiver messages into
 * one mutable GPSLineData record, and writes that record as one comma-separated text line each
 * time writeLine is called. Callers get the record with getGPSData, feed messages to its setFrom
 * methods as they arrive, then call writeLine. Each setter overwrites only the fields its message
 * carries, so a line mixes the newest value of each field from whichever source last set it. Every
 * line is flushed as soon as it is written, and close flushes before closing.
 */
package nl.zendefen.core.metadata.text.customerspecific;

import java.io.IOException;
import java.io.Writer;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import nl.zendefen.core.Logger;
import nl.zendefen.core.gps.applanix.messages.PrimaryGNSSStatus;
import nl.zendefen.core.gps.applanix.messages.VehicleNavigationSolution;
import nl.zendefen.core.gps.novatel.messages.ascii.BESTPOSAMessage;
import nl.zendefen.core.gps.novatel.messages.ascii.INSATTAMessage;
import nl.zendefen.core.io.writers.decorators.FlushWriter;
import nl.zendefen.core.nmea.enums.WellknownTalker;
import nl.zendefen.core.nmea.messages.GGAMessage;
import nl.zendefen.core.nmea.messages.PASHRMessage;
import nl.zendefen.core.nmea.messages.RMCMessage;
import nl.zendefen.core.nmea.messages.custom.NFMessage;
import nl.zendefen.core.nmea.messages.custom.SFMessage;
import nl.zendefen.core.timing.UtcTime;

/**
 * Used to write the GPS data
 */
public class GPSFileWriter implements AutoCloseable {
    private static final String logtag = "GPSFileWriter";

    final private Writer writer;

    /**
     * One record per writer, created once and never replaced, so a reference from getGPSData stays
     * valid for the writer's whole life.
     */
    final private GPSLineData gps_data = new GPSLineData();

    public GPSFileWriter(Writer writer) {
        // The writer is passed through FlushWriter.wrapIfNotFlusher, and writeLine and close use
        // the result from then on.
        this.writer = FlushWriter.wrapIfNotFlusher(writer);
    }

    /**
     * Returns the live record, not a copy, so changes made through it appear in the next
     * writeLine.
     */
    public GPSLineData getGPSData() {
        return gps_data;
    }

    /**
     * Formats the current record as one line, then writes and flushes it; the line is skipped and
     * only logged at debug level while either coordinate is exactly zero.
     */
    public void writeLine() throws IOException {
        //While the gps_data is still empty (longitude or latitude is 0)
        //we dont want to write to file
        if (gps_data.gps_longitude == 0 || gps_data.gps_latitude == 0) {
            Logger.debug(logtag, "Ignoring invalid gps data. Latitude: " + gps_data.gps_latitude + " Longitude: " + gps_data.gps_longitude);
            return;
        }

        final String line;
        // The date and time fields come from gps_datetime, which holds the record's creation time
        // until a setter replaces it.
        final UtcTime.Fields fields = UtcTime.fields(gps_data.gps_datetime);
        // Locale.ENGLISH keeps the decimal point a dot whatever the default locale is. Coordinates
        // get seven decimals; DOP, altitude and separation get one. Date and time are each packed
        // into digit groups with no separators, and the year keeps all its digits because %02d
        // only sets a minimum width. Example: lon 4.5, lat 52.1, heading 90, DOP 1.2, state 4, 12
        // satellites, altitude 3.0 and separation 47.0 start the line as
        // 4.5000000,52.1000000,90,1.2,4,12,3.0,47.0, and the line ends in CRLF.
        line = String.format(Locale.ENGLISH,
                "%.7f,%.7f,%d,%.1f,%d,%d,%.1f,%.1f,%s,%s\r\n",
                gps_data.gps_longitude,
                gps_data.gps_latitude,
                gps_data.gps_heading,
                gps_data.dop_position,
                gps_data.gps_state,
                gps_data.num_satellites,
                gps_data.altitude_msl_meters,
                gps_data.geoid_separation,
                String.format(Locale.ENGLISH, "%02d%02d%02d", fields.getYear(),
                        fields.getMonthValue(),
                        fields.getDayOfMonth()),
                String.format(Locale.ENGLISH, "%02d%02d%02d", fields.getHour(),
                        fields.getMinute(),
                        fields.getSecond())
        );

        writer.write(line);
        // Flushing after each line passes it on to the underlying writer at once instead of
        // leaving it buffered.
        writer.flush();
    }

    @Override
    public void close() throws IOException {
        // Flushes before closing so anything still buffered is pushed out first.
        writer.flush();
        writer.close();
    }

    /**
     * Inner, non-static class, so each instance belongs to one GPSFileWriter; its public fields
     * are set directly by the setters and read by writeLine, and nothing here synchronizes that
     * access.
     */
    public class GPSLineData {
        /**
         * Whole degrees; every setter casts the heading to int, which truncates, so 359.9 becomes
         * 359.
         */
        public int gps_heading;
        public double gps_longitude;
        public double gps_latitude;
        public double altitude_msl_meters;
        public double geoid_separation;
        public Date gps_datetime = new Date();

        public double altitude_geoid_meters;
        public int num_satellites;
        public int gps_state;
        public float dop_position;

        /**
         * Sets latitude, longitude, WGS84 altitude and the date and time down to the minute. The
         * seconds are kept from the previous gps_datetime, e.g. a prior time at 37 s plus a
         * message at 10:15 gives 10:15:37.
         */
        public void setFromSensorFused(SFMessage msg) {
            try {
                altitude_geoid_meters = msg.getAltitudeWGS84();

                int year = msg.getYear();
                int month = msg.getMonth();
                int date = msg.getDay();
                int hour = msg.getHour();
                int minute = msg.getMinute();
                int second = UtcTime.fields(gps_datetime).getSecond();
                gps_datetime = UtcTime.of(year, month, date, hour, minute, second, 0L);

                gps_latitude = msg.getLatitudeDegrees();
                gps_longitude = msg.getLongitudeDegrees();
            } catch (Exception e) {
                Logger.error(logtag, "Got exception while updating GPSFileWriter from SF message! " + e);
            }
        }

        /**
         * True only when both coordinates are exactly zero, while writeLine skips a line when
         * either one is zero.
         */
        public boolean hasEmptyPosition() {
            return gps_longitude == 0 && gps_latitude == 0;
        }

        /**
         * DOP, fix state, heading, satellite count, MSL altitude and geoid separation are always
         * refreshed. Position, the full time including seconds and ellipsoid height are taken only
         * when update_position is set, so another message can supply the position instead.
         */
        public void setFromNonFused(NFMessage msg, boolean update_position) {
            try {
                dop_position = msg.getDillutionOfPrecisionPosition();
                // The fix type goes onto the NMEA quality scale that the other sources write, as
                // GGAMessage.setFromNonFused maps it.
                GGAMessage gga = GGAMessage.makeEmpty(WellknownTalker.GP.value);
                gga.setFromNonFused(msg, false);
                gps_state = gga.getGPSQuality().value;
                gps_heading = (int) msg.getHeadingOfMotionDegrees();
                num_satellites = msg.getNumberOfSatellites();

                if (update_position) {
                    gps_latitude = msg.getLatitudeDegrees();
                    gps_longitude = msg.getLongitudeDegrees();
                    gps_datetime = UtcTime.of(msg.getYear(), msg.getMonth(), msg.getDay(), msg.getHour(), msg.getMinute(), msg.getSecond(), 0L);
                    altitude_geoid_meters = msg.getHeightAboveEllipsoidMeters();
                }
                altitude_msl_meters = msg.getHeightAboveMSLMeters();

                // Ellipsoid height minus MSL height, e.g. 47.5 m and 3.0 m give 44.5.
                geoid_separation = msg.getHeightAboveEllipsoidMeters() - msg.getHeightAboveMSLMeters();
            } catch (Exception e) {
                Logger.error(logtag, "Got exception while updating GPSFileWriter from NF message! " + e);
            }
        }


        public void setFromGGA(GGAMessage message, boolean update_position) {
            // A null message throws NullPointerException here, before the try, so that case is not
            // swallowed; this holds for the setters below too.
            Objects.requireNonNull(message);
            try {
                // Position and both altitudes follow update_position, while the satellite count
                // and the GPSQuality code always update.
                if (update_position) {
                    gps_latitude = message.getLatitudeDegrees();
                    gps_longitude = message.getLongitudeDegrees();
                    altitude_msl_meters = message.getAntennaAltitudeMSL();
                    altitude_geoid_meters = altitude_msl_meters + message.getUndulation();
                }

                num_satellites = message.getNumberOfSatellites();
                gps_state = message.getGPSQuality().value;
            } catch (Exception e) {
                Logger.error(logtag, "Got exception while updating GPSFileWriter from GGA message! " + e);
            }
        }

        public void setFromRMC(RMCMessage message, boolean update_position) {
            Objects.requireNonNull(message);
            // Does nothing unless update_position is set. When it is set, the time always comes
            // from the message, but each coordinate is taken only when getHasField reports field 2
            // or field 4 present, so a sentence without them keeps the previous position.
            if (update_position) {
                try {
                    gps_datetime = message.getDateTimeMillisDate();
                    if (message.getHasField(RMCMessage.FIELDOFFSET_LATITUDE))
                        gps_latitude = message.getLatitudeDegrees();
                    if (message.getHasField(RMCMessage.FIELDOFFSET_LONGITUDE))
                        gps_longitude = message.getLongitudeDegrees();
                } catch (Exception e) {
                    Logger.error(logtag, "Got exception while updating GPSFileWriter from RMC message! " + e);
                }
            }
        }

        /**
         * Sets position, both altitudes, the satellite count and a fix state through the position
         * type's NMEA equivalent, with no update flag to suppress the position.
         */
        public void setFromBESTPOSA(BESTPOSAMessage message) {
            Objects.requireNonNull(message);

            try {
                gps_latitude = message.getLatitudeDegrees();
                gps_longitude = message.getLongitudeDegrees();
                altitude_geoid_meters = (float) (message.getHeightMSLMetres() + message.getUndulation());
                altitude_msl_meters = (float) message.getHeightMSLMetres();
                num_satellites = message.getNumberOfSatellitesInSolution();
                gps_state = message.getPositionType().nmea_equivalent;
            } catch (Exception e) {
                Logger.error(logtag, "Got exception while updating GPSFileWriter from BESTPOSA message! " + e);
            }
        }

        public void setFromINSATTA(INSATTAMessage message) {
            Objects.requireNonNull(message);
            try {
                // Only the heading comes from this message, taken from the azimuth.
                gps_heading = (int) message.getAzimuth();
            } catch (Exception e) {
                Logger.error(logtag, "Got exception while updating GPSFileWriter from INSATTA message! " + e);
            }
        }

        /**
         * MSL altitude uses the last stored geoid_separation, which
         * setFromApplanixPrimaryGNSSStatus or setFromNonFused set, so one of those must run first.
         * Until then the separation is 0 and MSL equals the solution altitude; with a separation
         * of 44.5 and an altitude of 47.5 the MSL altitude is 3.0.
         */
        public void setFromApplanixNavigationSolution(VehicleNavigationSolution solution) {
            Objects.requireNonNull(solution);
            try {
                gps_latitude = solution.getLatitude();
                gps_longitude = solution.getLongitude();
                altitude_geoid_meters = solution.getAltitude();
                altitude_msl_meters = solution.getAltitude() - geoid_separation;
                gps_heading = (int) solution.getHeading();
            } catch (Exception e) {
                Logger.error(logtag, "Got exception while updating GPSFileWriter from Applanix group 1! " + e);
            }
        }

        /**
         * Supplies the satellite count, a fix state mapped onto the NMEA quality scale, HDOP
         * stored as dop_position, and the geoid separation that setFromApplanixNavigationSolution
         * later depends on.
         */
        public void setFromApplanixPrimaryGNSSStatus(PrimaryGNSSStatus status) {
            Objects.requireNonNull(status);
            try {
                num_satellites = status.getSatellitesTracked();
                gps_state = status.getSolutionStatus().getNMEAQualityEquivalent().value;
                dop_position = status.getHDOP();
                geoid_separation = status.getGeoidalSeparation();
            } catch (Exception e) {
                Logger.error(logtag, "Got exception while updating GPSFileWriter from Applanix group 3! " + e);
            }
        }

        /**
         * Updates only the heading.
         */
        public void setFromPASHR(PASHRMessage pashr)  {
            Objects.requireNonNull(pashr);

            try {
                gps_heading = (int)pashr.getHeading();
            } catch (Exception e) {
                Logger.error(logtag, "Got exception while updating GPSFileWriter from PASHR message! " + e);
            }
        }
    }
}
