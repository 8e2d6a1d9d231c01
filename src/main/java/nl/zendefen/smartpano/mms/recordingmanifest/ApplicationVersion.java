/*
 * The "version" section of a recording manifest: the application (package name) and its version
 * name at the time of the recording.
 */
package nl.zendefen.smartpano.mms.recordingmanifest;

import nl.zendefen.core.utils.json.SerializableBase;

public class ApplicationVersion extends SerializableBase {
    private String application;
    private String version;

    public String getApplication() {
        return application;
    }

    public void setApplication(String application) {
        this.application = application;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
