/*
 * Maps the JSON MQTT configuration (connectivity, TLS credentials, topic subscriptions and dynamic
 * keys) onto nested objects through Gson names. The client reads connectivity and subscriptions:
 * connectionTimeout and keepAliveInterval are in seconds, and only the first entry of the key and
 * AssistNow topic arrays is used. DynamicKeys moves keys between the hex text kept here and
 * RxmSpartnKey messages: updateFrom fills current and next from a received message, and
 * toUbxKeyMessage builds a message from them.
 */
package nl.zendefen.core.gps.ubx.mqtt;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.Objects;

import nl.zendefen.core.gps.Constants;
import nl.zendefen.core.gps.ubx.protocol.rxm.RxmSpartnKey;
import nl.zendefen.core.utils.Hex;
import nl.zendefen.core.utils.json.SerializableBase;

/**
 * Represents the Java object version of the configuration used for MQTT connections (u-Blox Pointperfect).
 */
public class UbloxMQTTConfig extends SerializableBase {
    /**
     * The MQTT-relevant object representation of the configuration.
     */
    @SerializedName("MQTT")
    public MQTTSection mqtt;

    /**
     * MQTT-relevant information.
     */
    public static class MQTTSection extends SerializableBase {
        /**
         * MQTT definitions of dynamic keys.
         */
        public static class DynamicKeys extends SerializableBase {
            /**
             * An object containing information for a dynamic MQTT key (the active and next variants).
             */
            public static class DynamicKey extends SerializableBase {

                /**
                 * Constructor for object deserialization.
                 */
                @SuppressWarnings("unused")
                public DynamicKey() {
                }

                /**
                 * Constructs an instance of a dynamic key configuration section.
                 */
                public DynamicKey(long start, long duration, String keyData) {
                    // start is read as milliseconds since the Unix epoch, because encodeKey passes
                    // it to new Date. duration is stored but encodeKey doesn't read it.
                    this.start = start;
                    this.duration = duration;
                    // keyData must be non-null hex text. It is only decoded later, when encodeKey
                    // runs.
                    this.value = Objects.requireNonNull(keyData);
                }

                /**
                 * The UTC start.
                 */
                @SerializedName("start")
                public long start;
                /**
                 * The duration.
                 */
                @SerializedName("duration")
                public long duration;
                /**
                 * The key data (hex-encoded).
                 */
                @SerializedName("value")
                public String value;

                /**
                 * Encodes the registered key to an RxmSpartnKeyInfo instance.
                 */
                public RxmSpartnKey.RxmSpartnKeyInfo encodeKey()
                {
                    final long week_ms = 604800000L; // Milliseconds in a GPS week
                    final RxmSpartnKey.RxmSpartnKeyAlgorithm algorithm = RxmSpartnKey.RxmSpartnKeyAlgorithm.AES;
                    final byte[] keyData = Hex.decodeHex(this.value);
                    // Converts start into GPS week and time of week. delta is the time since
                    // Constants.GPS_EPOCH in ms, week_number counts whole weeks, and tow is the
                    // leftover in whole seconds. For example, delta 1,300,000,000 ms gives week 2
                    // (1,209,600,000 ms), 90,400,000 ms left over, and tow 90,400 s.
                    final long delta = new Date(this.start).getTime() - Constants.GPS_EPOCH.getTime();
                    final int week_number = (int)(delta / week_ms) ;
                    // week_number * week_ms is computed in long because week_ms is long, so the
                    // product can't overflow int.
                    final long milliseconds_remaining = delta - week_number * week_ms;
                    // Integer division drops the sub-second part, so 90,400,999 ms still gives tow
                    // 90,400.
                    final long tow = milliseconds_remaining / 1000;
                    // The algorithm is always AES here, and week and tow come only from start.
                    return RxmSpartnKey.RxmSpartnKeyInfo.format(algorithm, week_number, tow, keyData);
                }
            }

            /**
             * The currently active key.
             */
            @SerializedName("current")
            public DynamicKey current;

            /**
             * The next key to activate.
             */
            @SerializedName("next")
            public DynamicKey next;

            /**
             * Updates this dynamic key configuration entry from a binary blob.
             * @param updater The RxmSpartnKey instance which is used to update the info.
             */
            public void updateFrom(RxmSpartnKey updater) {
                // Keys are taken in ascending validity order: the earliest becomes current, the
                // second becomes next, and any further keys are ignored. With no keys both fields
                // stay as they were, and with one key next keeps its old value.
                Objects.requireNonNull(updater);
                final RxmSpartnKey.RxmSpartnKeyInfo[] keys = updater.getKeysSortedByValidityAscending();
                if (keys.length > 0) {
                    final RxmSpartnKey.RxmSpartnKeyInfo newer = keys[0]; // The first entry is the earliest valid one.
                    // A fresh DynamicKey replaces the old object. Only value (hex of the key
                    // bytes) and start (ms from getValidFromDateTime) are set, so duration stays
                    // 0.
                    this.current = new DynamicKey();
                    this.current.value = Hex.encodeHexString(newer.getKeyData());
                    this.current.start = newer.getValidFromDateTime().getTime();
                }
                if (keys.length > 1) {
                    final RxmSpartnKey.RxmSpartnKeyInfo next = keys[1];
                    this.next = new DynamicKey();
                    this.next.value = Hex.encodeHexString(next.getKeyData());
                    this.next.start = next.getValidFromDateTime().getTime();
                }
            }

            /**
             * Gets the number of defined keys.
             */
            public int getKeyCount()
            {
                // Counts a key only if both the object and its hex value are present, so a
                // deserialized entry without a value is ignored. The result, 0 to 2, sizes the
                // array in toUbxKeyMessage.
                int counter = 0;
                if (this.current != null && this.current.value != null) counter++;
                if (this.next != null && this.next.value != null) counter++;
                return counter;
            }

            /**
             * Creates an RXM-SPARTN-KEY message which represents the current registered key settings.
             */
            public RxmSpartnKey toUbxKeyMessage() {
                // The array length equals getKeyCount, so each present key fills exactly one slot.
                // With only next present it lands at index 0, and after current it lands at index
                // 1. When no key has a value, the message is built with an empty array.
                final RxmSpartnKey.RxmSpartnKeyInfo[] keys = new RxmSpartnKey.RxmSpartnKeyInfo[this.getKeyCount()];
                int index = 0;
                if (this.current != null && this.current.value != null) {
                    keys[index++] = this.current.encodeKey();
                }
                if (this.next != null && this.next.value != null) {
                    keys[index] = this.next.encodeKey();
                }
                return RxmSpartnKey.format((short)0x0001, keys);
            }
        }

        /**
         * MQTT connectivity details.
         */
        public static class Connectivity extends SerializableBase {
            /**
             * SSL/TLS information.
             */
            public static class SSL extends SerializableBase {
                /**
                 * The mode.
                 */
                @SerializedName("Mode")
                public String mode;

                /**
                 * The TLS protocol
                 */
                @SerializedName("Protocol")
                public String protocol;
            }

            /**
             * The credentials used for the connection.
             */
            public static class ClientCredentials extends SerializableBase {
                /**
                 * Data type
                 */
                @SerializedName("Type")
                public String type;

                /**
                 * Key
                 */
                @SerializedName("Key")
                public String key;

                /**
                 * Certificate
                 */
                @SerializedName("Cert")
                public String cert;

                /**
                 * Root certificate
                 */
                @SerializedName("RootCA")
                public String rootCA;
            }

            /**
             * The server address.
             */
            @SerializedName("ServerURI")
            public String serverUri;

            /**
             * The protocol.
             */
            @SerializedName("Protocol")
            public String protocol;

            /**
             * The human-readable name of this connectivity setting.
             */
            @SerializedName("Name")
            public String name;

            /**
             * The MQTT client ID.
             */
            @SerializedName("ClientID")
            public String clientId;

            /**
             * Whether to use a clean session.
             */
            @SerializedName("CleanSession")
            public boolean cleanSession;

            /**
             * The credentials to use.
             */
            @SerializedName("ClientCredentials")
            public ClientCredentials clientCredentials;

            /**
             * The SSL/TLS information.
             */
            @SerializedName("SSL")
            public SSL ssl;

            /**
             * The connection timeout (in seconds).
             */
            @SerializedName("ConnectionTimeout")
            public int connectionTimeout;

            /**
             * The keep alive timeout (in seconds).
             */
            @SerializedName("KeepAliveInterval")
            public int keepAliveInterval;

        }

        /**
         * Subscription details.
         */
        public static class Subscriptions extends SerializableBase {
            /**
             * Details regarding the dynamic key topic.
             */
            public static class KeySubscription extends SerializableBase {
                /**
                 * The QOS setting.
                 */
                @SerializedName("QoS")
                public int qos;
                /**
                 * The topics to use for this subscription. The first one is used.
                 */
                @SerializedName("KeyTopics")
                public String[] topics;
            }

            /**
             * Details regarding the AssistNow topic.
             */
            public static class AssistNowSubscription extends SerializableBase {
                /**
                 * The QOS setting.
                 */
                @SerializedName("QoS")
                public int qos;
                /**
                 * The topics to use for this subscription. The first one is used.
                 */
                @SerializedName("AssistNowTopics")
                public String[] topics;
            }

            /**
             * Details regarding the data topic.
             */
            public static class DataSubscription extends SerializableBase {
                /**
                 * The QOS setting.
                 */
                @SerializedName("QoS")
                public int qos;
                /**
                 * The topics to use for this subscription.
                 */
                @SerializedName("DataTopics")
                public String[] topics;
            }

            /**
             * The AssistNow subscription.
             */
            @SerializedName("AssistNow")
            public AssistNowSubscription assistNow;

            /**
             * The data subscription.
             */
            @SerializedName("data")
            public DataSubscription data;

            /**
             * the key subscription.
             */
            @SerializedName("Key")
            public KeySubscription key;
        }

        /**
         * The connectivity details for this MQTT definition.
         */
        @SerializedName("Connectivity")
        public Connectivity connectivity;

        /**
         * The subscriptions.
         */
        @SerializedName("Subscriptions")
        public Subscriptions subscriptions;

        /**
         * The dynamic keys.
         */
        @SerializedName("dynamickeys")
        public DynamicKeys dynamicKeys;
    }

    /**
     * Constructs an empty configuration object.
     */
    public UbloxMQTTConfig() {
    }
}
