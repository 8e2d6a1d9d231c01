package nl.zendefen.smartpano;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import nl.zendefen.smartpano.launch.DeviceHost;

/** A test's own recording root (config path_recording_root), with the storage figures the device gives for it. */
public final class RecordingRoot {
    public final String path;

    public RecordingRoot(File parent) {
        File root = new File(parent, "MMSdata");
        root.mkdirs();
        path = root.getPath();
        DeviceHost.registerStorage(path);
    }

    /** The lines of the recording file whose name ends with the suffix. */
    public List<String> lines(String suffix) throws Exception {
        try (Stream<Path> files = Files.walk(Path.of(path))) {
            return Files.readAllLines(files.filter(p -> p.toString().endsWith(suffix)).findFirst().orElseThrow());
        }
    }
}
