/*
 * Holds the descriptive MISB 0601 settings as plain strings with getters and setters on a
 * SerializableBase. These are image source sensor, image coordinate system, platform designation,
 * call sign, tail number and mission name. Only imageCRS has a default; every other field is null
 * until a constructor or setter fills it.
 */
package nl.zendefen.core.metadata.misb0601;

import nl.zendefen.core.utils.json.SerializableBase;

/**
 * Stores MISB 0601 config parameters
 */
public class MISB0601Config extends SerializableBase {

    // 'imageSourceSensor' | String
    private String imageSourceSensor;
    // 'imageCRS' | String
    private String imageCRS = "Geodetic WGS84";
    // 'platformDesignation' | String
    private String platformDesignation;
    // 'platformCallsign' | String
    private String platformCallSign;
    // 'platformTailNumber' | String
    private String platformTailNumber;
    // 'missionName' | String
    private String missionName;

    /**
     * Leaves every field null except imageCRS, which keeps "Geodetic WGS84".
     */
    public MISB0601Config() {
    }

    /**
     * All arguments are strings and mission name comes before call sign, so swapped arguments
     * still compile; tail number and designation stay null.
     */
    public MISB0601Config(String imageSourceSensor, String missionName, String platformCallSign) {
        super();
        this.imageSourceSensor = imageSourceSensor;
        this.missionName = missionName;
        this.platformCallSign = platformCallSign;
    }

    /**
     * Same leading order as the three-argument form, with tail number and designation appended;
     * imageCRS keeps its default.
     */
    public MISB0601Config(String imageSourceSensor, String missionName, String platformCallsign,
            String platformTailNumber, String platformDesignation) {
        super();
        this.imageSourceSensor = imageSourceSensor;
        this.platformCallSign = platformCallsign;
        this.platformTailNumber = platformTailNumber;
        this.platformDesignation = platformDesignation;
        this.missionName = missionName;
    }

    public String getImageSourceSensor() {
        return imageSourceSensor;
    }

    public void setImageSourceSensor(String imageSourceSensor) {
        this.imageSourceSensor = imageSourceSensor;
    }

    public String getImageCRS() {
        return imageCRS;
    }

    /**
     * Replaces the default without any check, so null is accepted.
     */
    public void setImageCRS(String imageCRS) {
        this.imageCRS = imageCRS;
    }

    public String getPlatformDesignation() {
        return platformDesignation;
    }

    public void setPlatformDesignation(String platformDesignation) {
        this.platformDesignation = platformDesignation;
    }

    public String getPlatformCallsign() {
        return platformCallSign;
    }

    public void setPlatformCallsign(String platformCallsign) {
        this.platformCallSign = platformCallsign;
    }

    public String getPlatformTailNumber() {
        return platformTailNumber;
    }

    public void setPlatformTailNumber(String platformTailNumber) {
        this.platformTailNumber = platformTailNumber;
    }

    public String getMissionName() {
        return missionName;
    }

    public void setMissionName(String missionName) {
        this.missionName = missionName;
    }
}
