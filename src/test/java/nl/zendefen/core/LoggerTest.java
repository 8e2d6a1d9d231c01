/*
 * Checks Logger's file output: a registered log file receives each message logged while its handle
 * is open and nothing after the handle is closed, and registering a log file in a folder that
 * doesn't exist throws and creates no file.
 */
package nl.zendefen.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void logFileGetsEachMessageUntilItsHandleIsClosed() throws Exception {
        File log = folder.newFile("smartpanovideo.log");
        // The file starts with a line from an earlier run; since only three lines are found
        // afterwards, registering with true here replaces the old content instead of appending to
        // it.
        Files.write(log.toPath(), "previous run\n".getBytes(StandardCharsets.UTF_8));

        AutoCloseable handle = Logger.registerLogFile(log.getPath(), true);
        // With three arguments the second goes on the header line and the message follows on its
        // own line, while the two-argument error below puts its message on the header line.
        Logger.info("MainActivity", "MainActivity::onCreate", "config loaded");
        Logger.error("Stream", "output failed");
        handle.close();
        // Logged after the close, so the count of three lines shows it never reaches the file.
        Logger.info("MainActivity", "after close");

        String[] lines = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).split("\n");
        assertEquals(3, lines.length);
        // Only the line's end is compared, so whatever comes before the level tag is left
        // unchecked.
        assertTrue(lines[0], lines[0].endsWith(" [Info] MainActivity: MainActivity::onCreate"));
        assertEquals("config loaded", lines[1]);
        assertTrue(lines[2], lines[2].endsWith(" [Error] Stream: output failed"));
    }

    @Test
    public void unopenableLogFileIsRefused() {
        File missing = new File(folder.getRoot(), "no-such-folder/smartpanovideo.log");
        assertThrows(RuntimeException.class, () -> Logger.registerLogFile(missing.getPath(), true));
        assertFalse(missing.exists());
    }
}
