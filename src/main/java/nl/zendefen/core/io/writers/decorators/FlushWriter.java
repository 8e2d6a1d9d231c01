/*
 * Decorates a Writer so that each write may be followed by a flush, decided by an AutoFlushMode.
 * Always flushes after every write. CountBased flushes once the characters written since the last
 * flush reach a threshold. TimeBased flushes once that many milliseconds have passed since the
 * last flush. write adds len to bytesWritten and asks needsFlush, which compares against lastFlush
 * plus flushThreshold; flush forwards to the wrapped writer and then moves lastFlush to the
 * current count or clock. setFlushMode resets lastFlush and loads a default threshold, so it must
 * be called before setFlushThreshold.
 */
package nl.zendefen.core.io.writers.decorators;

import java.io.IOException;
import java.io.Writer;
import java.util.Objects;

import nl.zendefen.core.io.enums.AutoFlushMode;

/**
 * A {@link java.io.Writer} decorator that can optionally flush the underlying stream after writing content.
 * The writer can be set to one of several flush modes, the most simplest being always flush i.e. a regular
 * Writer. Additionally a less agressive flush mode could be set that can be more useful on low-memory embedded
 * platforms that write many files, in these configurations we want to avoid the overhead of flushing having a
 * negative impact on performance. However if we don't want to reliably flush either we cannot assume that the
 * JVM or platform is flushing either (i.e. in case the JVM crashes or the platform gets violently powered off
 * we may have lost data!) so a compromize is found by allowing you to define a flush threshold (you can set this
 * value in terms of bytes or millis in the time stamp) to get a good balance between performance and reliability
 * that should work well on the majority of your platforms. By default we assume a 4 kb disk block and
 * 5 minute interval as reasonable defaults that should fit in a wide variety of use cases, but your mileage may vary
 * so caution is advised!
 * @see Writer
 */
public class FlushWriter extends Writer {

    /**
     * CountBased default, counted in chars passed to write rather than encoded bytes.
     */
    public static final long DEFAULT_THRESHOLD_BYTES = 4096;
    /**
     * TimeBased default in milliseconds, 300000 ms being five minutes.
     */
    public static final long DEFAULT_THRESHOLD_MILLIS = 300000;

    /**
     * Wraps the writer in a {@link FlushWriter} if the parameter is a non-null reference to a Writer
     * instance that is not already a FlushWriter instance. The writer is assumed to be flushed on every invocation.
     * @param writer the writer instance to wrap.
     * @return the possibly newly allocated FlushWriter instance, or the input parameter if it was already a FlushWriter.
     */
    public static Writer wrapIfNotFlusher(Writer writer) {
        Objects.requireNonNull(writer);
        // An existing FlushWriter is returned as is, keeping its mode and threshold; any other
        // writer gets a new wrapper in Always mode.
        if (writer instanceof FlushWriter) {
            return writer;
        }
        return new FlushWriter(writer);
    }

    /**
     * Holds the underlying writer we are wrapping
     */
    private Writer mWriter;

    /**
     * Specifies when the writer should be flushed to disk
     */
    private AutoFlushMode flushMode = AutoFlushMode.Always;

    /**
     * Specifies the value that we should reach before flushing
     * depending on the chosen flush mode, so if we select bytewise the writer will keep writing
     * untill the threshold has been reached. Otherwise in case of the time-stamp we use the timestamp from
     * the last flush as the starting point. This field should be set to zero if you wish to flush on every operation
     */
    private long flushThreshold = 0;

    /**
     * Holds the point (in either bytes or millis depending on the flushmode) at which the previous flush happened,
     * the next flush is due once this value plus the threshold has been reached.
     */
    private long lastFlush = 0;

    /**
     * Specifies the amount of bytesWritten that have written, the motivation is the same as {@link #lastFlush}
     */
    private long bytesWritten = 0;

    /**
     * Creates a new FlushWriter instance wrapping the writer passed to it,
     * by default the writer will flush on every write i.e. it behaves like a normal writer!
     * @param writer the writer to wrap
     */
    public FlushWriter(Writer writer) {
        this.mWriter = Objects.requireNonNull(writer);
    }

    /**
     * Checks whether a flush is necessary
     */
    private boolean needsFlush() {

        boolean needsFlush = true;

        // Check doFlush setting
        switch (this.flushMode) {
            case Always:
                // always needs to be flushed (important the default case above is set to true!)
                break;
            case CountBased:
                // Example with threshold 4096 and lastFlush 0: writes totalling 4000 chars give
                // 4000 < 4096 and skip the flush; one more 200-char write reaches 4200, so it
                // flushes, lastFlush becomes 4200 and the next mark is 8296.
                if (this.bytesWritten < (this.lastFlush+this.flushThreshold)) {
                    needsFlush = false;
                }
                break;
            case TimeBased:
                // Right after setFlushMode resets lastFlush to 0 the clock is far above 0 +
                // threshold, so the first write in TimeBased mode flushes at once and starts the
                // interval from then.
                if ((System.currentTimeMillis()) < (this.lastFlush+this.flushThreshold)) {
                    needsFlush = false;
                }
                break;
            default:
                throw new IllegalArgumentException("Illegal flush mode!");
        }

        return needsFlush;
    }

    @Override
    public void write(char[] cbuf, int off, int len) throws IOException {

        Objects.requireNonNull(cbuf);
        // Only the upper bound of the range is checked here, and a range past the array end raises
        // IllegalArgumentException rather than IndexOutOfBoundsException.
        if (len > (cbuf.length - off)) {
            throw new IllegalArgumentException("Offset/Length out of range!");
        }

        this.mWriter.write(cbuf, off, len);
        // Counted only after the wrapped write returns, so a write that throws does not advance
        // the count.
        this.bytesWritten += len;
        if (this.needsFlush()) {
            // Calls the overridable flush, so subclasses that extend flush also act on automatic
            // flushes.
            this.flush();
        }
    }

    @Override
    public void flush() throws IOException {
        this.mWriter.flush();

        switch (this.flushMode) {
            case CountBased:
                this.lastFlush = this.bytesWritten;
                break;
            case TimeBased:
                this.lastFlush = System.currentTimeMillis();
                break;
            default:
                break;
        }
    }

    @Override
    public void close() throws IOException {

        // A second close finds mWriter null and does nothing.
        if (this.mWriter != null) {
            this.flush();
            this.mWriter.close();
        }
        this.mWriter = null;
    }

    public long getFlushThreshold() {
        return this.flushThreshold;
    }

    public void setFlushThreshold(long threshold) {
        this.flushThreshold = threshold;
    }

    public AutoFlushMode getFlushMode() {
        return this.flushMode;
    }

    public void setFlushMode(AutoFlushMode mode) {

        // Re-selecting the current mode returns here and keeps threshold and lastFlush; a null
        // mode fails this equals test and then throws NullPointerException from requireNonNull,
        // leaving the mode unchanged.
        if (this.flushMode.equals(mode)) {
            return;
        }

        this.flushMode = Objects.requireNonNull(mode);
        // bytesWritten keeps its running total, so in CountBased mode the first write after
        // switching flushes as soon as that total reaches the threshold.
        this.lastFlush = 0;

        // Auto configure block size, we recommend setting this to the real disk block size for your disks
        switch (mode) {
            // Switching mode overwrites any threshold set earlier; Always keeps the old threshold,
            // which needsFlush ignores in that mode.
            case CountBased:
                this.setFlushThreshold(DEFAULT_THRESHOLD_BYTES);
                break;
            case TimeBased:
                this.setFlushThreshold(DEFAULT_THRESHOLD_MILLIS); // 5 minutes
                break;
            default:
                break;
        }
    }
}
