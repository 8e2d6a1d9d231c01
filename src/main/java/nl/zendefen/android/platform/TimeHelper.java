/*
 * Sets the device's UTC wall-clock time by running a date binary under su and waiting for it to
 * finish.
 */
package nl.zendefen.android.platform;

import java.io.File;
import java.util.Locale;

import nl.zendefen.core.Logger;
import nl.zendefen.core.io.Utils;

class TimeHelper {

    private static final String logtag = "TimeHelper";

    private static final File exe_path = new File("/data/data/com.termux/files/usr/bin/date");

    public static void setUTCTime(long utcUnixTimeSeconds, long secondFractionNanoseconds) throws Exception {
        //  date -u -s "@946684801.123456789"

        String command = String.format(Locale.ENGLISH, "%s -u -s @%d.%09d", exe_path.getPath(), utcUnixTimeSeconds, secondFractionNanoseconds);
        Logger.debug(logtag, "Calling " + command);
        Process process = Runtime.getRuntime().exec(new String[] { "su", "-c", command });

        // waitFor blocks until the process exits. A nonzero exit code becomes an Exception that
        // carries up to 4096 characters of the process's error output.
        try {
            int exitCode = process.waitFor();

            if( exitCode != 0 )
                throw new Exception("Failed to set system time! " + Utils.readAllText(process.getErrorStream(), 4096, true));
        } finally {
            process.getOutputStream().close();
            process.getInputStream().close();
            process.getErrorStream().close();
        }

    }

}
