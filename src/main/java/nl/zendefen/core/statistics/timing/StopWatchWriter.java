/*
 * Writes stopwatch measurements as delimited text lines, one per measurement, to a writer, stream
 * or file. The options object picks the columns and builds both the header and every row in the
 * same fixed order, so rows line up with the header. The constructor writes the header once, each
 * notify appends one row under a lock, and close releases the writer only when this object owns
 * it.
 */
package nl.zendefen.core.statistics.timing;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import nl.zendefen.core.Logger;
import nl.zendefen.core.framework.observable.IObserver;

public class StopWatchWriter implements IObserver<StopWatch.StopWatchMeasurement>, AutoCloseable{
    private static final String logtag = "StopWatchWriter";

    static public class StopWatchWriterOptions {
        /**
         * Placed between the fields of both the header and the rows; the default comma gives
         * CSV-style output.
         */
        public String seperator = ",";
        public boolean writeHeader = true;
        public boolean writeTag = true;
        public boolean writeThreadId = true;
        public boolean writeStart = false;
        public boolean writeStop = false;
        public boolean writeElapsed = true;

        public StopWatchWriterOptions() {}

        /**
         * Same as the defaults except that the thread id column is dropped, giving the header
         * "event,elapsed_ns".
         */
        public static StopWatchWriterOptions createDurationOnly() {
            StopWatchWriterOptions opts = new StopWatchWriterOptions();
            opts.writeStart = false;
            opts.writeStop = false;
            opts.writeThreadId = false;
            opts.writeTag = true;
            opts.writeElapsed = true;
            opts.writeHeader = true;

            return opts;
        }

        public static StopWatchWriterOptions createFull() {
            StopWatchWriterOptions opts = new StopWatchWriterOptions();
            opts.writeStart = true;
            opts.writeStop = true;
            opts.writeThreadId = true;
            opts.writeTag = true;
            opts.writeElapsed = true;
            opts.writeHeader = true;

            return opts;
        }

        public String formatHeader() {
            List<String> fields = new ArrayList<String>();
            if(writeTag)
                fields.add("event");
            if(writeThreadId)
                fields.add("thread_id");
            if(writeStart)
                fields.add("start_ns");
            if(writeStop)
                fields.add("stop_ns");
            if(writeElapsed)
                fields.add("elapsed_ns");

            // An empty field list yields an empty string, so the header line is then just a
            // newline.
            return String.join(seperator, fields);
        }

        public String formatMeasurement(StopWatch.StopWatchMeasurement sw) {
            Objects.requireNonNull(sw);

            List<String> fields = new ArrayList<String>();

            if(writeTag)
                fields.add(sw.tag);
            if(writeThreadId)
                fields.add(String.valueOf(Thread.currentThread().getId()));
            if(writeStart)
                fields.add(Long.toString(sw.nanos_start));
            if(writeStop)
                fields.add(Long.toString(sw.nanos_stop));
            // With every column on, tag "load", start 1000 and stop 4500 give "load,<thread
            // id>,1000,4500,3500".
            if(writeElapsed)
                fields.add(Long.toString(sw.getElapsedTimeNanos()));

            return String.join(seperator, fields);
        }
    };

    private final StopWatchWriterOptions options;
    private Writer writer;
    private boolean ownsWriter;
    private final Object lock = new Object();

    public StopWatchWriter(Writer w, boolean ownsWriter, StopWatchWriterOptions options) throws IOException {
        this.writer = Objects.requireNonNull(w);
        this.options = Objects.requireNonNull(options);
        this.ownsWriter = ownsWriter;

        // Any IOException from writing the header propagates out of the constructor.
        if(options.writeHeader) {
            this.writer.write(options.formatHeader() + "\n");
        }
    }

    public StopWatchWriter(OutputStream os, Charset cs,
            boolean ownsWriter, StopWatchWriterOptions options) throws IOException {
        this(new OutputStreamWriter(os, cs), ownsWriter, options);
    }

    public StopWatchWriter(File f, Charset cs, boolean append,
            StopWatchWriterOptions options) throws IOException {
        // Streams opened here are always owned, so close also closes the file; with append false
        // an existing file is truncated.
        this(new FileOutputStream(f, append), cs, true, options);
    }

    public StopWatchWriter(String filename, Charset cs, boolean append,
            StopWatchWriterOptions options) throws IOException {
        this(new FileOutputStream(filename, append), cs, true, options);
    }


    @Override
    public void notify(StopWatch.StopWatchMeasurement new_data) {
        if(new_data == null) //Should not happen;
            return;

        try {
            // The lock keeps rows from concurrent notify calls whole, with no mixing within a
            // line.
            synchronized(lock) {
                if(writer == null)
                    return;
                // Nothing here flushes, so output sent through an OutputStreamWriter may stay
                // buffered until the writer is flushed or closed.
                writer.write(options.formatMeasurement(new_data) + "\n");
            }
        }catch(IOException e) {
            Logger.error(logtag, "Failed to write stopwatch measurement to file due to IO exception: " + e.getMessage());
        }
    }

    @Override
    public void notifyDone() {
        return;
    }

    @Override
    public void close() throws Exception {
        synchronized(lock) {
            if(writer != null) {
                // A writer supplied by the caller and not owned stays open for the caller to close.
                if(ownsWriter)
                    writer.close();
            }
            writer = null;
            ownsWriter = false;
        }
    }
}
