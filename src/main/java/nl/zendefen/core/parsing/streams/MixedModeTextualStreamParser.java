/*
 * Turns a line-oriented ASCII stream into parsed data strings. Each parse call reads one line and
 * offers it to the registered IDataStringParser instances in list order until one returns a
 * non-null result, which is then sent to the observable. A parser with a preamble only sees lines
 * that contain it, cut to start at it. parse returns 1 for a parsed line, 0 when no parser
 * accepted it, and -1 at end of stream or after requestStop.
 */
package nl.zendefen.core.parsing.streams;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import nl.zendefen.core.Logger;
import nl.zendefen.core.framework.observable.IObservable;
import nl.zendefen.core.framework.observable.SimpleObservable;
import nl.zendefen.core.parsing.exceptions.FrameParserException;
import nl.zendefen.core.parsing.strings.IDataString;
import nl.zendefen.core.parsing.strings.IDataStringParser;
import nl.zendefen.core.utils.Text;

/**
 * Mux for a number of textual stream parsers. This allows all kinds of mixed textual
 * feeds to be decoded together.
 */
public class MixedModeTextualStreamParser implements IStreamParser {
    private static final String logtag = "MixedModeTextualStreamParser";

    private InputStream stream;
    private BufferedReader reader;
    private boolean ownsInput;
    private volatile boolean abort_requested = false;

    private final List<IDataStringParser> parsers = new ArrayList<>();
    private SimpleObservable<IDataString> observable = new SimpleObservable<>();

    /**
     * This returns the live list, so callers can add, remove or reorder parsers and change which
     * one gets a line first.
     */
    public List<IDataStringParser> getParsers() { return parsers; }

    public MixedModeTextualStreamParser(final Collection<IDataStringParser> desired_parsers) {
        Objects.requireNonNull(desired_parsers);
        if (desired_parsers.isEmpty())
            throw new IllegalArgumentException("Cannot create MixedModeTextualStreamParser from empty parsers collection!");
        parsers.addAll(desired_parsers);
    }

    @Override
    public void setStream(InputStream stream, boolean inputOwner) {
        if (stream == this.stream) return;

        if (this.stream != null) {
            try {
                close();
            } catch (Exception ex) {
                Logger.error(logtag, "Got exception while attempting to dispose existing stream in MixedModeTextualStreamParser! " + ex.toString());
            }
        }

        this.stream = Objects.requireNonNull(stream);
        // Replacing the stream also replaces this reader, so any characters it had buffered from
        // the old stream are discarded.
        this.reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.US_ASCII)); // readLine will discard all line endings for us...
        this.ownsInput = inputOwner;
    }

    @Override
    public int parse() throws IOException, FrameParserException {
        if (abort_requested) return -1;

        final String readLine = reader.readLine();

        // A null from readLine means end of stream, reported with the same -1 as an abort.
        if (readLine == null) return -1;

        String line = Text.trimEnd(readLine, "\r\n");

        IDataString parsedDataString = null;

        // Try all the parsers to see which one can and will parse this
        for (IDataStringParser parser : parsers) {
            String candidate = line;

            final String preamble = parser.getPreamble();

            if (preamble != null && !preamble.isEmpty()) {
                // For preamble "$" and line "xx$GPGGA,...", the index is 2, so this parser gets
                // "$GPGGA,..." and 2 characters are reported as dropped.
                final int idxPreamble = candidate.indexOf(preamble);

                if (idxPreamble < 0) continue; // This can't possibly be data for this parser

                if (idxPreamble > 0) {
                    candidate = line.substring(idxPreamble);
                    Logger.warning(logtag, "Dropped " + idxPreamble + " characters before data string " + line);
                }
            }

            // We actually call parse even though our line
            // may not contain the appropriate preamble, allowing
            // for implementations to be able to parse data without
            // preambles.
            // This expects parser implementations to not faceplant
            // when a random string of characters is passed to them.
            try {
                parsedDataString = parser.parse(candidate);
            } catch (FrameParserException | IOException ex) {
                throw ex;
            } catch (Exception ex) {
                Logger.error(logtag, "Got exception while parsing string data " + line + "! " + ex.toString());
            }
            // The first parser with a non-null result wins, and later parsers never see the line.
            if (parsedDataString != null) break;
        }//for parsers

        if (parsedDataString == null) {
            Logger.warning(logtag, "No parser could parse input string " + line);
            return 0;
        }

        // observable is never null here: it starts as a new SimpleObservable, and setObservable
        // rejects null.
        observable.notifyObservers(parsedDataString);
        return 1; // we only parse a single object
    }

    @Override
    public void requestStop() {
        abort_requested = true;
    }

    @Override
    public void close() throws Exception {
        // Closing the BufferedReader also closes the wrapped stream, so it is done only when the
        // stream is owned.
        if (reader != null && ownsInput) {
            reader.close();
        }
        reader = null;
        stream = null;
        ownsInput = false;
    }

    /**
     * Prevents external code from attaching broadcast data methods
     */
    public IObservable<IDataString> getObservable() {
        return observable;
    }

    public void setObservable(SimpleObservable<IDataString> obs) {
        observable = Objects.requireNonNull(obs);
    }
}
