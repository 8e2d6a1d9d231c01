/*
 * Maps 16-bit data identifiers to named constants, grouped by comments into kinds of measurement.
 * fromInt needs an exact match and does no masking, so fromInt(0x2030) gives EULER_ANGLES while
 * fromInt(0x2031) gives null.
 */
package nl.zendefen.core.gps.xbus.protocol.mt2.enums;

public enum  XDataIdentifier {
    // Packet Fields
    TEMPERATURE(0x0810),
    TIME_UTC(0x1010),
    PACKET_COUNTER(0x1020),
    ITOW(0x1030),
    GPS_AGE(0x1040),
    PRESSURE_AGE(0x1050),
    SAMPLE_TIME_FINE(0x1060),
    SAMPLE_TIME_COARSE(0x1070),
    FRAME_RANGE(0x1080),

    // Orientation Data
    QUATERNION(0x2010),
    ROTATION_MATRIX(0x2020),
    EULER_ANGLES(0x2030),

    // Pressure
    BARO_PRESSURE(0x3010),

    // Acceleration
    DELTA_AV(0x4010),
    ACCELERATION(0x4020),
    FREE_ACCELERATION(0x4030),
    ACCELERATION_HR(0x4040),

    // Position
    ALTITUDE_MSL(0x5010),
    ALTITUDE_ELLIPSOID(0x5020),
    POSITION_ECEF(0x5030),
    LAT_LON(0x5040),

    // Angular Velocity
    RATE_OF_TURN(0x8020),
    RATE_OF_TURN_HR(0x8040),
    DELTAQ(0x8030),

    // GNSS
    GPS_DOP(0x8830),
    GPS_SOL(0x8840),
    GPS_TIME_UTC(0x8880),
    GPS_SV_INFO(0x88A0),
    GNSS_PVT_DATA(0x7010),
    GNSS_SATELLITE_INFO(0x7020),
    GNSS_PVT_PULSE(0x7030),

    // Analog
    ANALOG_IN1(0xB010),
    ANALOG_IN2(0xB020),

    // Magnetic
    MAGNETIC_FIELD(0xC020),
    MAGNETIC_FIELD_CORRECTED(0xC040),

    // External Velocity
    VELOCITY_XYZ(0xD010),

    //  Status/health
    STATUS_BYTE(0xE010),
    STATUS_WORD(0xE020),
    RSSI(0xE040),
    DEVICE_ID(0xE080),
    LOCATION_ID(0xE090),

    // Accuracy estimates
    ACCURACY(0xF000),
    GPS_ACCEL_H(0xF010),
    GPS_ACCEL_V(0xF020),
    GPS_ACCEL_S(0xF030),

    // Trigger inputs
    TRIGGER_IN1(0x4810),
    TRIGGER_IN2(0x4920),
    TRIGGER_IN3(0x8430),

    // RAW SENSOR DATA.
    RAW_UNSIGNED(0x0000),
    RAW_SIGNED(0x0001),
    RAW_ACCELERATION_GYROSCOPE_MAGNETOMETER_TEMPERATURE(0xA010),
    RAW_GYROSCOPE_TEMPERATURE(0xA020),
    RAW_ACCELERATION(0xA030),
    RAW_GYROSCOPE(0xA040),
    RAW_MAGNETOMETER(0xA050),
    RAW_DELTA_Q(0xA060),
    RAW_DELTA_V(0xA070),
    RAW_BLOB(0xA080), // Raw (binary) data blob

    ;

    public final int value;

    XDataIdentifier(int value) {
        this.value = value;
    }

    /**
     * Scans values() in declaration order and returns the first equal value. The values listed are
     * all distinct, so declaration order does not change the result; any unlisted value returns
     * null.
     */
    public static XDataIdentifier fromInt(int value) {
        for (XDataIdentifier id : XDataIdentifier.values()) {
            if (id.value == value) return id;
        }
        return null;
    }
}
