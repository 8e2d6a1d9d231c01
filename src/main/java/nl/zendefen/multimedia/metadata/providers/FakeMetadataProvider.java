/*
 * Runs a background thread that, every interval_millis, hands the encoder the current system time
 * as a UTC timestamp and then a Location at longitude 50, latitude 50. The constructor starts the
 * thread at once. start and stop share the volatile doRun flag and the thread field: stop clears
 * the flag, then joins the thread and drops it.
 */
package nl.zendefen.multimedia.metadata.providers;

import android.location.Location;

import java.util.Objects;

import nl.zendefen.core.Logger;
import nl.zendefen.multimedia.metadata.IMetadataEncoder;

public class FakeMetadataProvider implements Runnable
{
    private static final String logtag = "FakeMetadataProvider";

    private IMetadataEncoder meta_encoder;
    private long interval_millis;
    
    private Thread thread;
    /**
     * Volatile so the worker thread sees stop's write without locking; the loop reads it once per
     * round.
     */
    private volatile boolean doRun = false;

    @Override
    protected void finalize() throws InterruptedException
    {
        this.stop();
    }

    public void stop() throws InterruptedException
    {
        this.doRun = false;
        if(this.thread != null)
        {
            // The loop checks doRun only after its sleep, so this join can wait up to about one
            // interval_millis.
            this.thread.join();
            this.thread = null;
        }
    }

    public void start()
    {
        // Both conditions are needed: after stop, thread is null and a new thread is created.
        if(this.doRun && this.thread != null)
            return; // already running
        
        this.doRun = true;
        this.thread = new Thread(this, logtag);
        this.thread.start();
    }
    
    
    /** Constructs a new fake metadata provider, feeding the given metadata encoder */
    public FakeMetadataProvider(IMetadataEncoder meta_encoder, long interval_millis)
    {
        super();
        this.interval_millis = interval_millis;
        this.meta_encoder = Objects.requireNonNull(meta_encoder);
        this.start();
    }
    
    IMetadataEncoder getMetaEncoder() { return this.meta_encoder; }
    
    void setMetaEncoder(IMetadataEncoder meta_encoder)
    {
        this.meta_encoder = Objects.requireNonNull(meta_encoder);
    }
    
    
    @Override
    public void run()
    {
        // When run() is called directly on some other thread, not through start, it sets the flag
        // itself and loops on the caller's thread.
        if(Thread.currentThread() != this.thread)
            this.doRun = true;
        for(;this.doRun;)
        {
            try
            {
                // The timestamp goes first, then the location; an exception from either is logged
                // and the next round still runs.
                this.meta_encoder.submitTimestampMillisUTC(System.currentTimeMillis());
                final Location fake_location = new Location(logtag);
                fake_location.setLongitude(50d);
                fake_location.setLatitude(50d);
                meta_encoder.submitLocation(fake_location);
            }
            catch(Exception e)
            {
                Logger.error(logtag, "Got exception while notifying metadata encoder of metadata! " + e.getMessage());
            }
            
            try
            {
                Thread.sleep(this.interval_millis);
            }
            catch(InterruptedException ex)
            {
                throw new RuntimeException(ex);
            }
        }
    }
}
