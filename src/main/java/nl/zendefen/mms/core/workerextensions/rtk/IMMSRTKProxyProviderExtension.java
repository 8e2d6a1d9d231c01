/*
 * Declares the calls a worker extension makes toward the RTK Proxy: first a subscription request,
 * whose response arguments are returned directly, then GPS data pushes. The subscription must come
 * first so the server can decide whether this worker may use the chosen RTK endpoint or caster.
 * IMMSRTKProxyUserExtension is the matching receiving side for handshake results, RTK data and
 * status updates.
 */
package nl.zendefen.mms.core.workerextensions.rtk;

import nl.zendefen.mms.core.protocol.datastructures.rtk_proxy.ConfigurationRequestParameters;
import nl.zendefen.mms.core.protocol.datastructures.rtk_proxy.ConfigurationResponseArguments;
import nl.zendefen.mms.core.protocol.datastructures.rtk_proxy.DataMessage;

public interface IMMSRTKProxyProviderExtension
{
    /**
     * Requests an RTK Proxy subscription based on the given parameters.
     * <p>A subscription must be requested before a worker is allowed to <em>use</em> the RTK Proxy,
     * in order to allow the server to determine whether this worker is allowed access to the given RTK Endpoint / Caster.
     * @param params The parameters for the request.
     * @return The response arguments for the request.
     * @see #pushGPSData(DataMessage) pushGPSData
     * @see IMMSRTKProxyUserExtension#rtkProxyHandshake IMMSRTKProxyUserExtension.rtkProxyHandshake
     */
    ConfigurationResponseArguments requestRTKSubscription(ConfigurationRequestParameters params);

    /**
     * Pushes GPS data to the RTK Proxy.
     * @param msg The data to push.
     * @see #requestRTKSubscription(ConfigurationRequestParameters) requestRTKSubscription
     */
    void pushGPSData(DataMessage msg);
}
