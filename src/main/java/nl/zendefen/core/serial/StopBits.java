/*
 * Stop-bit settings with integer codes; fromInt returns the constant whose code equals its
 * argument and throws IllegalArgumentException for any code not listed.
 */
package nl.zendefen.core.serial;

public enum StopBits {
    One(1),
    Two(2),
    OneDotFive(3);

    public final int value;
    StopBits(int value) { this.value = value; }

    public static StopBits fromInt(int i) {
        for(StopBits sb : values()) {
            if(sb.value == i)
                return sb;
        }
        throw new IllegalArgumentException("Illegal serial stop bits");
    }
}
