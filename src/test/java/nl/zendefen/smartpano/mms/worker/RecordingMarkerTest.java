/*
 * Checks that RecordingMarker keeps its state in the folder. A marker created later over the same
 * folder sees the timestamp and run an earlier one marked as started, while a different pair, or
 * two empty strings, reads as not started.
 */
package nl.zendefen.smartpano.mms.worker;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RecordingMarkerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void refusesToRejoinARecordingStartedBeforeARestart() {
        // On an empty folder nothing reads as started.
        assertFalse(RecordingMarker.Companion.of(tmp.getRoot()).alreadyStarted("240101_120000", "run1"));
        RecordingMarker.Companion.of(tmp.getRoot()).started("240101_120000", "run1");

        // the app restarted: a new marker reads what the old one wrote
        RecordingMarker afterRestart = RecordingMarker.Companion.of(tmp.getRoot());
        assertTrue(afterRestart.alreadyStarted("240101_120000", "run1"));
        assertFalse(afterRestart.alreadyStarted("240101_130000", "run2"));
        assertFalse(afterRestart.alreadyStarted("", ""));
    }
}
