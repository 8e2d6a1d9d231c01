/*
 * Provides the core ISystemTimeApi on Android. It exposes the boot-relative elapsed-time clock and
 * delegates setting the wall clock to TimeHelper, which runs through su.
 */
package nl.zendefen.android.platform;

import nl.zendefen.android.timing.clocks.ElapsedRealTime;
import nl.zendefen.core.platform.ISystemTimeApi;
import nl.zendefen.core.timing.clocks.Clock;

public class AndroidSystemTime implements ISystemTimeApi {

    // general idea:
    // AndroidSystemTime is a platform implementation utility. It performs some platform specific stuff for implementing generic core interfaces.
    // Related core platform interface: ISystemTimeApi.

    public AndroidSystemTime() {
    }

    // ---------------------------------------- ISystemTimeApi ----------------------------------------

    @Override
    public Clock[] getPlatformClocks() {
        // Each call builds a new nanosecond ElapsedRealTime clock rather than reusing a stored
        // one.
        return new Clock[] {
            ElapsedRealTime.getNanoseconds(),
        };
    }

    @Override
    public void setSystemTime(long utcUnixTimeSeconds, long secondFractionNanoseconds) throws Exception{

        TimeHelper.setUTCTime(utcUnixTimeSeconds, secondFractionNanoseconds);
    }
}
