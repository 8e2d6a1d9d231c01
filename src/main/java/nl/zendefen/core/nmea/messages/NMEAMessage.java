/*
 * Parses and rebuilds NMEA sentences: a header after '$', comma-separated data fields and an
 * optional '*' checksum. parse checks the framing and splits a talker prefix off the header unless
 * the header is in wellknownSentences. It then picks a subclass by sentence name and can check the
 * checksum against one recomputed from the rebuilt text. Each instance keeps its fields in the
 * mutable dataparts array, which subclasses read by fixed index and which toString, the checksum
 * methods and the field-editing helpers all share. Those helpers may swap in a larger array. Every
 * instance also records its creation time on three clocks.
 */
package nl.zendefen.core.nmea.messages;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;

import nl.zendefen.core.nmea.exceptions.NMEAGeneralException;
import nl.zendefen.core.nmea.messages.custom.NFMessage;
import nl.zendefen.core.nmea.messages.custom.SFMessage;
import nl.zendefen.core.nmea.messages.custom.SMACCMessage;
import nl.zendefen.core.nmea.messages.custom.SMDMessage;
import nl.zendefen.core.nmea.messages.custom.SMDMessageLayout;
import nl.zendefen.core.nmea.messages.custom.xsens.XBusErrorMessage;
import nl.zendefen.core.nmea.messages.custom.xsens.XBusOutputConfigMessage;
import nl.zendefen.core.nmea.messages.custom.xsens.XBusWarningMessage;
import nl.zendefen.core.timing.clocks.BootTime;
import nl.zendefen.core.utils.Hex;

public class NMEAMessage {

    /**
     * Read only by the no-argument toString; it is false by default, so printing a message adds no
     * '*' suffix until setIncludeChecksum(true) is called.
     */
    private boolean includeChecksum = false;
    /**
     * These creation stamps are taken by field initializers when the object is built, each from a
     * different clock; the setters further down can overwrite them.
     */
    private long creation_time_arbitrary_nanos = System.nanoTime();
    private long creation_time_sys_millis = System.currentTimeMillis();
    private long creation_time_since_boot_nanos = BootTime.getNanosSinceBoot();

    /**
     * One layout instance is shared by every SMD message that parse produces.
     */
    private static final SMDMessageLayout defaultSmdLayout = new SMDMessageLayout();

    /**
     * Holds the header without '$' and without the talker, for example "ZDA" for "$GPZDA".
     */
    private String sentence;
    /**
     * Field values in order, without header and checksum; the constructor rejects null elements,
     * and the growing helpers below pad with empty strings rather than null.
     */
    protected String[] dataparts;

    /**
     * May be null when built directly, in which case toString writes only '$' before the sentence;
     * parse always sets it, to "" when no prefix is split off.
     */
    private String talker;

    /***
     * Static collection containing the sentences that are recognized as a
     * whole, without splitting a talker prefix off the front of the header.
     * For all other headers longer than three characters, the last three
     * characters are the sentence and the rest is the talker, which makes it
     * possible to tell apart things like $GPZDA, $GLZDA and $GNZDA.
     */
    private static Set<String> wellknownSentences = new HashSet<>();

    static {
        // Each entry is matched against the whole header text, so "SMACC" stays whole instead of
        // becoming talker "SM" and sentence "ACC".
        wellknownSentences.add("PRDID");
        wellknownSentences.add("PASHR");
        wellknownSentences.add("SMD");
        wellknownSentences.add("SF");
        wellknownSentences.add("NF");
        wellknownSentences.add("SMACC");
        wellknownSentences.add("XBERR");
        wellknownSentences.add("XBWRN");
        wellknownSentences.add("XBOUT");
    }

    /***
     * Constructor for NMEA messages and classes extending NMEAMessage. Allows for
     * textual construction of NMEA messages that do not offer a typesafe
     * constructor.
     * 
     * @param talker
     *            Talker of the message
     * @param sentenceText
     *            Sentence of the message
     * @param dataparts
     *            Datapart fields of the message.
     */
    public NMEAMessage(String talker, String sentenceText, String[] dataparts) {
        // A null sentence or dataparts array fails here with NullPointerException; the talker
        // alone may be null.
        this.sentence = Objects.requireNonNull(sentenceText);
        this.dataparts = Objects.requireNonNull(dataparts);
        this.talker = talker;
        // A single null element anywhere rejects the message, so dataparts always starts out free
        // of nulls.
        if (Arrays.stream(this.dataparts).anyMatch(o -> {
            return Objects.isNull(o);
        })) {
            throw new IllegalArgumentException(
                    "Dataparts array may not contain null string objects!");
        }
    }

    /***
     * Creates a new NMEAMessage or extending-class object based on the given
     * string. The resulting NMEAMessage can be used to extract more information
     * when possible, though it will be returned as a generic NMEAMessage object
     * if the sentence has no specific message class.
     * 
     * @param messageText Text of the message to create the object for
     * @param enforceChecksum Specify whether to enforce the validity of any included checksum and throw an IllegalArgumentException if the checksum is invalid
     * @return New NMEAMessage-based object.
     * @throws NMEAGeneralException Thrown when the string is not a well-formed NMEA sentence. 
     */
    public static NMEAMessage parse(String messageText, boolean enforceChecksum)
            throws NMEAGeneralException {
        // Null or empty input is treated as a caller error (IllegalArgumentException), while text
        // lacking the leading '$' is reported as malformed NMEA through NMEAGeneralException.
        if (messageText == null || messageText.isEmpty()) {
            throw new IllegalArgumentException(
                    "Cannot parse NMEA message from null or empty string!");
        } else if (messageText.charAt(0) != '$') {
            throw new NMEAGeneralException(messageText, "NMEA sentences are expected to start with a dollar ($) sign!");
        }
        String checksumText = null;
        // Only the first '*' is considered, and it must be followed by exactly two characters: in
        // "$GPZDA,1*4F" (length 11) the asterisk sits at index 8 = 11 - 3.
        int indexOfAsterisk = messageText.indexOf('*');
        if (indexOfAsterisk >= 0) {
            if (indexOfAsterisk != messageText.length() - 3) {
                throw new NMEAGeneralException(messageText, "An asterisk (*) denoting a checksum was detected but not as two-to-last character!");
            }
            checksumText = messageText.substring(indexOfAsterisk + 1);
            // The asterisk and checksum are cut off before splitting, so the last data field does
            // not carry them.
            messageText = messageText.substring(0, indexOfAsterisk);
        }
        //If no existing checksum was found at the last two characters,
        //leave the checksum text null so that no checksum is verified.
        String[] parts = messageText.split(",", -1);
        // parts[0] is the header including '$'. Because split was given limit -1, trailing empty
        // fields survive, so "$GPZDA,1,," yields dataparts ["1", "", ""].
        String sentence = parts[0].substring(1);
        String talker = "";
        // Headers are split from the right: "GPZDA" becomes talker "GP" and sentence "ZDA". A
        // header of three or fewer characters such as "ZDA" stays whole with an empty talker, as
        // do the well-known names.
        if (!wellknownSentences.contains(sentence) && sentence.length() > 3) {
            talker = sentence.substring(0, sentence.length() - 3);
            sentence = sentence.substring(sentence.length() - 3);
        }
        // Reached for input such as "$" or "$,1", where the header is empty.
        if (sentence.isEmpty()) {
            throw new NMEAGeneralException(messageText, "Got NMEA string without sentence!");
        }
        // Copying from index 1 drops the header; input without any comma gives an empty array.
        String[] dataParts = Arrays.copyOfRange(parts, 1, parts.length);
        NMEAMessage result;
        // Only the sentence part is switched on, so $GPZDA and $GNZDA both become ZDAMessage with
        // different talkers, and unknown sentences fall back to a plain NMEAMessage. Subclass
        // constructors may throw before any checksum is checked.
        switch (sentence) {
            case SFMessage.SENTENCE:
                result = new SFMessage(talker, dataParts);
                break;
            case NFMessage.SENTENCE:
                result = new NFMessage(talker, dataParts);
                break;
            case ZDAMessage.SENTENCE:
                result = new ZDAMessage(talker, dataParts);
                break;
            case RMCMessage.SENTENCE:
                result = new RMCMessage(talker, dataParts);
                break;
            case GSAMessage.SENTENCE:
                result = new GSAMessage(dataParts, talker);
                break;
            case GGAMessage.SENTENCE:
                result = new GGAMessage(dataParts, talker);
                break;
            // The PASHR and PRDID constructors take no talker; both are well-known headers, so the
            // parsed talker here is always "" anyway.
            case PASHRMessage.SENTENCE:
                result = new PASHRMessage(dataParts);
                break;
            case PRDIDMessage.SENTENCE:
                result = new PRDIDMessage(dataParts);
                break;
            case SMDMessage.SENTENCE:
                result = new SMDMessage(defaultSmdLayout, talker, dataParts);
                break;
            case "SMACC":
                result = new SMACCMessage(dataParts);
                break;
            case "XBERR":
                result = new XBusErrorMessage(dataParts);
                break;
            case "XBWRN":
                result = new XBusWarningMessage(dataParts);
                break;
            case "XBOUT":
                result = new XBusOutputConfigMessage(dataParts);
                break;
            default:
                result = new NMEAMessage(talker, sentence, dataParts);
                break;
        }
        // A missing checksum is accepted even when enforceChecksum is true. The checksum is
        // recomputed from the text that toString(false) rebuilds, so it only equals the received
        // one when the subclass reproduces the same header and fields. A sentence without data
        // fields is checked against the received text instead, since the rebuilt text adds a comma.
        // A mismatch throws IllegalArgumentException, not NMEAGeneralException.
        if (enforceChecksum && checksumText != null) {
            byte calculatedChecksum = dataParts.length == 0
                    ? calculateChecksum(messageText.getBytes(StandardCharsets.UTF_8), 1, -1)
                    : result.calculateChecksum();
            // Only the first byte that Hex.decodeHex returns for the two checksum characters takes
            // part in the comparison.
            byte messageChecksum = Hex.decodeHex(checksumText)[0];
            if (calculatedChecksum != messageChecksum) {
                throw new IllegalArgumentException("Got NMEA sentence with bad checksum!");
            }
        }
        return result;
    }

    /***
     * Returns the sentence (header) of the NMEA message.
     */
    public String getSentence() {
        return sentence;
    }

    /***
     * Returns the talker of the NMEA message.
     */
    public String getTalker() {
        return talker;
    }

    /***
     * Sets the talker property of the NMEA message.
     * @param talker New talker to use for the message.
     */
    public void setTalker(String talker) {
        this.talker = talker;
    }

    /***
     * Returns a copy of the string array backing the datapart fields of the NMEA message.
     */
    public String[] getDataPartsCopy() {
        // Because String elements are immutable, edits made to this copy never reach the message.
        return Arrays.copyOf(dataparts, dataparts.length);
    }

    /***
     * Returns the string array backing the datapart fields of the NMEA message.
     * WARNING: The data returned by this method may be changed but it is crucial
     *          to note that modification to the array length is not supported!
     */
    public String[] getDataPartsBacking() {
        // Writes through this array change the message directly. ensureFieldCount, insertFields
        // and overwriteFields may replace the array with a larger one, and after that a reference
        // returned earlier no longer belongs to the message.
        return dataparts;
    }
    
    /***
     * Calculates the NMEA checksum for the given bytes.
     * 
     * @param bytes
     *            Byte array containing the NMEA message.
     * @param offset
     *            Index of the first byte to include in the checksum.
     * @param length
     *            Number of bytes to include in the checksum; a negative value
     *            includes everything up to the end of the array.
     * @return The XOR checksum of the message in the given byte array.
     */
    public static byte calculateChecksum(byte[] bytes, int offset, int length) {
        // A negative length means "up to the end". For the bytes of "$GPZDA", offset 1 and length
        // -1 give length 5, covering "GPZDA" without the '$'.
        if (offset < 0) {
            throw new IllegalArgumentException("Offset cannot be lower than zero!");
        }
        if (length < 0) {
            length = bytes.length - offset;
        }
        // This rejects ranges that reach past the end: 6 bytes with offset 1 and length 6 fail
        // because 6 - 1 < 6.
        if (Objects.requireNonNull(bytes).length - offset < length) {
            throw new IllegalArgumentException("Combination of offset and length would result in out-of-bounds array indexation!");
        }
        // The result is the XOR of every byte in the range, so an empty range gives 0 and byte
        // order does not affect the result.
        byte result = 0;
        for (int i = 0; i < length; i++) {
            result ^= bytes[offset + i];
        }
        return result;
    }

    /***
     * Calculates the XOR checksum on the message.
     */
    public byte calculateChecksum() {
        // The sentence without checksum is encoded as UTF-8 and index 0, the '$', is skipped, so
        // the checksum covers everything between '$' and where '*' would go.
        byte[] byteArr = this.toString(false).getBytes(StandardCharsets.UTF_8);
        return calculateChecksum(byteArr, 1, byteArr.length - 1);
    }

    /***
     * Returns the NMEA message as a string, including the checksum if specified.
     * @param includeChecksum Add a validation checksum to the sentence.
     * @return String representation of the NMEA sentence.
     */
    public String toString(boolean includeChecksum) {
        // A comma is always written after the sentence, so an empty dataparts array still yields
        // "$GPZDA,". Empty fields keep their slot: ["1","","3"] gives "$GPZDA,1,,3".
        String output = (talker != null ? "$" + talker : "$") + sentence + ",";
        output = output + String.join(",", dataparts);
        if (includeChecksum) {
            // The checksum is computed over output before '*' is appended, from index 1 to the
            // end, and written as the upper-cased hex text of that single byte.
            output += "*" + Hex.encodeHexString(new byte[] { calculateChecksum(output.getBytes(StandardCharsets.UTF_8), 1, -1) }).toUpperCase();
        }
        return output;
    }

    /***
     * Returns the value specifying whether the default string conversion operator includes a checksum. 
     */
    public boolean getIncludeChecksum() {
        return includeChecksum;
    }

    /***
     * Sets the value specifying whether the default string conversion operator includes a checksum. 
     */
    public void setIncludeChecksum(boolean value) {
        includeChecksum = value;
    }

    /***
     * Returns a boolean indicating whether the NMEAMessage has a value specified in
     * the datapart field at the given index.
     * @param fieldIndex The index of the datapart field to check.
     * @return true if the field is not empty, otherwise false.
     */
    public boolean getHasField(int fieldIndex) {
        // Indexes out of range, including negative ones, report false instead of throwing, so
        // callers can probe optional trailing fields.
        if (fieldIndex < 0) {
            return false;
        }
        if (fieldIndex >= dataparts.length) {
            return false;
        }
        String field = dataparts[fieldIndex];
        // The null check is kept because the backing array and insertFields can put null into
        // dataparts after construction.
        return field != null && !field.isEmpty();
    }

    /***
     * Ensures that the array backing the NMEAMessage .dataparts property will 
     * be at least as large as the given minimum size.
     * @param minSize The minimum size the .dataparts array has to be.
     */
    public String[] ensureFieldCount(int minSize) {
        // The array only ever grows; a minSize at or below the current length leaves it untouched.
        // New slots get "", so growing length 2 to 5 fills indexes 2 to 4 with empty strings.
        if (dataparts.length < minSize) {
            String[] result = new String[minSize];
            System.arraycopy(dataparts, 0, result, 0, dataparts.length);
            Arrays.fill(result, this.dataparts.length, minSize, "");
            dataparts = result;
        }
        return dataparts;
    }

    /***
     * @return The raw representation of the string, including the checksum if the includeChecksum property is set to true.
     */
    @Override
    public String toString() {
        return toString(includeChecksum);
    }
    
    /***
     * Returns the system time (UTC milliseconds) on which this NMEA message object was created.
     * This value is mainly used for the calculation of age.
     */
    public long getMessageCreationTimeSystemMillis() {
        return creation_time_sys_millis;
    }

    /***
     * Returns the arbitrary time (nanoseconds) on which this NMEA message object was created.
     * This value is used for measuring the duration between moments of sentence creation.
     */
    public long getMessageCreationTimeArbitraryNanos() {
        return creation_time_arbitrary_nanos;
    }

    /**
     * Boot-relative creation stamp, taken from BootTime.getNanosSinceBoot() at construction unless
     * overwritten by the matching setter.
     */
    public long getMessageCreationTimeNanosSinceBoot() {
        return creation_time_since_boot_nanos;
    }
    
    /***
     * Sets the system time (UTC milliseconds) on which this NMEA message object was created.
     * This value is mainly used for the calculation of age.
     */
    public void setMessageCreationTimeSystemMillis(long creationTimeMillis) {
        creation_time_sys_millis = creationTimeMillis;
    }

    /***
     * Sets the arbitrary time (nanoseconds) on which this NMEA message object was created.
     * This value is used for measuring the duration between moments of sentence creation.
     */
    public void setMessageCreationTimeArbitraryNanos(long creationTimeNanos) {
        creation_time_arbitrary_nanos = creationTimeNanos;
    }

    public void setMessageCreationTimeNanosSinceBoot(long creationTimeNanos) {
        creation_time_since_boot_nanos = creationTimeNanos;
    }

    /***
     * Inserts multiple data parts at the given position and increments the position
     * of existing datapart fields after it. If the offset is larger than the
     * amount of existing parts, a new array is created to accomodate the new amount
     * of elements and default values are added to fill the gap between existing
     * elements and the ones to be inserted.
     * 
     * @param offset Offset (0-based) of the first datapart to insert.
     * @param values Collection of strings to insert into the datapart field array.
     */
    protected void insertFields(int offset, Collection<String> values) {
        // values must not be null itself, but it may hold null strings, which are stored as they
        // are.
        Objects.requireNonNull(values);
        if (offset < 0) {
            throw new IllegalArgumentException("Offset must be zero or greater!");
        }
        int insertCount = values.size();
        int oldArraySize = dataparts.length;
        int desiredArraySize = oldArraySize + insertCount;
        // When offset lies past the end, the gap is counted too. For [a,b], offset 4 and one value
        // x, the size is 2 + 1 + (4 - 2) = 5, giving [a,b,"","",x].
        if (offset > oldArraySize) {
            desiredArraySize += offset - oldArraySize;
        }
        // After this call resultArray is the same object as dataparts, so the writes below land in
        // the message.
        String[] resultArray = ensureFieldCount(desiredArraySize);
        if (offset < oldArraySize) {
            // Shifts the tail right by insertCount within one array; System.arraycopy handles the
            // overlap as if through a temporary copy. For [a,b,c], offset 1 and [x,y], the array
            // grows to [a,b,c,"",""], shifts to [a,b,c,b,c] and is written to [a,x,y,b,c].
            System.arraycopy(resultArray, offset, resultArray, offset + insertCount, oldArraySize - offset);
        }
        int index = 0;
        // Values are written in the collection's iteration order.
        for (String newItem : values) {
            resultArray[offset + index++] = newItem;
        }
    }

    /***
     * Overwrites data part fields starting from a given fiels offset. A new
     * string array is automatically created if the source array is not large
     * enough to accomodate all fields.
     * 
     * @param offset Offset of datapart field to start at.
     * @param values New values to overwrite existing fields with.
     */
    protected void overwriteFields(int offset, Collection<String> values) {
        Objects.requireNonNull(values);
        if (offset < 0) {
            throw new IllegalArgumentException("Offset must be zero or greater!");
        }
        int oldArraySize = dataparts.length;
        // Fields from offset onward are replaced, and the array grows only as far as the last
        // written field: [a,b,c] with offset 2 and [x,y] becomes [a,b,x,y]. Any gap before offset
        // is filled with empty strings.
        String[] resultArray = ensureFieldCount(offset + values.size());
        int index = 0;
        for (String newItem : values) {
            resultArray[offset + index++] = newItem;
        }
    }
}
