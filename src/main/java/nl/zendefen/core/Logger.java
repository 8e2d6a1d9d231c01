/*
 * Forwards log messages to registered Java listeners and then to the native logger, and manages
 * native log output files. Its static block calls API.initialize so the native methods are bound
 * before any log call. All level helpers funnel into writeLog, which notifies listeners in
 * registration order, ignores anything they throw and then passes the numeric level to native
 * code. registerLogFile returns a handle whose close or finalization releases the native file.
 */
package nl.zendefen.core;

import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

public class Logger {

    public enum LogLevel {
        Error(0),
        Warning(1),
        Fixme(2),
        Info(3),
        DebugInfo(4),
        DebugTrace(5);

        public final int value;

        LogLevel(int value) {
            this.value = value;
        }
    }

    public static interface LogListener {
        /**
         * fullMessage is null when one of the shorter overloads was used.
         */
        public void onLog(LogLevel level, String component, String message, String fullMessage);
    }

    /**
     * Copy-on-write lets listeners be added or removed, even from inside onLog, while writeLog
     * iterates over a snapshot.
     */
    private static final CopyOnWriteArrayList<LogListener> listeners;

    private static native long addOutputFile(String filePath, boolean purgeFirst);
    private static native void closeOutputFile(long handle);
    private static native void writeLog(int level, String component, String what, String fullMessage);

    static {
        try {
            API.initialize();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        listeners = new CopyOnWriteArrayList<>();
    }

    private Logger() {}

    public static void addListener(LogListener listener) {
        // Null is ignored, and addIfAbsent keeps an equal listener from being registered twice.
        if (listener != null) listeners.addIfAbsent(listener);
    }

    public static void removeListener(LogListener listener) {
        listeners.remove(listener);
    }

    public static void writeLog(LogLevel level, String component, String what, String fullMessage) {
        for (LogListener listener : listeners) {
            // A failing listener is ignored so it cannot stop other listeners or the native write.
            try {
                listener.onLog(level, component, what, fullMessage);
            } catch (Throwable ignore) {

            }
        }
        // Resolves to the native overload through the int level argument.
        writeLog(level.value, component, what, fullMessage);
    }

    public static void writeLog(LogLevel level, String component, String what) {
        writeLog(level, component, what, null);
    }

    public static void error(String component, String message, String details) {
        writeLog(LogLevel.Error, component, message, details);
    }

    public static void error(String component, String message) {
        error(component, message, null);
    }

    public static void warning(String component, String message, String details) {
        writeLog(LogLevel.Warning, component, message, details);
    }

    public static void warning(String component, String message) {
        warning(component, message, null);
    }

    public static void info(String component, String message, String details) {
        writeLog(LogLevel.Info, component, message, details);
    }

    public static void info(String component, String message) {
        info(component, message, null);
    }

    public static void debug(String component, String message, String details) {
        writeLog(LogLevel.DebugInfo, component, message, details);
    }

    public static void debug(String component, String message) {
        debug(component, message, null);
    }

    /** Registers a native log output file and returns an AutoCloseable handle that closes
     * the output file again when it is closed. */
    public static AutoCloseable registerLogFile(String path, boolean truncate) {
        final long handle = addOutputFile(Objects.requireNonNull(path), truncate);
        // The native side returns 0 when it could not add the file.
        if (handle == 0) throw new RuntimeException("Failed to add log file for unknown reasons!");
        return new AutoCloseable() {
            private long nativeHandle = handle;

            @Override
            public void close() throws Exception {
                // nativeHandle is zeroed after the first close, so a repeated close or a later
                // finalize does not close the native file again.
                if (nativeHandle != 0) {
                    closeOutputFile(handle);
                }
                nativeHandle = 0;
            }

            @Override
            protected void finalize() {
                try {
                    close();
                } catch (Exception ignore) {}
            }
        };
    }

}
