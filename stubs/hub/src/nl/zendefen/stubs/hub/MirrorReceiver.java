// Stand-in for the MMS hub's recording-copy receiver, the server end of the app's RecordingMirror
// (nl.zendefen.smartpano.mms.mirror): TCP (recording-mirror-port, 5602), messages of a 4-byte big-endian length and a
// JSON header, a data message followed by its bytes. It answers hello, ping, begin (with the sizes it holds, so a new
// connection resumes), verify (CRC32 per block) and done, end, writes the data into <folder>/<rec>/<file> and keeps
// partial files across connections.
package nl.zendefen.stubs.hub;


import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.zip.CRC32;

class MirrorReceiver extends TcpReceiver {


    MirrorReceiver(Path folder, Consumer<String> print) {
        super(folder, print);
    }

    void start(String host, int port) throws IOException {
        start(host, port, "hub-mirror");
        print.accept("mirror receiver on " + host + ":" + port + ", files under " + folder);
    }

    @Override
    protected void serve(Socket s) {
        print.accept("mirror: connected " + s.getRemoteSocketAddress());
        try (s; DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream(), 1 << 20));
             DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()))) {
            byte[] data = new byte[0];
            while (true) {
                byte[] header = new byte[in.readInt()];
                in.readFully(header);
                Map<?, ?> m = json.readValue(header, Map.class);
                String t = String.valueOf(m.get("t"));
                Map<String, Object> reply = new LinkedHashMap<>();
                reply.put("t", t);
                switch (t) {
                    case "hello":
                        print.accept("mirror: hello " + m.get("app") + " " + m.get("version") + " on " + m.get("device"));
                        break;
                    case "ping":
                        reply.put("t", "pong");
                        break;
                    case "begin": {
                        Path rec = file(m.get("rec"));
                        Map<String, Long> files = new LinkedHashMap<>();
                        if (Files.isDirectory(rec))
                            try (Stream<Path> all = Files.walk(rec)) {
                                for (Path p : all.filter(Files::isRegularFile).toList())
                                    files.put(folder.relativize(p).toString().replace('\\', '/'), Files.size(p));
                            }
                        reply.put("t", "have");
                        reply.put("files", files);
                        print.accept("mirror: begin " + m.get("rec") + ", holding " + files.size() + " files");
                        break;
                    }
                    case "data": {
                        int len = ((Number) m.get("len")).intValue();
                        if (data.length < len)
                            data = new byte[len];
                        in.readFully(data, 0, len);
                        Path f = file(m.get("f"));
                        Files.createDirectories(f.getParent());
                        try (RandomAccessFile raf = new RandomAccessFile(f.toFile(), "rw")) {
                            raf.seek(((Number) m.get("off")).longValue());
                            raf.write(data, 0, len);
                        }
                        continue; // data is not answered
                    }
                    case "verify":
                        reply.put("bad", badBlocks(file(m.get("f")), ((Number) m.get("size")).longValue(),
                                ((Number) m.get("block")).intValue(), ((Number) m.get("first")).intValue(),
                                (List<?>) m.get("crc")));
                        break;
                    case "done": {
                        Path f = file(m.get("f"));
                        Files.createDirectories(f.getParent()); // an empty file gets no data
                        try (RandomAccessFile raf = new RandomAccessFile(f.toFile(), "rw")) {
                            raf.setLength(((Number) m.get("size")).longValue());
                        }
                        print.accept("mirror: file " + f + " complete, " + Files.size(f) + " bytes");
                        break;
                    }
                    case "end":
                        print.accept("mirror: recording " + m.get("rec") + " complete");
                        break;
                    default:
                        reply.put("t", "error");
                        reply.put("msg", "unknown message " + t);
                }
                byte[] answer = json.writeValueAsBytes(reply);
                out.writeInt(answer.length);
                out.write(answer);
                out.flush();
            }
        } catch (EOFException e) {
            print.accept("mirror: disconnected " + s.getRemoteSocketAddress());
        } catch (IOException | RuntimeException e) {
            print.accept("mirror: connection " + s.getRemoteSocketAddress() + " ended: " + e);
        } finally {
            connections.remove(s);
        }
    }

    /** The stored file of a relative path the camera names; never outside the folder. */
    private Path file(Object rel) throws IOException {
        Path p = folder.resolve(String.valueOf(rel)).normalize();
        if (!p.startsWith(folder) || p.equals(folder))
            throw new IOException("path outside the mirror folder: " + rel);
        return p;
    }

    /** Indices of the blocks, from first on, whose CRC32 over the stored file (up to size) differs from the camera's. */
    private static List<Integer> badBlocks(Path f, long size, int block, int first, List<?> crcs) throws IOException {
        List<Integer> bad = new ArrayList<>();
        byte[] buf = new byte[block];
        CRC32 crc = new CRC32();
        try (RandomAccessFile raf = new RandomAccessFile(f.toFile(), "rw")) {
            for (int i = 0; i < crcs.size(); i++) {
                long off = (long) (first + i) * block;
                int n = (int) Math.min(block, size - off);
                crc.reset();
                if (raf.length() >= off + n) {
                    raf.seek(off);
                    raf.readFully(buf, 0, n);
                    crc.update(buf, 0, n);
                }
                if (raf.length() < off + n || crc.getValue() != ((Number) crcs.get(i)).longValue())
                    bad.add(first + i);
            }
        }
        return bad;
    }
}
