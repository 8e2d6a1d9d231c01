/*
 * Holds the column layout of an SMD record: a set of public field names and, beside each, an
 * integer offset that says where that field sits, counted from the position after the talker
 * column. The offsets start at fixed defaults 0 to 38 and can be recomputed from a CSV header row.
 * To recompute them, each header cell is trimmed and lower-cased, the talker column is located,
 * and each configured name is searched for to yield its offset. Header cells are always
 * lower-cased, while the configured names keep their mixed-case defaults until normalizeFieldNames
 * runs on the same instance, so the javadoc pairs that call with updateFromCsvHeader in that
 * order, and the static factories make both calls. formatHeader writes the current names back out as a comma-separated header that starts
 * with a Talker column.
 */
package nl.zendefen.core.nmea.messages.custom;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Layout of SMD message
 */
public class SMDMessageLayout {

    //
    // Default Field Names
    //
    public String FIELDNAME_EVENTNR = "Eventnr";
    /**
     * Names are plain public instance fields, so each layout carries its own values and callers
     * may overwrite them before normalizing. They are both the keys updateFromCsvHeader looks for
     * in the header and the column titles formatHeader prints.
     */
    public String FIELDNAME_EVT1 = "Evt1";
    public String FIELDNAME_EVT1_TIME = "Evt1Time";
    public String FIELDNAME_EVT2 = "Evt2";
    public String FIELDNAME_EVT2_TIME = "Evt2Time";
    public String FIELDNAME_LATITUDE = "Lat";
    public String FIELDNAME_LONGITUDE = "Lon";
    public String FIELDNAME_ALTITUDE = "Alt";
    public String FIELDNAME_DAY = "Day";
    public String FIELDNAME_MONTH = "Month";
    public String FIELDNAME_YEAR = "Year";
    public String FIELDNAME_TIME = "Time";
    public String FIELDNAME_ROLL = "Roll";
    public String FIELDNAME_PITCH = "Pitch";
    public String FIELDNAME_YAW = "Yaw";
    public String FIELDNAME_HEIGHT = "Height";
    public String FIELDNAME_SHUTTER = "Shutter";
    public String FIELDNAME_HDOP = "Hdop";
    public String FIELDNAME_SATELLITES = "Satellites";
    public String FIELDNAME_SPEED = "Speed";
    public String FIELDNAME_COURSE = "Course";
    public String FIELDNAME_HEADING = "Heading";
    public String FIELDNAME_GPSAGE = "Gpsage";
    public String FIELDNAME_HARDWARE_CLOCK = "HardwareClock";
    public String FIELDNAME_LAST_PPS_CLOCK = "LastPPSClock";
    public String FIELDNAME_FIX_QUALITY = "FixQuality";

    // Acceleration
    public String FIELDNAME_ACCELERATION_X = "Acceleration_X";
    public String FIELDNAME_ACCELERATION_Z = "Acceleration_Z";
    public String FIELDNAME_ACCELERATION_Y = "Acceleration_Y";

    public String FIELDNAME_FRAME_PTS = "FramePTS";
    public String FIELDNAME_FRAME_PTS_MS = "FramePTSMS";

    public String FIELDNAME_EXTERNAL_SENSOR_ID = "ExternalSensorID";

    // ZDA Fields
    public String FIELDNAME_ZDA_UTC = "ZDAUTC";
    public String FIELDNAME_ZDA_DAY = "ZDADay";
    public String FIELDNAME_ZDA_MONTH = "ZDAMonth";
    public String FIELDNAME_ZDA_YEAR = "ZDAYear";
    public String FIELDNAME_ZDA_LOCALTIMEOFFSET_HOURS = "ZDAOffsetHours";
    public String FIELDNAME_ZDA_LOCALTIMEOFFSET_MINUTES = "ZDAOffsetMinutes";

    public String FIELDNAME_CPU_TEMP = "CPUTemperature";

    // Field offsets relative to talker
    public int FIELDOFFSET_EVENTNR = 0;
    /**
     * Default offsets assume a record whose fields follow the talker in the order listed here, so
     * EVENTNR at 0 is the first field after the talker. updateFromCsvHeader reassigns every one of
     * them, and after that call any name not found in the header has a negative offset.
     */
    public int FIELDOFFSET_EVENT1ID = 1;
    public int FIELDOFFSET_EVENT1TIME = 2;
    public int FIELDOFFSET_EVENT2ID = 3;
    public int FIELDOFFSET_EVENT2TIME = 4;
    public int FIELDOFFSET_LATITUDE = 5;
    public int FIELDOFFSET_LONGITUDE = 6;
    public int FIELDOFFSET_ALTITUDE = 7;
    public int FIELDOFFSET_DAY = 8;
    public int FIELDOFFSET_MONTH = 9;
    public int FIELDOFFSET_YEAR = 10;
    public int FIELDOFFSET_TIME = 11;
    public int FIELDOFFSET_ROLL = 12;
    public int FIELDOFFSET_PITCH = 13;
    public int FIELDOFFSET_YAW = 14;
    public int FIELDOFFSET_HEIGHT = 15;
    public int FIELDOFFSET_SHUTTER = 16;
    public int FIELDOFFSET_HDOP = 17;
    public int FIELDOFFSET_NUMBER_OF_SATELLITES = 18;
    public int FIELDOFFSET_SPEED = 19;
    public int FIELDOFFSET_COURSE = 20;
    public int FIELDOFFSET_HEADING = 21;
    public int FIELDOFFSET_GPS_AGE = 22;
    public int FIELDOFFSET_HARDWARE_CLOCK = 23;
    public int FIELDOFFSET_LAST_PPS_CLOCK = 24;
    public int FIELDOFFSET_FIXQUALITY = 25;
    public int FIELDOFFSET_ACCELERATION_X = 26;
    public int FIELDOFFSET_ACCELERATION_Y = 27;
    public int FIELDOFFSET_ACCELERATION_Z = 28;
    public int FIELDOFFSET_FRAME_PTS = 29;
    public int FIELDOFFSET_FRAME_PTS_MS = 30;
    public int FIELDOFFSET_EXTERNAL_SENSOR_ID = 31;

    // ZDA Fields
    public int FIELDOFFSET_ZDA_UTC = 32;
    public int FIELDOFFSET_ZDA_DAY = 33;
    public int FIELDOFFSET_ZDA_MONTH = 34;
    public int FIELDOFFSET_ZDA_YEAR = 35;
    public int FIELDOFFSET_ZDA_LOCALTIMEOFFSET_HOURS = 36;
    public int FIELDOFFSET_ZDA_LOCALTIMEOFFSET_MINUTES = 37;

    /**
     * This is the highest default offset, so a record in the default layout has 39 fields after
     * the talker, at offsets 0 to 38.
     */
    public int FIELDOFFSET_CPU_TEMPERATURE = 38;

    //
    // CSV layout file
    //
    // Normalizes a field name: trimmed and lower case
    //
    private static String normalizeFieldName(String rawValue) {
        // requireNonNull makes a null name or header cell fail at once with a
        // NullPointerException. toLowerCase without an argument uses the JVM's default locale; for
        // example " Lat " becomes "lat".
        return Objects.requireNonNull(rawValue).trim().toLowerCase();
    }

    /**
     * First normalization of the field names,
     * so they can be compared with the normalized names of the CSV header.
     *
     * @see SMDMessageLayout#updateFromCsvHeader(String[])
     */
    public void normalizeFieldNames() {
        // Overwrites each name in place with its trimmed lower-case form. A second call therefore
        // leaves the names unchanged, and formatHeader afterwards prints the lower-case names.
        // Every name that updateFromCsvHeader searches for is reassigned here, so a new field
        // needs a line in both methods.
        FIELDNAME_EVENTNR = normalizeFieldName(FIELDNAME_EVENTNR);
        FIELDNAME_EVT1 = normalizeFieldName(FIELDNAME_EVT1);
        FIELDNAME_EVT1_TIME = normalizeFieldName(FIELDNAME_EVT1_TIME);
        FIELDNAME_EVT2 = normalizeFieldName(FIELDNAME_EVT2);
        FIELDNAME_EVT2_TIME = normalizeFieldName(FIELDNAME_EVT2_TIME);
        FIELDNAME_LONGITUDE = normalizeFieldName(FIELDNAME_LONGITUDE);
        FIELDNAME_LATITUDE = normalizeFieldName(FIELDNAME_LATITUDE);
        FIELDNAME_ALTITUDE = normalizeFieldName(FIELDNAME_ALTITUDE);
        FIELDNAME_DAY = normalizeFieldName(FIELDNAME_DAY);
        FIELDNAME_MONTH = normalizeFieldName(FIELDNAME_MONTH);
        FIELDNAME_YEAR = normalizeFieldName(FIELDNAME_YEAR);
        FIELDNAME_TIME = normalizeFieldName(FIELDNAME_TIME);
        FIELDNAME_ROLL = normalizeFieldName(FIELDNAME_ROLL);
        FIELDNAME_PITCH = normalizeFieldName(FIELDNAME_PITCH);
        FIELDNAME_YAW = normalizeFieldName(FIELDNAME_YAW);
        FIELDNAME_LAST_PPS_CLOCK = normalizeFieldName(FIELDNAME_LAST_PPS_CLOCK);
        FIELDNAME_SHUTTER = normalizeFieldName(FIELDNAME_SHUTTER);
        FIELDNAME_HARDWARE_CLOCK = normalizeFieldName(FIELDNAME_HARDWARE_CLOCK);
        FIELDNAME_FIX_QUALITY = normalizeFieldName(FIELDNAME_FIX_QUALITY);
        FIELDNAME_COURSE = normalizeFieldName(FIELDNAME_COURSE);
        FIELDNAME_HEADING = normalizeFieldName(FIELDNAME_HEADING);
        FIELDNAME_HEIGHT = normalizeFieldName(FIELDNAME_HEIGHT);
        FIELDNAME_HDOP = normalizeFieldName(FIELDNAME_HDOP);
        FIELDNAME_GPSAGE = normalizeFieldName(FIELDNAME_GPSAGE);
        FIELDNAME_SATELLITES = normalizeFieldName(FIELDNAME_SATELLITES);
        FIELDNAME_SPEED = normalizeFieldName(FIELDNAME_SPEED);
        FIELDNAME_ACCELERATION_X = normalizeFieldName(FIELDNAME_ACCELERATION_X);
        FIELDNAME_ACCELERATION_Y = normalizeFieldName(FIELDNAME_ACCELERATION_Y);
        FIELDNAME_ACCELERATION_Z = normalizeFieldName(FIELDNAME_ACCELERATION_Z);
        FIELDNAME_FRAME_PTS = normalizeFieldName(FIELDNAME_FRAME_PTS);
        FIELDNAME_FRAME_PTS_MS = normalizeFieldName(FIELDNAME_FRAME_PTS_MS);
        FIELDNAME_EXTERNAL_SENSOR_ID = normalizeFieldName(FIELDNAME_EXTERNAL_SENSOR_ID);
        FIELDNAME_ZDA_UTC = normalizeFieldName(FIELDNAME_ZDA_UTC);
        FIELDNAME_ZDA_DAY = normalizeFieldName(FIELDNAME_ZDA_DAY);
        FIELDNAME_ZDA_MONTH = normalizeFieldName(FIELDNAME_ZDA_MONTH);
        FIELDNAME_ZDA_YEAR = normalizeFieldName(FIELDNAME_ZDA_YEAR);
        FIELDNAME_ZDA_LOCALTIMEOFFSET_HOURS = normalizeFieldName(FIELDNAME_ZDA_LOCALTIMEOFFSET_HOURS);
        FIELDNAME_ZDA_LOCALTIMEOFFSET_MINUTES = normalizeFieldName(FIELDNAME_ZDA_LOCALTIMEOFFSET_MINUTES);
        FIELDNAME_CPU_TEMP = normalizeFieldName(FIELDNAME_CPU_TEMP);
    }

    /**
     * Second normalization step: Compute relative offsets of the fields
     *
     * @param headerRow field names of the CSV header
     * @see SMDMessageLayout#normalizeFieldNames()
     */
    public void updateFromCsvHeader(String[] headerRow) {
        // A null array fails here with a NullPointerException before any offset is touched. A null
        // cell inside it fails in normalizeFieldName during the loop, which also comes before any
        // offset field changes, so a failed call leaves the previous offsets intact.
        Objects.requireNonNull(headerRow);

        // Array of normalized fieldnames in the CSV header
        String[] normalizedFieldNames = new String[headerRow.length];
        // Normalizing into a separate array leaves the caller's headerRow unchanged. The copy
        // keeps the same indexes, so a position found in it is the column position in the raw row.
        for (int fieldNameIndex = 0; fieldNameIndex < headerRow.length; fieldNameIndex++) {
            normalizedFieldNames[fieldNameIndex] = normalizeFieldName(headerRow[fieldNameIndex]);
        }
        // The header keeps its own column order, so each name is looked up in it one by one.
        List<String> names = Arrays.asList(normalizedFieldNames);

        // Offsets count from the field after the "talker" field, if that field is present
        int indexOfTalker = names.indexOf("talker");
        // If the talker cell is found at index 0, talkerOffset is 1, and a field found at index 6
        // then gets offset 5. When the talker search result is negative, talkerOffset stays 0 and
        // each offset equals the raw column index.
        int talkerOffset = indexOfTalker >= 0 ? indexOfTalker+1 : 0;

        //Now find all fields with names and compute the relative offset counting the talker field.
        //If field name is not present, the search result is -1, so the offset is negative
        FIELDOFFSET_EVENTNR = names.indexOf(FIELDNAME_EVENTNR) - talkerOffset;
        FIELDOFFSET_EVENT1ID = names.indexOf(FIELDNAME_EVT1) - talkerOffset;
        FIELDOFFSET_EVENT1TIME = names.indexOf(FIELDNAME_EVT1_TIME) - talkerOffset;
        FIELDOFFSET_EVENT2ID = names.indexOf(FIELDNAME_EVT2) - talkerOffset;
        FIELDOFFSET_EVENT2TIME = names.indexOf(FIELDNAME_EVT2_TIME) - talkerOffset;
        FIELDOFFSET_LONGITUDE = names.indexOf(FIELDNAME_LONGITUDE) - talkerOffset;
        FIELDOFFSET_LATITUDE = names.indexOf(FIELDNAME_LATITUDE) - talkerOffset;
        FIELDOFFSET_ALTITUDE = names.indexOf(FIELDNAME_ALTITUDE) - talkerOffset;
        FIELDOFFSET_YAW = names.indexOf(FIELDNAME_YAW) - talkerOffset;
        FIELDOFFSET_PITCH = names.indexOf(FIELDNAME_PITCH) - talkerOffset;
        FIELDOFFSET_ROLL = names.indexOf(FIELDNAME_ROLL) - talkerOffset;
        FIELDOFFSET_DAY = names.indexOf(FIELDNAME_DAY) - talkerOffset;
        FIELDOFFSET_MONTH = names.indexOf(FIELDNAME_MONTH) - talkerOffset;
        FIELDOFFSET_YEAR = names.indexOf(FIELDNAME_YEAR) - talkerOffset;
        FIELDOFFSET_TIME = names.indexOf(FIELDNAME_TIME) - talkerOffset;
        FIELDOFFSET_ACCELERATION_X = names.indexOf(FIELDNAME_ACCELERATION_X) - talkerOffset;
        FIELDOFFSET_ACCELERATION_Y = names.indexOf(FIELDNAME_ACCELERATION_Y) - talkerOffset;
        FIELDOFFSET_ACCELERATION_Z = names.indexOf(FIELDNAME_ACCELERATION_Z) - talkerOffset;
        FIELDOFFSET_COURSE = names.indexOf(FIELDNAME_COURSE) - talkerOffset;
        FIELDOFFSET_HEADING = names.indexOf(FIELDNAME_HEADING) - talkerOffset;
        FIELDOFFSET_HEIGHT = names.indexOf(FIELDNAME_HEIGHT) - talkerOffset;
        FIELDOFFSET_HDOP = names.indexOf(FIELDNAME_HDOP) - talkerOffset;
        FIELDOFFSET_SPEED = names.indexOf(FIELDNAME_SPEED) - talkerOffset;
        FIELDOFFSET_GPS_AGE = names.indexOf(FIELDNAME_GPSAGE) - talkerOffset;
        FIELDOFFSET_NUMBER_OF_SATELLITES = names.indexOf(FIELDNAME_SATELLITES) - talkerOffset;
        FIELDOFFSET_SHUTTER = names.indexOf(FIELDNAME_SHUTTER) - talkerOffset;
        FIELDOFFSET_FIXQUALITY = names.indexOf(FIELDNAME_FIX_QUALITY) - talkerOffset;
        FIELDOFFSET_HARDWARE_CLOCK = names.indexOf(FIELDNAME_HARDWARE_CLOCK) - talkerOffset;
        FIELDOFFSET_LAST_PPS_CLOCK = names.indexOf(FIELDNAME_LAST_PPS_CLOCK) - talkerOffset;
        FIELDOFFSET_FRAME_PTS = names.indexOf(FIELDNAME_FRAME_PTS) - talkerOffset;
        FIELDOFFSET_FRAME_PTS_MS = names.indexOf(FIELDNAME_FRAME_PTS_MS) - talkerOffset;
        FIELDOFFSET_EXTERNAL_SENSOR_ID = names.indexOf(FIELDNAME_EXTERNAL_SENSOR_ID) - talkerOffset;
        // ZDA fields
        FIELDOFFSET_ZDA_UTC = names.indexOf(FIELDNAME_ZDA_UTC) - talkerOffset;
        // These ZDA lookups run in a different order than the fields are declared. Each assignment
        // is independent of the others, so the order has no effect on the results.
        FIELDOFFSET_ZDA_YEAR = names.indexOf(FIELDNAME_ZDA_YEAR) - talkerOffset;
        FIELDOFFSET_ZDA_MONTH = names.indexOf(FIELDNAME_ZDA_MONTH) - talkerOffset;
        FIELDOFFSET_ZDA_DAY = names.indexOf(FIELDNAME_ZDA_DAY) - talkerOffset;
        FIELDOFFSET_ZDA_LOCALTIMEOFFSET_MINUTES = names.indexOf(FIELDNAME_ZDA_LOCALTIMEOFFSET_MINUTES) - talkerOffset;
        FIELDOFFSET_ZDA_LOCALTIMEOFFSET_HOURS = names.indexOf(FIELDNAME_ZDA_LOCALTIMEOFFSET_HOURS) - talkerOffset;
        // CPU temperature
        FIELDOFFSET_CPU_TEMPERATURE = names.indexOf(FIELDNAME_CPU_TEMP) - talkerOffset;
    }

    /**
     * Splits on ';' only, with no quote handling. String.split drops trailing empty cells, so
     * "Talker;Eventnr;;" yields two cells. A null string fails with a NullPointerException when
     * split is called on it.
     */
    public void updateFromCsvHeader(String headerRowAsString) {
        updateFromCsvHeader(headerRowAsString.split(";"));
    }

    /**
     * Creates a layout with the default names and offsets, normalizes the names and immediately
     * recomputes its offsets from headerRow.
     */
    public static SMDMessageLayout fromCsvHeader(String[] headerRow) {
        SMDMessageLayout newLayout = new SMDMessageLayout();
        newLayout.normalizeFieldNames();
        newLayout.updateFromCsvHeader(headerRow);
        return newLayout;
    }

    /**
     * Same as the array variant, except that the string is first split on ';' through
     * updateFromCsvHeader(String).
     */
    public static SMDMessageLayout fromCsvHeader(String headerRowAsString) {
        SMDMessageLayout newLayout = new SMDMessageLayout();
        newLayout.normalizeFieldNames();
        newLayout.updateFromCsvHeader(headerRowAsString);
        return newLayout;
    }

    /**
     * Always begins with a literal "Talker" column, followed by the names in a fixed order, joined
     * with commas. The result has 40 columns: the talker plus 39 names. The names are read at call
     * time, so after normalizeFieldNames the output reads "Talker,eventnr,evt1,...". A name set to
     * null appears as the text "null", because String.join writes null elements that way.
     */
    public String formatHeader() {
        return "Talker,"
                + String.join(",",
                FIELDNAME_EVENTNR, FIELDNAME_EVT1, FIELDNAME_EVT1_TIME, FIELDNAME_EVT2, FIELDNAME_EVT2_TIME,
                FIELDNAME_LATITUDE, FIELDNAME_LONGITUDE, FIELDNAME_ALTITUDE,
                FIELDNAME_DAY, FIELDNAME_MONTH, FIELDNAME_YEAR, FIELDNAME_TIME,
                FIELDNAME_ROLL, FIELDNAME_PITCH, FIELDNAME_YAW, FIELDNAME_HEIGHT, FIELDNAME_SHUTTER, FIELDNAME_HDOP, FIELDNAME_SATELLITES, FIELDNAME_SPEED, FIELDNAME_COURSE, FIELDNAME_HEADING, FIELDNAME_GPSAGE,
                FIELDNAME_HARDWARE_CLOCK, FIELDNAME_LAST_PPS_CLOCK, FIELDNAME_FIX_QUALITY,
                FIELDNAME_ACCELERATION_X, FIELDNAME_ACCELERATION_Y, FIELDNAME_ACCELERATION_Z,
                FIELDNAME_FRAME_PTS, FIELDNAME_FRAME_PTS_MS,
                FIELDNAME_EXTERNAL_SENSOR_ID,
                //ZDA Fields
                FIELDNAME_ZDA_UTC,
                FIELDNAME_ZDA_DAY,
                FIELDNAME_ZDA_MONTH,
                FIELDNAME_ZDA_YEAR,
                FIELDNAME_ZDA_LOCALTIMEOFFSET_HOURS,
                FIELDNAME_ZDA_LOCALTIMEOFFSET_MINUTES,
                FIELDNAME_CPU_TEMP
        );

    }

    /**
     * Returns the header line, so printing a layout shows its current field names rather than its
     * offsets.
     */
    @Override
    public String toString() {
        return formatHeader();
    }

}
