/*
 * Pins four decisions StopPlan makes when a recording stops: whether to finalize, whether to write
 * spatial metadata, whether a recording is in a GPS-wait stop, and whether a delayed start still
 * applies. The tests call the Kotlin object's INSTANCE with argument combinations that change the
 * answer and check each boolean.
 */
package nl.zendefen.smartpano.mms.storage;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import nl.zendefen.mms.Recording;
import nl.zendefen.mms.core.protocol.datastructures.RecordingParameters;
import nl.zendefen.smartpano.mms.storage.StopPlan.Outcome;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Robolectric because Recording logs through the JNI stand-in (one class loader per JVM may hold it). */
@RunWith(RobolectricTestRunner.class)
public class StopPlanTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private static final StopPlan plan = StopPlan.INSTANCE;

    private Recording recording(String label) throws Exception {
        // Each call builds a new Recording in the temporary folder, even for the same label.
        return new Recording(new RecordingParameters(label, "240101_120000"), null,
                tmp.getRoot().getAbsolutePath(), "video", null);
    }

    @Test
    public void finalizesOnlyOnStorageThatIsThereAndARecorderThatEnded() {
        // With storage present, finalize after OK, NONE and FAILED but not after TIMED_OUT; with
        // storage absent and OK, no.
        assertTrue(plan.planFinalize(true, Outcome.OK));
        assertTrue(plan.planFinalize(true, Outcome.NONE));
        assertTrue(plan.planFinalize(true, Outcome.FAILED));
        assertFalse(plan.planFinalize(true, Outcome.TIMED_OUT));
        assertFalse(plan.planFinalize(false, Outcome.OK));
    }

    @Test
    public void spatialMediaOnlyForACleanMp4OutsideAShutdown() {
        // Only this row is true. Each row after it changes one argument and gets false: the
        // shutdown flag set, the fourth argument false, a FAILED first outcome, a TIMED_OUT second
        // outcome, or storage absent.
        assertTrue(plan.planSpatial(true, Outcome.OK, Outcome.OK, true, false));
        assertFalse(plan.planSpatial(true, Outcome.OK, Outcome.OK, true, true));
        assertFalse(plan.planSpatial(true, Outcome.OK, Outcome.OK, false, false));
        assertFalse(plan.planSpatial(true, Outcome.FAILED, Outcome.OK, true, false));
        assertFalse(plan.planSpatial(true, Outcome.OK, Outcome.TIMED_OUT, true, false));
        assertFalse(plan.planSpatial(false, Outcome.OK, Outcome.OK, true, false));
    }

    @Test
    public void gpsWaitStopAndDelayedStart() throws Exception {
        Recording rec = recording("a");
        // True for a recording with a false flag; false when the flag is true or the recording is
        // null.
        assertTrue(plan.isGpsWaitStop(rec, false));
        assertFalse(plan.isGpsWaitStop(rec, true));
        assertFalse(plan.isGpsWaitStop(null, false));

        // True only when the first argument is the very same object as the second (an equal-label
        // copy gives false), the third flag is false and the fourth is true.
        assertTrue(plan.shouldRunDelayedStart(rec, rec, false, true));
        assertFalse(plan.shouldRunDelayedStart(recording("a"), rec, false, true));
        assertFalse(plan.shouldRunDelayedStart(null, rec, false, true));
        assertFalse(plan.shouldRunDelayedStart(rec, rec, true, true));
        assertFalse(plan.shouldRunDelayedStart(rec, rec, false, false));
    }
}
