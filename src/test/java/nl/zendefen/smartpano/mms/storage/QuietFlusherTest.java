/*
 * Checks that QuietFlusher flushes each labelled Flushable in list order, and that a failure goes
 * to its callback with the label instead of being thrown. It also checks that a null entry is
 * skipped and that the writers after a failing one are still flushed.
 */
package nl.zendefen.smartpano.mms.storage;

import static org.junit.Assert.assertEquals;

import java.io.Flushable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.Pair;
import kotlin.Unit;

import org.junit.Test;

public class QuietFlusherTest {
    @Test
    public void flushesEveryWriterAndReportsTheFailingOne() {
        List<String> flushed = new ArrayList<>();
        List<String> failed = new ArrayList<>();
        // The callback gets the label and the Throwable; it returns Unit because it is a Kotlin
        // function type.
        QuietFlusher flusher = new QuietFlusher((label, t) -> {
            failed.add(label + ": " + t.getMessage());
            return Unit.INSTANCE;
        });
        Flushable broken = () -> { throw new IOException("disk gone"); };

        flusher.flushAll(Arrays.asList(
                new Pair<String, Flushable>("smd log", () -> flushed.add("smd log")),
                new Pair<String, Flushable>("gps log", broken),
                new Pair<String, Flushable>("not open", null),
                new Pair<String, Flushable>("frame bookkeeping", () -> flushed.add("frame bookkeeping"))));

        // The entry after the failing one and the null one is still flushed, and in order.
        assertEquals(Arrays.asList("smd log", "frame bookkeeping"), flushed);
        assertEquals(Arrays.asList("gps log: disk gone"), failed);
    }
}
