/*
 * Connects to an MQTT broker for one region, subscribes to the dynamic key, AssistNow and
 * correction topics, and forwards every message to a caller-supplied listener. The constructor
 * builds topic names and options, then blocks in connect until connectComplete wakes it through
 * stateLock or the timeout ends. connectComplete subscribes the base topics, and each first
 * message on a correction topic subscribes the next one in the chain. The subscriptions set,
 * guarded by subscriptionsLock, prevents repeat subscriptions and is cleared on connection loss so
 * that a reconnect starts the chain again.
 */
package nl.zendefen.core.gps.ubx.mqtt;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import nl.zendefen.core.Logger;
import nl.zendefen.core.cryptography.CertificateHelper;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class UbloxMQTTClient implements IMqttActionListener, MqttCallbackExtended, AutoCloseable {
    /**
     * Receives the client's events. messageArrived gets every message on any topic,
     * onDynamicKeyReceived gets the raw key payload, onConnected follows each connect or
     * reconnect, and onConnectError reports subscription, token and connection failures.
     */
    public interface MQTTListener extends IMqttMessageListener {
        void onConnected(boolean reconnect, String serverURI);
        void onDynamicKeyReceived(byte[] key);
        void onConnectError(Throwable cause);
    }

    private static final String TOPIC_FREQUENCIES = "/pp/frequencies/ip";
    private static final String logtag = "MQTTClient";

    public UbloxMQTTClient(UbloxMQTTConfig config, UbloxMQTTRegion region, MQTTListener callbacks) throws Exception {
        final UbloxMQTTConfig.MQTTSection section = config.mqtt;

        // Init fields
        this.config = Objects.requireNonNull(config);
        this.region = Objects.requireNonNull(region);
        this.callbacks = Objects.requireNonNull(callbacks);

        Logger.debug(logtag, "Constructing MQTT client for region " + region.toString());

        // Create topic configuration
        topic_frequency = "/pp/ip/" + region.value;
        topic_frequency_gad = topic_frequency + "/gad";
        topic_frequency_hpac = topic_frequency + "/hpac";
        topic_frequency_ocb = topic_frequency + "/ocb";
        topic_frequency_clk = topic_frequency + "/clk";

        // Only the first configured dynamic key topic is used
        topic_key = section.subscriptions.key.topics[0];

        // Create MQTT connection options
        clientOptions = new MqttConnectOptions();
        clientOptions.setConnectionTimeout(section.connectivity.connectionTimeout);
        clientOptions.setKeepAliveInterval(section.connectivity.keepAliveInterval);
        clientOptions.setAutomaticReconnect(true); // Not configurable but always enabled
        clientOptions.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1_1);
        clientOptions.setSocketFactory(CertificateHelper.getSocketFactory(config));

        // Create MQTT client
        client = new MqttClient(section.connectivity.serverUri, section.connectivity.clientId, new MemoryPersistence());
        // The callback is set before connecting so that connectComplete and messageArrived reach
        // this object from the first connection.
        client.setCallback(this);

        // Called last, after every field that connect and the callbacks use has been set, because
        // connectComplete may run before the constructor returns.
        connect();
    }

    /**
     * Subscribes to the first key topic and the first AssistNow topic at their configured QoS,
     * then to the base frequency topic at QoS 0. The first failure skips the rest and goes to
     * onConnectError instead of being thrown, since this runs from connectComplete.
     */
    private void subscribeToInitialTopics() {
        final String topic_keysfirst = config.mqtt.subscriptions.key.topics[0];
        final int qos_keysfirst = config.mqtt.subscriptions.key.qos;
        final String topic_assistnowfirst = config.mqtt.subscriptions.assistNow.topics[0];
        final int qos_assistnowfirst = config.mqtt.subscriptions.assistNow.qos;

        Logger.debug(logtag, "Subscribing to first topics. This should trigger the other subscriptions as well");
        try {
            subscribe(topic_keysfirst, qos_keysfirst);
            subscribe(topic_assistnowfirst, qos_assistnowfirst);
            subscribe(topic_frequency, 0);
        } catch (MqttException e) {
            Logger.error(logtag, "Got exception while subscribing to first topic! " + e.getMessage());
            callbacks.onConnectError(e);
        }
    }

    /**
     * Returns at once if already connected, which covers connectComplete firing before this lock
     * is taken. Otherwise it waits once for a notify from connectComplete or connectionLost, then
     * throws unless connected. A timeout of 0 makes Object.wait wait until notified, with no
     * limit.
     */
    private void waitForConnect(long timeout) throws Exception {
        synchronized (stateLock) {
            if (client.isConnected()) {
                return;
            }
            stateLock.wait(timeout);
            if (client.isConnected()) {
                return;
            }
            throw new Exception("MQTT client is not connected!");
        }
    }

    private void connect() throws Exception {
        Logger.debug(logtag, "Attempting MQTT connection with " + config.mqtt.connectivity.serverUri + " as " + config.mqtt.connectivity.clientId);

        try {
            token_connection = client.connectWithResult(clientOptions);
            token_connection.setActionCallback(this);
            // connectionTimeout is in seconds, so 30 becomes a 30000 ms wait.
            waitForConnect(config.mqtt.connectivity.connectionTimeout * 1000L);
        } catch(Exception e)
        {
            Logger.error(logtag, "Got exception while attempting mqtt connection! " + e.toString());
            try {
                client.disconnectForcibly();
            } catch (Exception disconnectError) {
                Logger.error(logtag, "Got exception while disconnecting from MQTT client! " + disconnectError.getMessage());
            }
            try {
                client.close();
            } catch (Exception closeError) {
                Logger.error(logtag, "Got exception while closing MQTT client! " + closeError.getMessage());
            }
            // Rethrown after logging, so the constructor fails instead of returning an unconnected
            // client.
            throw e;
        }
    }

    /**
     * Skips topics already in the set. A topic is added only after client.subscribe returns, so a
     * failed subscribe leaves it open for a later trigger. The lock is not held during the network
     * call.
     */
    private void subscribe(String topic, int qos) throws MqttException {
        synchronized (subscriptionsLock) {
            if (subscriptions == null || subscriptions.contains(topic))
                return; // Already subscribed, or closed
        }
        Logger.debug(logtag, "Suscribing to " + topic);
        client.subscribe(topic, qos);
        synchronized (subscriptionsLock) {
            if (subscriptions != null)
                subscriptions.add(topic);
        }
    }

    // IMQTTActionListener interface
    @Override
    public void onSuccess(IMqttToken asyncActionToken) {
        Logger.debug(logtag, "UbloxMQTTClient::onSuccess: " + asyncActionToken.toString());
    }

    @Override
    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
        Logger.debug(logtag, "UbloxMQTTClient::onFailure: " + asyncActionToken.toString() + "\n" + exception.getMessage());
        // Token failures reach the listener through the same onConnectError path as a lost
        // connection.
        callbacks.onConnectError(exception);
    }

    // MQTTCallbackExtended interface
    @Override
    public void connectionLost(Throwable cause) {
        Logger.error(logtag, "MQTT client lost connection! " + cause.getMessage());
        synchronized (subscriptionsLock) {
            // Cleared so that, after automatic reconnection, connectComplete and the chain
            // subscribe every topic again instead of skipping them as already done.
            if (subscriptions != null)
                subscriptions.clear();
        }
        synchronized (stateLock) {
            // Wakes a constructor blocked in waitForConnect, which then throws because the client
            // is not connected.
            stateLock.notifyAll();
        }
        callbacks.onConnectError(cause);
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) throws Exception {
        Logger.debug(logtag, "Got " + message.getPayload().length + " bytes from topic " + topic);
        // The first message on each frequency topic triggers the subscription to the next one
        if (topic.equalsIgnoreCase(topic_key)) {
            callbacks.onDynamicKeyReceived(message.getPayload());
        } else if (topic.equalsIgnoreCase(topic_frequency)) {
            // Every message here calls subscribe, but only the first reaches the broker; later
            // calls return early because the topic is already in the set.
            subscribe(topic_frequency_gad, 0);
        } else if (topic.equalsIgnoreCase(topic_frequency_gad)) {
            subscribe(topic_frequency_hpac, 0);
        } else if (topic.equalsIgnoreCase(topic_frequency_hpac)) {
            subscribe(topic_frequency_ocb, 0);
        } else if (topic.equalsIgnoreCase(topic_frequency_ocb)) {
            subscribe(topic_frequency_clk, 0);
        } else {
            Logger.warning(logtag, "Got data from topic " + topic + " that we don't know!");
        }
        // Reached for every topic, known or not, so the listener sees all payloads, AssistNow data
        // included.
        callbacks.messageArrived(topic, message);
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
        // Not used
    }

    @Override
    public void connectComplete(boolean reconnect, String serverURI) {
        Logger.info(logtag, "MQTT client connected: " + serverURI);
        if (reconnect) {
            Logger.debug(logtag, "Connection is part of a reconnection attempt");
        }
        synchronized (stateLock) {
            // Notifies before subscribing, so the waiting constructor can continue while the
            // subscriptions proceed.
            stateLock.notifyAll();
        }
        subscribeToInitialTopics();
        callbacks.onConnected(reconnect, serverURI);
    }

    private final Object stateLock = new Object();
    private final Object subscriptionsLock = new Object();
    private Set<String> subscriptions = new HashSet<>();
    private UbloxMQTTConfig config;
    private UbloxMQTTRegion region;
    private MQTTListener callbacks;
    private String topic_frequency;
    private String topic_frequency_gad;
    private String topic_frequency_hpac;
    private String topic_frequency_ocb;
    private String topic_frequency_clk;
    private String topic_key;
    private MqttConnectOptions clientOptions; // MQTT connection settings
    private MqttClient client; // MQTT client handle
    private IMqttToken token_connection;

    @Override
    public void close() throws Exception {
        if (client != null) {
            synchronized (subscriptionsLock) {
                if (subscriptions != null) {
                    try {
                        for (String subscription : subscriptions) {
                            Logger.debug(logtag, "Unsubscribing from topic " + subscription);
                            // The first unsubscribe that throws ends the loop, and the topics
                            // after it are not unsubscribed, but the set is still cleared.
                            client.unsubscribe(subscription);
                        }
                    } catch (Exception e) {
                        Logger.error(logtag, "Got exception while unsubscribing from a topic as part of connection disposal! " + e.getMessage());
                    }

                    subscriptions.clear();
                    subscriptions = null;
                }
            }

            Logger.debug(logtag, "Attempting disconnection from MQTT client");
            try {
                // A failed disconnect is only logged, and client.close still runs, so the client
                // is released either way.
                client.disconnect();
            } catch (Exception e) {
                Logger.error(logtag, "Got exception while disconnecting from MQTT client! " + e.getMessage());
            }
            client.close();
            // Nulling client makes a second close skip this whole block.
            client = null;
        }

        // Null out fields
        clientOptions = null;
        topic_key = null;
        topic_frequency = null;
        topic_frequency_clk = null;
        topic_frequency_ocb = null;
        topic_frequency_hpac = null;
        topic_frequency_gad = null;
        config = null;
    }
}
