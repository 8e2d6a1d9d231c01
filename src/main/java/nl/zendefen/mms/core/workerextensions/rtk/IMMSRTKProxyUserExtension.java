/*
 * Declares the callbacks through which the RTK Proxy delivers results back to a worker extension:
 * the subscription outcome, incoming RTK data and status updates. It is the receiving half of
 * IMMSRTKProxyProviderExtension; rtkProxyHandshake answers an earlier requestRTKSubscription, and
 * each message type has its own method.
 */
package nl.zendefen.mms.core.workerextensions.rtk;

import nl.zendefen.mms.core.protocol.datastructures.rtk_proxy.ConfigurationResponseArguments;
import nl.zendefen.mms.core.protocol.datastructures.rtk_proxy.DataMessage;
import nl.zendefen.mms.core.protocol.datastructures.rtk_proxy.StatusMessage;

public interface IMMSRTKProxyUserExtension
{
    /**
     * Receives the outcome of an RTK Proxy subscription request that was previously sent by calling {@link IMMSRTKProxyProviderExtension#requestRTKSubscription IMMSRTKProxyProviderExtension.requestRTKSubscription}.
     * @param msg The result of the request.
     * @see IMMSRTKProxyProviderExtension#requestRTKSubscription IMMSRTKProxyProviderExtension.requestRTKSubscription
     */
    void rtkProxyHandshake(ConfigurationResponseArguments msg);

    /**
     * Receives RTK data from the RTK Proxy.
     * @param msg The received data.
     */
    void rtkProxyReceive(DataMessage msg);

    /**
     * Receives RTK Proxy status updates.
     * @param msg The received status update.
     */
    void rtkProxyStatusUpdate(StatusMessage msg);
}
