/*
 * Flushes a list of labelled writers; a failing one is reported through the callback and the
 * rest are still flushed. It never throws, so a periodic flush keeps running.
 */
package nl.zendefen.smartpano.mms.storage

import java.io.Flushable

class QuietFlusher(private val onFailure: (label: String, t: Throwable) -> Unit) {

    /** Null entries (files that are not open) are skipped. */
    fun flushAll(targets: List<Pair<String, Flushable?>>) {
        for ((label, target) in targets) {
            if (target == null) continue
            try {
                target.flush()
            } catch (t: Throwable) {
                try { onFailure(label, t) } catch (ignored: Throwable) { }
            }
        }
    }
}
