/*
 * Observer that converts each broadcast metadata set into a UTC timestamp plus a synthetic
 * Location and pushes both into one encoder; the end-of-stream notification is ignored.
 */
package nl.zendefen.multimedia.metadata.encoderupdaters;

import android.location.Location;

import java.util.Objects;

import nl.zendefen.core.framework.observable.IObserver;
import nl.zendefen.multimedia.metadata.IMetadataEncoder;
import nl.zendefen.multimedia.metadata.providers.BroadcastMetadataReceiver;

public class BroadcastMetadataEncoderUpdater implements IObserver<BroadcastMetadataReceiver.BroadcastMetadataSet> {
    public final IMetadataEncoder encoder;

    public BroadcastMetadataEncoderUpdater(IMetadataEncoder encoder) {
        this.encoder = Objects.requireNonNull(encoder);
    }

    @Override
    public void notify(BroadcastMetadataReceiver.BroadcastMetadataSet value) {
        if(value == null) return;
        Long millis = value.getUTCMillis();
        // Sets without a UTC time are dropped whole, so a location is never submitted without its
        // timestamp.
        if(millis == null) return;

        // The timestamp goes in before the location, and the Location carries the same millis as
        // its own time.
        encoder.submitTimestampMillisUTC(millis);
        // A set without a position gives its timestamp only.
        if(value.getLongitude() == null || value.getLatitude() == null) return;
        Location loc = new Location("AndroidBroadcast");
        loc.setTime(millis);
        loc.setLongitude(value.getLongitude().floatValue());
        loc.setLatitude(value.getLatitude().floatValue());
        encoder.submitLocation(loc);
    }

    @Override
    public void notifyDone() { }
}
