/*
 * Contract for a component that connects to a TCP endpoint and writes everything it receives to a
 * file. Set the endpoint and output path before calling start; createInstance returns a
 * ManagedTcpSaver.
 */
package nl.zendefen.core.io.network.tcpsaver;

import java.io.IOException;

import javax.net.SocketFactory;

import nl.zendefen.core.io.network.Endpoint;

public interface ITcpSaver extends AutoCloseable {
    static ITcpSaver createInstance() {
        return new ManagedTcpSaver();
    }

    void setOutputPath(String outputPath);
    String getOutputPath();
    void setEndpoint(Endpoint endpoint);
    Endpoint getEndpoint();
    void start() throws IOException;
    void stop();
    boolean getIsRunning();
    void setAutoFlush(boolean autoFlush);
    default void setSocketFactory(SocketFactory socketFactory) {}
}
