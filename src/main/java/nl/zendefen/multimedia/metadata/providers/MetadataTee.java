/*
 * Forwards each timestamp, location, sensor event and PTS value to every registered encoder, in
 * the order they were added. One lock guards the encoder list for both forwarding and add/remove,
 * so a change waits until the current forward has reached every encoder. The tee produces no
 * output of its own: getMediaFormat and encodeData log and return null, and feedLabpanoData
 * returns false.
 */
package nl.zendefen.multimedia.metadata.providers;

import android.hardware.SensorEvent;
import android.location.Location;
import android.media.MediaFormat;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import nl.zendefen.core.Logger;
import nl.zendefen.multimedia.metadata.IMetadataEncoder;

/**
 * A MetadataTee can maintain an arbitrary amount of parallel metadata encoders. It forwards
 * each metadata submission to all registered metadata encoders.
 */
public class MetadataTee implements IMetadataEncoder
{
    private static final String logtag = "MetadataTee";
    /**
     * Held for the whole forwarding loop, so the list is never changed while being iterated.
     */
    private final Object lock = new Object();
    private List<IMetadataEncoder> encoders = new ArrayList<>();
    
    @Override
    public MediaFormat getMediaFormat()
    {
        Logger.error(logtag, "Unsupported call to MetadataTee.getMediaFormat! This indicates a logic error");
        return null;
    }

    @Override
    public void submitTimestampMillisUTC(double timestampMillis)
    {
        synchronized(lock)
        {
            // If one encoder throws, the encoders after it in the list miss this submission.
            for(IMetadataEncoder tee : this.encoders)
                tee.submitTimestampMillisUTC(timestampMillis);
        }
    }

    @Override
    public void submitLocation(Location location)
    {
        // Null locations and sensor events are dropped before the lock, so no encoder receives
        // null; timestamps and PTS are primitives and need no check.
        if(location == null)
        {
            Logger.error(logtag, "Null Location submitted to MetadataTee! Not forwarding...");
            return;
        }
        
        synchronized(lock)
        {
            for(IMetadataEncoder tee : this.encoders)
                tee.submitLocation(location);
        }
    }

    @Override
    public void submitSensorEvent(SensorEvent event)
    {
        if(event == null)
        {
            Logger.error(logtag, "Null SensorEvent submitted to MetadataTee! Not forwarding...");
            return;
        }
        
        synchronized(lock)
        {
            for(IMetadataEncoder tee : this.encoders)
                tee.submitSensorEvent(event);
        }
    }

    @Override
    public void setPTSMicros(long ptsMicros)
    {
        synchronized(lock)
        {
            for(IMetadataEncoder tee : this.encoders)
                tee.setPTSMicros(ptsMicros);
        }
    }

    @Override
    public boolean feedLabpanoData()
    {
        Logger.warning(logtag, "TODO: Figure out what to do with the MetadataTee.allowsForeignData method");
        // Always false, whatever encoders are registered.
        return false;
    }

    @Override
    public ByteBuffer encodeData()
    {
        Logger.error(logtag, "Unsupported call to MetadataTee.encodeData! This indicates logic errors");
        return null;
    }
    
    /** Adds this target encoder to the tee. The metadata is fed to all current encoders in here,
     * in the order they were added. */
    public void addMetaEncoder(IMetadataEncoder encoder)
    { synchronized(lock) { this.encoders.add(encoder); } }
    
    /** Removes this metadata encoder from the tee. */
    public void removeMetaEncoder(IMetadataEncoder encoder)
    { synchronized(lock) { this.encoders.remove(encoder); } }
}
