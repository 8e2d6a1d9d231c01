/*
 * Groups what is written about one recording into one serializable object: a message, the lever
 * arm configuration, the application version, and the start and stop snapshots.
 */
package nl.zendefen.smartpano.mms.recordingmanifest;

import nl.zendefen.core.datastructures.LeverArmConfig;
import nl.zendefen.core.utils.json.SerializableBase;

public class RecordingManifest extends SerializableBase {
    private String message;
    private LeverArmConfig leverarm;
    private ApplicationVersion version;
    private RecordingStartInfo start;
    private RecordingEndInfo stop;

    /**
     * version, start and stop are created empty, so callers can fill them through the getters
     * without null checks. leverarm and message stay null until set.
     */
    public RecordingManifest() {
        version = new ApplicationVersion();
        start = new RecordingStartInfo();
        stop = new RecordingEndInfo();
        leverarm = null;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public ApplicationVersion getVersion() {
        return version;
    }

    public void setVersion(ApplicationVersion version) {
        this.version = version;
    }

    public RecordingStartInfo getStart() {
        return start;
    }

    public void setStart(RecordingStartInfo start) {
        this.start = start;
    }

    public RecordingEndInfo getStop() {
        return stop;
    }

    public void setStop(RecordingEndInfo stop) {
        this.stop = stop;
    }

    /**
     * leverarm may be null, either because it was never set or because a setter was passed null,
     * so callers must check before use.
     */
    public LeverArmConfig getLeverArm() { return leverarm; };
    public void setLeverArm(LeverArmConfig leverarm) { this.leverarm = leverarm; };


}
