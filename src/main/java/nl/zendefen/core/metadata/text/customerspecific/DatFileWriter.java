/*
 * Builds one text line per fix from the latest values reported by several navigation message
 * types. Callers feed each received message into the shared DatLineData through its setFrom
 * methods, which overwrite only the fields that message carries. writeLine then formats ten
 * numbers into a space-separated, CRLF-terminated line and flushes it through a FlushWriter.
 * Values persist between lines, so each line mixes the newest value of every field from whichever
 * source last set it.
 */
package nl.zendefen.core.metadata.text.customerspecific;

import java.io.IOException;
import java.io.Writer;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import nl.zendefen.core.Logger;
import nl.zendefen.core.gps.applanix.messages.NavigationPerformance;
import nl.zendefen.core.gps.applanix.messages.VehicleNavigationSolution;
import nl.zendefen.core.gps.novatel.messages.ascii.BESTPOSAMessage;
import nl.zendefen.core.gps.novatel.messages.ascii.INSATTAMessage;
import nl.zendefen.core.io.writers.decorators.FlushWriter;
import nl.zendefen.core.nmea.messages.GGAMessage;
import nl.zendefen.core.nmea.messages.PASHRMessage;
import nl.zendefen.core.nmea.messages.PRDIDMessage;
import nl.zendefen.core.nmea.messages.RMCMessage;
import nl.zendefen.core.nmea.messages.custom.NFMessage;
import nl.zendefen.core.nmea.messages.custom.SFMessage;
import nl.zendefen.core.timing.UtcTime;

/**
 * A simple component that allows you to write a stream of measurements to a dat file in a static text format.
 * This class must be instantiated by passing your writer output stream, which is wrapped in a
 * {@link FlushWriter} unless it already is one.
 * Writing starts by calling {@link #writeLine()} which appends the data line to disk. The current implementation vetos empty gps coordinates
 * i.e. if either lat, lon is null (0) we do not write the measurement to the underlying stream.
 */
public class DatFileWriter implements AutoCloseable {

    /** The leap second difference between utc and gps time */
    private static final int GPS_LEAP_SECONDS = 18;

    /** Log tag */
    private static final String logtag = "DatFileWriter";

    /** Holds the value we update with measurements */
    private final DatLineData data = new DatLineData();

    /** The writer we will feed output data to */
    private final Writer writer;

    /**
     * Creates a new DatFileWriter instance
     * @param writer the writer to write dat lines to
     */
    public DatFileWriter(Writer writer) {
        // A null writer fails here with NullPointerException; a newly created wrapper flushes on
        // every write.
        this.writer = FlushWriter.wrapIfNotFlusher(writer);
    }

    /**
     * Closes this writer, i.e. it is flushed and all underlying resources including the writer are closed
     */
    @Override
    public void close() throws Exception {
        // FlushWriter.close flushes once more before closing the wrapped writer.
        this.writer.flush();
        this.writer.close();
    }

    /**
     * Returns the {@link DatLineData} instance that will receive the updated data
     * prior to calling writeLine, we recommend reusing the same object as the data
     * buffer is not cleared between writes.
     */
    public DatLineData getData() {
        // The same instance is returned on every call and never reset, so a field no message has
        // set yet stays at 0.
        return this.data;
    }

    /**
     * Writes a dat line to disk and flushes it, lines with a zero latitude or longitude
     * are not written but logged instead.
     */
    public void writeLine() throws IOException {

        // Veto null gps coordinates on input
        if ((this.data.gps_latitude_degrees == 0)
                || (this.data.gps_longitude_degrees == 0)) {
            // The veto uses OR, so a fix with just one zero coordinate is skipped too, while
            // hasEmptyPosition needs both to be zero; nothing reaches the writer for a vetoed
            // line.
            Logger.debug(logtag, "Ignoring invalid gps data. " +
                    "Latitude: " + this.data.gps_latitude_degrees + " " +
                    "Longitude: " + this.data.gps_longitude_degrees);
            return;
        }

        // Locale.ENGLISH keeps '.' as the decimal separator whatever the default locale, so the
        // space-separated fields stay parseable. Order: time, latitude, longitude, ellipsoidal
        // height, position DOP, heading, horizontal deviation, height deviation, pitch, pitch
        // deviation; e.g. a time of 1234.5 prints as 1234.500.
        String s = String.format(
                Locale.ENGLISH,
                "%.3f %.10f %.10f %.3f %.1f %.10f %.3f %.3f %.10f %.10f\r\n",
                this.data.gps_time_seconds_of_week,
                this.data.gps_latitude_degrees, this.data.gps_longitude_degrees, this.data.alt_ellipsoidal_meters,
                this.data.dop_position, this.data.heading_of_motion, this.data.stddev_horizontal_meters, this.data.stddev_height_meters,
                this.data.angle_pitch, this.data.stddev_pitch_degrees
                );

        // Writer.write(String) ends in FlushWriter's write(char[], int, int), so the wrapper's
        // count and flush rule still apply; the flush that follows pushes the line out in every
        // mode.
        this.writer.write(s);
        this.writer.flush();
    }

    /**
     * Stores dat line data
     */
    public class DatLineData {

        /**
         * The gps time in seconds of the week
         */
        public double gps_time_seconds_of_week;

        /**
         * The latitude and longitude of the position.
         */
        public double gps_latitude_degrees;
        /**
         * Zero in either coordinate makes writeLine skip the line, so 0 stands for no position
         * yet.
         */
        public double gps_longitude_degrees;

        /**
         * The height above ellipsoid
         */
        public double alt_ellipsoidal_meters;

        /**
         * Dillution of precision for the position fix
         */
        public double dop_position;

        /**
         * Angle of the heading of motion
         */
        public double heading_of_motion;

        /**
         * Standard deviation for the current position
         */
        public double stddev_horizontal_meters;
        public double stddev_height_meters;

        /**
         * Pitch angle of the image plane and the accuracy
         */
        public double angle_pitch;
        public double stddev_pitch_degrees;

        /**
         * Update this instance using sensor fused
         * @see SFMessage
         */
        public void setFromSensorFused(SFMessage msg) {
            // Every setter throws NullPointerException for a null message before its try block.
            // Exceptions from the getters are only logged: fields assigned before the failing
            // getter keep their new values and the rest keep their old ones.
            Objects.requireNonNull(msg);

            try {
                this.gps_latitude_degrees = msg.getLatitudeDegrees();
                this.gps_longitude_degrees = msg.getLongitudeDegrees();
                this.alt_ellipsoidal_meters = msg.getAltitudeWGS84();
            } catch (Exception e) {
                Logger.error(logtag, "Got exception while updating DatFileWriter from SF! " + e);
            }
        }

        /**
         * Update this instance using NonSensorFused
         * @see NFMessage
         */
        public void setFromNonFused(NFMessage msg, boolean allowUpdateLatLong) {
            Objects.requireNonNull(msg);

            try {
                // Milliseconds become seconds, e.g. 345600250 ms gives 345600.25; kept as a double,
                // so the milliseconds survive late in the week.
                this.gps_time_seconds_of_week = msg.getTimeOfWeekMillis() / 1000.0;
                this.dop_position = msg.getDillutionOfPrecisionPosition();
                this.heading_of_motion = msg.getHeadingOfMotionDegrees();
                // The height and horizontal deviation fields receive the message's vertical and
                // horizontal DOP values here.
                this.stddev_height_meters = msg.getDillutionOfPrecisionVertical();
                this.stddev_horizontal_meters = msg.getDillutionOfPrecisionHorizontal();

                // With the flag false, position and height from another source are kept and only
                // time, DOP and heading change.
                if (allowUpdateLatLong) {
                    this.gps_longitude_degrees = msg.getLongitudeDegrees();
                    this.gps_latitude_degrees = msg.getLatitudeDegrees();
                    this.alt_ellipsoidal_meters = msg.getHeightAboveEllipsoidMeters();
                }
            } catch (Exception e) {
                Logger.error(logtag, "Got exception while updating DatFileWriter from NF! " + e);
            }
        }

        /**
         * Update this instance using PRDIDMessage
         * @see PRDIDMessage
         */
        public void setFromPRDID(PRDIDMessage msg) {
            Objects.requireNonNull(msg);

            try {
                // Without a pitch in the message the previous pitch stays.
                if (msg.hasPitch()) {
                    this.angle_pitch = msg.getPitch();
                }
            } catch (Exception e) {
                Logger.error(logtag, "Got exception while updating DatFileWriter from PRDID! " + e);
            }
        }

        /**
         * Update this instance using INSATTAMessage
         * @see INSATTAMessage
         */
        public void setFromINSATTA(INSATTAMessage msg) {
            Objects.requireNonNull(msg);

            try {
                if (msg.hasPitch()) {
                    this.angle_pitch = msg.getPitch();
                }

                if (msg.hasAzimuth()) {
                    // Azimuth is written into the heading of motion field, replacing any heading
                    // set by NF or PASHR.
                    this.heading_of_motion = msg.getAzimuth();
                }
            } catch (Exception e) {
                Logger.error(logtag, "Got exception while updating DatFileWriter from INSATTA! " + e);
            }
        }

        /**
         * Update this instance using PASHR
         * @see PASHRMessage
         */
        public void setFromPASHR(PASHRMessage msg) {
            Objects.requireNonNull(msg);

            try {
                this.angle_pitch = msg.getPitchDegrees();
                this.stddev_pitch_degrees = msg.getPitchAccuracyDegrees();

                // Only take the heading when its accuracy is below 180 degrees
                if (msg.getHeadingAccuracyDegrees() < 180f) {
                    // Example: a heading accuracy of 200 keeps the old heading while 5 replaces
                    // it; pitch and pitch accuracy above are taken in both cases.
                    this.heading_of_motion = msg.getHeading();
                }
            } catch (Exception e) {
                Logger.error(logtag, "Got exception while updating DatFileWriter from PASHR! " + e);
            }
        }

        /**
         * Update this instance using GGAMessaage
         * @see GGAMessage
         */
        public void setFromGGA(GGAMessage msg, boolean allowUpdateLatLong) {
            Objects.requireNonNull(msg);

            // With the flag false nothing is read from the GGA message at all.
            if (allowUpdateLatLong) {
                try {
                    this.gps_latitude_degrees = msg.getLatitudeDegrees();
                    this.gps_longitude_degrees = msg.getLongitudeDegrees();
                    // Ellipsoidal height is MSL altitude plus undulation, e.g. 10.0 m plus 47.0 m
                    // gives 57.0 m.
                    this.alt_ellipsoidal_meters = msg.getAntennaAltitudeMSL() + msg.getUndulation();
                    // Todo: Consider updating hdop from GGA too!
                } catch (Exception e) {
                    Logger.error(logtag, "Got exception while updating DatFileWriter from GGA! " + e);
                }
            }
        }

        /**
         * Update this instance based on RMCMessage
         * @see RMCMessage
         */
        public void setFromRMC(RMCMessage msg, boolean allowUpdateLatLong) {
            Objects.requireNonNull(msg);

            if (allowUpdateLatLong) {
                try {
                    this.gps_latitude_degrees = msg.getLatitudeDegrees();
                    this.gps_longitude_degrees = msg.getLongitudeDegrees();
                    // Nanoseconds are divided by 1000000 into whole milliseconds for the Date,
                    // turned into GPS milliseconds of the week with UtcTime's leap-second count,
                    // then divided into seconds.
                    this.gps_time_seconds_of_week = UtcTime.gpsMillisOfWeek(new Date(msg.getDateTimeNanos() / 1000000), UtcTime.gpsUtcLeapSeconds()) / 1000.0;

                    // Todo: Consider updating heading of motion from RMC! (Probably should not override the value from $PASHR!)
                } catch (Exception e) {
                    Logger.error(logtag, "Got exception while updating DatFileWriter from RMC! " + e);
                }
            }
        }

        /**
         * Update this instance using bestposa
         * @see BESTPOSAMessage
         */
        public void setFromBESTPOSA(BESTPOSAMessage msg) {
            Objects.requireNonNull(msg);

            try {
                this.stddev_height_meters = msg.getHeightStdDev();
                // Horizontal deviation takes the latitude deviation alone.
                this.stddev_horizontal_meters = msg.getLatitudeStdDev();

                this.gps_longitude_degrees = msg.getLongitudeDegrees();
                // Position is replaced without a flag, unlike GGA and RMC; the height set next
                // passes through float before landing in the double, keeping about seven
                // significant digits.
                this.gps_latitude_degrees = msg.getLatitudeDegrees();

                // Ellipsoidal height is the height above mean sea level plus the undulation
                this.alt_ellipsoidal_meters = Double.valueOf(msg.getHeightMSLMetres() + msg.getUndulation()).floatValue();

                this.gps_time_seconds_of_week = msg.getWeekSeconds();

                // Position DOP receives the height standard deviation, the same value as
                // stddev_height_meters above.
                this.dop_position = msg.getHeightStdDev();
            } catch (Exception e) {
                Logger.error(logtag, "Got exception while updating DatFileWriter from BESTPOSA! " + e);
            }
        }

        /**
         * Updates this instance based on the navigation solution obtained from an externally attached
         * Applanix device.
         * @param vns the navigation solution
         */
        public void setFromApplanixNavigationSolution(VehicleNavigationSolution vns) {
            Objects.requireNonNull(vns);

            try {
                this.gps_latitude_degrees = vns.getLatitude();
                this.gps_longitude_degrees = vns.getLongitude();
                this.alt_ellipsoidal_meters = vns.getAltitude();
                this.angle_pitch = vns.getPitch();
                this.heading_of_motion = vns.getTrackAngle();

                // Check if applanix gives us gps time or utc
                switch (vns.getTime1Type()) {
                    // GPS and UTC time are both stored unchanged as seconds of week; any other
                    // time type leaves the previous time in place.
                    case GPS:
                        this.gps_time_seconds_of_week = vns.getTime1();
                        break;
                    case UTC:
                        this.gps_time_seconds_of_week = vns.getTime1();
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                Logger.error(logtag, "Got exception while updating DatFileWriter from Applanix group 1! " + e);
            }
        }

        /**
         * Updates this instance based on the navigation performance obtained from an externally attached
         * Applanix device.
         * @param navPerformance the navigation performance
         */
        public void setFromApplanixNavigationPerformance(NavigationPerformance navPerformance) {
            Objects.requireNonNull(navPerformance);

            try {
                double northRms = navPerformance.getNorthPositionRMS();
                double eastRms = navPerformance.getEastPositionRMS();
                // North and east RMS combine as a root sum of squares, e.g. 0.3 and 0.4 give 0.5.
                this.stddev_horizontal_meters = Math.sqrt(northRms * northRms + eastRms * eastRms);
                this.stddev_height_meters = navPerformance.getDownPositionRMS();
                this.stddev_pitch_degrees = navPerformance.getPitchRMS();
            } catch (Exception e) {
                Logger.error(logtag, "Got exception while updating DatFileWriter from Applanix group 2! " + e);
            }
        }

        /**
         * Returns true if the current data line holds a null gps coordinate
         * (this should never be the case if a line gets written)
         */
        public boolean hasEmptyPosition() {
            // True only when both coordinates are zero, unlike writeLine's veto, which triggers
            // when either one is.
            return (this.gps_longitude_degrees == 0) && (this.gps_latitude_degrees == 0);
        }
    }
}
