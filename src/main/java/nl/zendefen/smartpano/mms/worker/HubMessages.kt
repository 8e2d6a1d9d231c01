/*
 * Keeps a synchronized list of status-and-text messages. `add` replaces any entry with equal text
 * and stamps an expiry from the caller's clock. `take` returns every remaining entry in insertion
 * order and marks it shown, dropping only entries already shown whose expiry lies behind `nowMs`.
 * Both methods take the time as a parameter, so callers must pass readings of one clock to both.
 */
package nl.zendefen.smartpano.mms.worker

/**
 * The hub messages shown in the app. A message stays for at least `validityMs` from the moment it
 * was added, and is always returned at least once before it is cleared.
 */
internal class HubMessages<S> {

    /** A message; after [untilMs] it may be cleared once it has been shown. */
    private class Entry<S>(val status: S, val text: String, val untilMs: Long) {
        var shown = false
    }

    private val entries = ArrayList<Entry<S>>()

    /** Adds a message; a message with the same text is replaced by the new one. */
    @Synchronized
    fun add(status: S, text: String, validityMs: Long, nowMs: Long) {
        entries.removeAll { it.text == text }
        // A negative validity counts as zero, so the entry expires at `nowMs` but still survives
        // one `take`.
        entries.add(Entry(status, text, nowMs + maxOf(validityMs, 0L)))
    }

    /**
     * The messages to show right now; removes the ones that already were shown and whose
     * validity has passed. A new message is always returned at least once.
     */
    @Synchronized
    fun take(nowMs: Long): List<Pair<S, String>> {
        val shown = ArrayList<Pair<S, String>>()
        val iterator = entries.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            // Strictly greater: an entry whose `untilMs` equals `nowMs` is returned once more.
            if (entry.shown && nowMs > entry.untilMs) {
                iterator.remove()
            } else {
                shown.add(entry.status to entry.text)
                entry.shown = true
            }
        }
        return shown
    }
}
