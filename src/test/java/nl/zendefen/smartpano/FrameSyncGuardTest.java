/*
 * Drives FrameSyncGuard with made-up frame reports and millisecond times. It checks when the guard
 * asks for a camera reopen or an app restart, that it asks nothing while recording, how many
 * reopens its constructor argument allows, and that a recovery is reported once.
 */
package nl.zendefen.smartpano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import nl.zendefen.smartpano.FrameSyncGuard.Action;

import org.junit.Test;

public class FrameSyncGuardTest {
    @Test
    public void reopensABoundedNumberOfTimesThenAsksForARestartNeverDuringARecording() {
        FrameSyncGuard guard = new FrameSyncGuard(2);
        guard.onFrame(true, 0, 0);
        guard.onFrame(false, 0, 1_000);
        // The bad frame came at 1_000, and the times below expect an action only once a problem
        // has lasted 5_000 ms: 1_000 → 6_000, 8_100 → 13_100, 14_100 → 19_100.
        assertEquals(Action.NONE, guard.tick(2_000, false)); // not yet lasting
        assertNull(guard.problem(2_000, false));

        assertNotNull(guard.problem(6_000, true));
        assertEquals(Action.NONE, guard.tick(6_000, true)); // recording
        assertEquals(Action.REOPEN_CAMERAS, guard.tick(6_000, false));
        assertEquals(Action.NONE, guard.tick(7_000, false)); // reopen still running
        guard.onReopenDone(8_000);

        // Although this frame's flag is true, its 50 ms spread between the lenses still counts as
        // a problem.
        guard.onFrame(true, 50_000_000L, 8_100); // lenses far apart
        assertEquals(Action.NONE, guard.tick(9_000, false));
        assertEquals(Action.REOPEN_CAMERAS, guard.tick(13_100, false));
        guard.onReopenDone(14_000);

        guard.onFrame(false, 0, 14_100);
        // With a limit of 2 both reopens are used up, so the guard now asks for a restart instead.
        assertEquals(Action.RESTART_APP, guard.tick(19_100, false));
        assertEquals(Action.NONE, guard.tick(20_000, false)); // restart pending
        guard.restartCancelled();
        // After restartCancelled the restart is asked for again, while after restartNotAllowed
        // below it is not.
        assertEquals(Action.RESTART_APP, guard.tick(21_000, false));
        guard.restartNotAllowed();
        assertEquals(Action.NONE, guard.tick(22_000, false));
        assertNull(guard.takeRecovered());
    }

    @Test
    public void reportsTheRecoveryOnce() {
        FrameSyncGuard guard = new FrameSyncGuard(3);
        guard.onFrame(false, 0, 0);
        assertEquals(Action.REOPEN_CAMERAS, guard.tick(5_000, false));
        guard.onReopenDone(6_000);
        guard.onFrame(true, 0, 6_100);
        assertEquals(Action.NONE, guard.tick(7_000, false));
        assertNull(guard.problem(7_000, false));
        assertNotNull(guard.takeRecovered());
        assertEquals(Action.NONE, guard.tick(8_000, false));
        assertNull(guard.takeRecovered());
    }
}
