/*
 * Names three ways to derive frame timestamps, each carrying a fixed int value.
 */
package nl.zendefen.multimedia.timestamping;

public enum TimestampingMethod {

    EncoderDetermined(0),

    FramerateBased(1),

    MagicalConstantBased(2);
    
    public final int value;

    private TimestampingMethod(int value) {
        this.value = value;
    }
}
