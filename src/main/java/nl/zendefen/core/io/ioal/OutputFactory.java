/*
 * Turns OutputOptions into an OutputStream for the chosen destination kind. createOutput rejects
 * null or incomplete options, then switches on the output type to one private builder per kind.
 * Each builder reads the target string as a file descriptor number, a file path, or an endpoint
 * parsed by Endpoint for TCP or UDP. The factory keeps no state, so one instance can serve any
 * number of calls.
 */
package nl.zendefen.core.io.ioal;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

import nl.zendefen.core.API;
import nl.zendefen.core.Logger;
import nl.zendefen.core.io.network.Endpoint;
import nl.zendefen.core.io.streams.output.DatagramOutputStream;
import nl.zendefen.core.io.streams.output.SocketOutputStream;

public class OutputFactory {
    private static final String logtag = "OutputFactory";

    private OutputStream createFileDescriptorStream(OutputOptions options) throws Exception {
        // The target is parsed before the platform check, so a non-numeric target fails with
        // NumberFormatException on any platform.
        int descriptor = Integer.parseInt(options.getTarget());
        Logger.debug(logtag, "Attempting setup of file output stream for file descriptor " + descriptor);

        if (!API.runningOnLinux()) {
            throw new Exception("For now, we only support file descriptor output on Linux!");
        }

        // On Linux,  it is possible to create a File with a /dev/fd/<x>
        // path where x is the file descriptor int.
        return new FileOutputStream("/dev/fd/" + descriptor);
    }

    private OutputStream createFilePathStream(OutputOptions options) throws FileNotFoundException {
        return new FileOutputStream(options.getTarget());
    }

    private OutputStream createTcpConnectStream(OutputOptions options) throws IOException {
        Endpoint ep = Endpoint.parse(options.getTarget());
        Socket s = ep.createTcp();
        return new SocketOutputStream(s, true);
    }

    private OutputStream createTcpBindStream(OutputOptions options) throws Exception {
        // TODO: Implement listening socket
        throw new Exception("Tcp bind output type has not yet been implemented");
    }

    private OutputStream createUdpStream(OutputOptions options) throws SocketException {
        Endpoint ep = Endpoint.parse(options.getTarget());
        DatagramOutputStream os = new DatagramOutputStream();
        // The broadcast flag from the options is applied before the single parsed endpoint is
        // registered.
        os.setBroadcastEnablement(options.getEnableUdpBroadcasts());
        os.addEndpoint(ep);
        return os;
    }

    public OutputStream createOutput(OutputOptions options) throws Exception {
        // Options count as complete only with a type and a non-empty target, so every builder
        // below can rely on getTarget returning text.
        if (options == null || !options.isComplete()) {
            throw new IllegalArgumentException("Cannot create output stream for null or incomplete output options!");
        }

        switch (options.getType()) {
            case FileDescriptor:
                return createFileDescriptorStream(options);
            case FilePath:
                return createFilePathStream(options);
            case TcpConnect:
                return createTcpConnectStream(options);
            case TcpListen:
                return createTcpBindStream(options);
            case Udp:
                return createUdpStream(options);
            default:
                throw new IllegalArgumentException("Unsupported I/O output type " + options.getType());
        }
    }
}
