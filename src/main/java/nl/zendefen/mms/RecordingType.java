/*
 * Enumerates recording kinds, each carrying a fixed integer code in value.
 */
package nl.zendefen.mms;

public enum RecordingType {
    Video(0),
    Images(1),
    Lidar(2),
    GPS(3);

    public final int value;

    RecordingType(int i) {
        this.value = i;
    }
}
