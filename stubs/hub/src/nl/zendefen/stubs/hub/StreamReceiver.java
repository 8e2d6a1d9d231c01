// Stand-in for the MMS hub's 8K stream receiver (the "Pano Recorder"), the server end of the app's RecordingStream
// (nl.zendefen.smartpano.mms.stream), protocol mms-pano-stream v1 on TCP (recording-stream-port, 5604). The camera sends
// frames of a type byte: H and B (4-byte length + JSON), D (8-byte offset, 4-byte length, bytes), E (8-byte total), P
// (ping); the hub answers one JSON object per line: hello_ok, begin_ok (with the bytes it holds and whether it closed
// the recording), ack, end_ok, error. Each recording is written to <folder>/<label>_<timestamp>/<label>.ts at the
// offsets the camera gives, so what the camera kept has a gap (zeros) there.
package nl.zendefen.stubs.hub;


import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

class StreamReceiver extends TcpReceiver {

    /** What the hub holds of one recording. */
    private static final class Rec {
        final String name;
        final Path file;
        long have; // end of the furthest byte written
        long received; // bytes received, each counted once
        boolean closed;

        Rec(String name, Path file) {
            this.name = name;
            this.file = file;
            have = received = file.toFile().length(); // a file from an earlier hub run continues
        }
    }

    private final Map<String, Rec> recs = new ConcurrentHashMap<>();

    StreamReceiver(Path folder, Consumer<String> print) {
        super(folder, print);
    }

    void start(String host, int port) throws IOException {
        start(host, port, "hub-stream");
        print.accept("8K stream receiver on " + host + ":" + port + ", recordings under " + folder);
    }

    @Override
    protected void serve(Socket s) {
        print.accept("8K stream: connected " + s.getRemoteSocketAddress());
        Rec rec = null;
        byte[] data = new byte[0];
        try (s; DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream(), 1 << 20));
             OutputStream out = s.getOutputStream()) {
            while (true) {
                int type = in.readUnsignedByte();
                Map<String, Object> reply = new LinkedHashMap<>();
                switch (type) {
                    case 'H': {
                        Map<?, ?> h = readJson(in);
                        print.accept("8K stream: hello " + h.get("proto") + " v" + h.get("v") + " from " + h.get("device")
                                + " " + h.get("app_version"));
                        reply.put("type", "hello_ok");
                        break;
                    }
                    case 'B': {
                        Map<?, ?> b = readJson(in);
                        String label = Objects.toString(b.get("label"), "");
                        String name = folderName(label, Objects.toString(b.get("timestamp"), ""));
                        Path dir = folder.resolve(name).normalize();
                        if (!dir.startsWith(folder) || dir.equals(folder))
                            throw new IOException("recording name outside the folder: " + name);
                        Files.createDirectories(dir);
                        rec = recs.computeIfAbsent(name, n -> new Rec(n, dir.resolve((label.isEmpty() ? n : label) + ".ts")));
                        synchronized (rec) {
                            reply.put("type", "begin_ok");
                            reply.put("folder", name);
                            reply.put("have", rec.have);
                            reply.put("closed", rec.closed);
                        }
                        print.accept("8K stream: begin " + name + (rec.closed ? " (already closed)" : ", holding " + rec.have + " bytes"));
                        break;
                    }
                    case 'D': {
                        long offset = in.readLong();
                        int len = in.readInt();
                        if (data.length < len)
                            data = new byte[len];
                        in.readFully(data, 0, len);
                        if (rec == null || rec.closed) {
                            reply.put("type", "error");
                            reply.put("message", "recording " + (rec == null ? "(none begun)" : rec.name) + " already closed here");
                            break;
                        }
                        synchronized (rec) {
                            try (RandomAccessFile raf = new RandomAccessFile(rec.file.toFile(), "rw")) {
                                raf.seek(offset);
                                raf.write(data, 0, len);
                            }
                            if (offset + len > rec.have) {
                                rec.received += offset + len - Math.max(offset, rec.have);
                                rec.have = offset + len;
                            }
                            reply.put("type", "ack");
                            reply.put("folder", rec.name);
                            reply.put("offset", rec.have);
                        }
                        break;
                    }
                    case 'E': {
                        long total = in.readLong();
                        if (rec == null)
                            throw new IOException("end without a begun recording");
                        Map<String, Object> result = new LinkedHashMap<>();
                        synchronized (rec) {
                            try (RandomAccessFile raf = new RandomAccessFile(rec.file.toFile(), "rw")) {
                                raf.setLength(total);
                            }
                            rec.closed = true;
                            result.put("bytes", rec.received);
                            result.put("gap_bytes", Math.max(0, total - rec.received));
                        }
                        reply.put("type", "end_ok");
                        reply.put("folder", rec.name);
                        reply.put("result", result);
                        print.accept("8K stream: recording " + rec.name + " complete, " + rec.file + " " + total + " bytes, "
                                + result.get("gap_bytes") + " of them kept on the camera");
                        break;
                    }
                    case 'P':
                        continue;
                    default:
                        throw new IOException("unknown frame type " + type);
                }
                out.write((json.writeValueAsString(reply) + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (EOFException e) {
            print.accept("8K stream: disconnected " + s.getRemoteSocketAddress());
        } catch (IOException | RuntimeException e) {
            print.accept("8K stream: connection " + s.getRemoteSocketAddress() + " ended: " + e);
        } finally {
            connections.remove(s);
        }
    }

    private Map<?, ?> readJson(DataInputStream in) throws IOException {
        byte[] body = new byte[in.readInt()];
        in.readFully(body);
        return json.readValue(body, Map.class);
    }

    /** The recording's folder name, as the camera forms it from label and timestamp. */
    static String folderName(String label, String timestamp) {
        return !timestamp.isEmpty() && !label.contains(timestamp) ? label + "_" + timestamp : label;
    }
}
