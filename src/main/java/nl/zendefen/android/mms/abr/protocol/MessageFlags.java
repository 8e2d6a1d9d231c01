package nl.zendefen.android.mms.abr.protocol;

/**
 * Contains the flags usable within a mms message payload and their corresponding integer values
 */
@SuppressWarnings("unused")
public class MessageFlags {

    // To disallow instantiation
    private MessageFlags(){}

    /**
     * Whether this message requests the receiving endpoint to send an acknowledgement response.
     */
    public static final int MESSAGE_FLAG_REQUEST_ACKNOWLEDGE = 0b1;

}
