package nl.zendefen.multimedia.metadata.providers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import nl.zendefen.core.Logger;
import nl.zendefen.core.framework.observable.IObservable;
import nl.zendefen.core.framework.observable.SimpleObservable;
import nl.zendefen.core.nmea.exceptions.NMEAGeneralException;
import nl.zendefen.core.nmea.messages.NMEAMessage;
import nl.zendefen.core.nmea.messages.ZDAMessage;
import nl.zendefen.core.nmea.messages.custom.NFMessage;
import nl.zendefen.core.nmea.messages.custom.SFMessage;
import nl.zendefen.smartpano.mms.worker.enums.PreferredGPSSource;

/**
 * A BroadcastReceiver subclass dedicated to receiving and processing
 * the data received from other broadcasting applications on this device.
 */
public class BroadcastMetadataReceiver extends BroadcastReceiver
                                       implements AutoCloseable
{
    private static final String logtag = "BroadcastMetadataReceiver";

    /**
     * The name of the broadcast on Android's global event bus that ZendeFen broadcasts GPS
     * information on
     */
    public static final String GPS_DATA_INTENT_NAME = "smdgpsbroadcast";

    private static final IntentFilter DEFAULT_INTENTFILTER =
            new IntentFilter(GPS_DATA_INTENT_NAME);

    private final SimpleObservable<BroadcastMetadataSet> observable_priv =
            new SimpleObservable<BroadcastMetadataSet>();

    /**
     * Generic IObservable to observe the global broadcast channel
     */
    public final IObservable<BroadcastMetadataSet> observable = observable_priv;

    private final Object last_data_lock = new Object();
    private final Map<String, BroadcastMetadataSet> last_data =
            new HashMap<String, BroadcastMetadataSet>();

    private Context context;

    /**
     * Constructs a BroadcastMetadataReceiver subscribing to the default Android broadcast channel
     * @param context the activity context that instantiated this BroadcastMetadataReceiver object
     */
    public BroadcastMetadataReceiver(Context context)
    {
        super();
        this.context = Objects.requireNonNull(context);
        context.registerReceiver(this, DEFAULT_INTENTFILTER);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        try
        {
            if(!Objects.equals(intent.getAction(), GPS_DATA_INTENT_NAME))
                return;
            
            // received data on broadcast
            Bundle datablob = intent.getExtras();
            if(datablob == null || datablob.size() <= 0)
                Logger.warning(logtag, "Got null or empty bundle from some other application's GPS broadcast!");
            else
                this.publish(datablob);
        }
        catch(Exception e)
        {
            // catch everything so that errors never escape the broadcast receiver thread
            Log.e(logtag, "Got fatal error on broadcast receiver thread: " + e.toString());
        }
    }

    /**
     * Processes and publishes incoming broadcast data bundles to this object's observers
     * @param datablob the data blob received from a broadcasting application
     */
    public void publish(Bundle datablob)
    {
        BroadcastMetadataSet data = new BroadcastMetadataSet(Objects.requireNonNull(datablob));
        String source_id = data.getSourceWorkerID();
        
        synchronized(this.last_data_lock)
        {
            this.last_data.put(source_id, data);
        }
        
        this.observable_priv.notifyObservers(data);
    }

    /** unregisters this broadcast/intent receiver from the OS */
    public void close() throws Exception
    {
        if(context != null)
            this.context.unregisterReceiver(this);
        this.context = null;
    }

    /**
     * Returns a map with the last broadcast data set received from each worker that broadcasts
     * data on global broadcast.
     * @return a map with last broadcast data set received from each worker that broadcasts data on global broadcast
     */
    public Map<String, BroadcastMetadataSet> getLastBroadcastData()
    {
        synchronized(this.last_data_lock)
        {
            Map<String, BroadcastMetadataSet> result = new HashMap<String, BroadcastMetadataSet>();
            for(String id : last_data.keySet())
                result.put(id, last_data.get(id));
            return result;
        }
    }
    
    /**
     * Returns a data set representing the best available elements from all received broadcasts on global broadcast.
     * @param preferred_gps_sources the ordering in which data should be taken from each data provider
     *                              (when two are present, the one occurring earlier in the ordering shall be preferred in the result set.)
     */
    public AggregateBroadcastMetadatataSet getAggregationSet(PreferredGPSSource[] preferred_gps_sources)
    {
        if(preferred_gps_sources == null)
            preferred_gps_sources = new PreferredGPSSource[0];
        
        IBroadcastMetadataSet[] sources;
        synchronized(this.last_data_lock)
        {
            sources = last_data.values().<IBroadcastMetadataSet>toArray(new IBroadcastMetadataSet[0]);
        }
        
        return new AggregateBroadcastMetadatataSet(sources, preferred_gps_sources);
    }
    
    
    
    
    /**
     * Interface used to let BroadcastMetadataReceiver data sets also be used by infastructure
     * that uses more abstract datastorage, such as {@link AggregateBroadcastMetadatataSet}.<br><br>
     * This inferface will allow inspection of all the elements that could be provided in a broadcast.<br>
     * If any of these elements are not supplied in a broadcast, the respective getter will return <code>null</code>.
     */
    public static interface IBroadcastMetadataSet
    {
        /**
         * Returns the latest known longitude
         * @return the latest known longitude
         */
        public Float getLongitude();
        
        /**
         * Returns the latest known latitude
         * @return the latest known latitude
         */
        public Float getLatitude();
        
        /**
         * Returns the gps-reckoned altitude.
         * @return the gps-reckoned altitude.
         */
        public Float getAltitude();
        
        /**
         * The known fix quality.
         * @return The known fix quality
         */
        public Integer getGPSFixQuality();
        
        /**
         * Returns the last known Horizontal Dilution Of Precision (HDOP). Lower values are desirable.
         * @return The last known Horizontal Dilution Of Precision (HDOP)
         */
        public Float getGPSHDOP();
        
        /** Returns the last known UTC date and time as UNIX time, in milliseconds.
         * @return The last known UTC date and time as UNIX time
         */
        public Long getUTCMillis();
        
        /**
         * The number of satellites providing fixes at this moment.
         * @return The number of satellites providing fixes at this moment.
         */
        public Integer getSatelliteCount();
        
        /**
         * The System Epoch Milliseconds (see System.currentTimeMillis) at which the last PPS signal
         * was cycled. From this, the total elapsed milliseconds since the last PPS can be calculated
         * using <code>System.currentTimeMillis() - getLastPPSSystemMillis()</code>.<br><br>
         * <b>Warning!</b> This property may return <code>null</code> and no milliseconds
         * data should be used if this is the case! UTC Seconds should be used instead!
         * @return the system epoch milliseconds at which the last PPS signal was cycled
         */
        public Long getLastPPSSystemMillis();
        
        /**
         * Returns the raw not-fused packet string
         * @return the raw not-fused packet string
         * @see #getNotFusedPacket
         */
        public String getNotFusedString();
        
        /**
         * Returns the raw sensor-fused packet string
         * @return the raw sensor-fused packet string
         * @see #getSensorFusedPacket
         */
        public String getSensorFusedString();
        
        /**
         * Returns the raw ZDA message string
         * @return the raw ZDA message string
         * @see #getZDAMessage
         */
        public String getZDAMessageString();
        
        /**
         * Returns the source worker id string
         * @return the source worker id string
         */
        public String getSourceWorkerID();
        
        
        
        
        /**
         * Returns the NF packet supplied in a broadcast
         * or <code>null</code> if no such packet was supplied in the broadcast
         * @return the NF packet supplied in a broadcast
         */
        public default NFMessage getNotFusedPacket() throws NMEAGeneralException
        {
            String raw = this.getNotFusedString();
            if(raw == null)
                return null;
            else
                return (NFMessage)NMEAMessage.parse(raw, false);
        }
        
        /**
         * Returns the SF packet supplied in a broadcast
         * or <code>null</code> if no such packet was supplied in the broadcast
         * @return the SF packet supplied in a broadcast
         */
        public default SFMessage getSensorFusedPacket() throws NMEAGeneralException
        {
            String raw = this.getSensorFusedString();
            if(raw == null)
                return null;
            else
                return (SFMessage)NMEAMessage.parse(raw, false);
        }
        
        /**
         * Returns the ZDA NMEA message supplied in a broadcast
         * or <code>null</code> if no such packet was supplied in the broadcast
         * @return the ZDA NMEA message supplied in a broadcast
         */
        public default ZDAMessage getZDAMessage() throws NMEAGeneralException
        {
            String raw = this.getZDAMessageString();
            if(raw == null)
                return null;
            else
                return (ZDAMessage)NMEAMessage.parse(raw, false);
        }
        
        /**
         * Convenience snippet to extract the utc timestamp <code>date</code> from the UTC Millis timestamp
         * @return the utc timestamp <code>date</code> from the UTC Millis timestamp
         */
        public default Date getUTCDateTime()
        {
            Long millis = this.getUTCMillis();
            if(millis == null)
                return null;
            return new Date(millis);
        }
    }
    
    
    
    
    /**
     * Data class holding a sample of processed data from arbitrary broadcast messages on
     * the global broadcast channel.
     */
    public static class BroadcastMetadataSet implements IBroadcastMetadataSet
    {
        public static final String KEY_GPS_LONGITUDE = "gps_longitude";
        public static final String KEY_GPS_LATITUDE = "gps_latitude";
        public static final String KEY_GPS_ALTITUDE = "gps_altitude";
        public static final String KEY_GPS_FIX_QUALITY = "gps_fix_quality";
        public static final String KEY_GPS_HDOP = "gps_hdop";
        public static final String KEY_UTC_MILLIS = "utc_millis";
        public static final String KEY_GPS_SATELLITE_COUNT = "gps_satellite_count";
        public static final String KEY_LAST_PPS_SYSTEM_MILLIS = "pps_last_system_millis";
        public static final String KEY_NMEA_NF = "nmea_nf";
        public static final String KEY_NMEA_SF = "nmea_sf";
        public static final String KEY_NMEA_ZDA = "nmea_zda";
        public static final String KEY_WORKER_ID = "worker_id";
        
        Bundle bundle;
        public BroadcastMetadataSet(Bundle bundle) { this.bundle = Objects.requireNonNull(bundle); }

        public Float getLongitude()
        {
            if(!bundle.containsKey(KEY_GPS_LONGITUDE)) return null;
            return bundle.getFloat(KEY_GPS_LONGITUDE);
        }

        public Float getLatitude()
        {
            if(!bundle.containsKey(KEY_GPS_LATITUDE)) return null;
            return bundle.getFloat(KEY_GPS_LATITUDE);
        }

        public Float getAltitude()
        {
            if(!bundle.containsKey(KEY_GPS_ALTITUDE)) return null;
            return bundle.getFloat(KEY_GPS_ALTITUDE);
        }

        public Integer getGPSFixQuality()
        {
            if(!bundle.containsKey(KEY_GPS_FIX_QUALITY)) return null;
            return bundle.getInt(KEY_GPS_FIX_QUALITY);
        }

        public Float getGPSHDOP()
        {
            if(!bundle.containsKey(KEY_GPS_HDOP)) return null;
            return bundle.getFloat(KEY_GPS_HDOP);
        }

        public Long getUTCMillis()
        {
            if(!bundle.containsKey(KEY_UTC_MILLIS)) return null;
            return bundle.getLong(KEY_UTC_MILLIS);
        }

        public Integer getSatelliteCount()
        {
            if(!bundle.containsKey(KEY_GPS_SATELLITE_COUNT)) return null;
            return bundle.getInt(KEY_GPS_SATELLITE_COUNT);
        }

        public Long getLastPPSSystemMillis()
        {
            if(!bundle.containsKey(KEY_LAST_PPS_SYSTEM_MILLIS)) return null;
            return bundle.getLong(KEY_LAST_PPS_SYSTEM_MILLIS);
        }
        
        public String getNotFusedString()
        {
            if(!bundle.containsKey(KEY_NMEA_NF)) return null;
            return bundle.getString(KEY_NMEA_NF);
        }

        public String getSensorFusedString()
        {
            if(!bundle.containsKey(KEY_NMEA_SF)) return null;
            return bundle.getString(KEY_NMEA_SF);
        }

        public String getZDAMessageString()
        {
            if(!bundle.containsKey(KEY_NMEA_ZDA)) return null;
            return bundle.getString(KEY_NMEA_ZDA);
        }

        public String getSourceWorkerID()
        {
            if(!bundle.containsKey(KEY_WORKER_ID)) return null;
            return bundle.getString(KEY_WORKER_ID);
        }
    }
    
    
    
    
    public static class AggregateBroadcastMetadatataSet implements IBroadcastMetadataSet
    {
        private final IBroadcastMetadataSet[] internal_sets;

        /**
         * Returns the sets array sorted in order of preference (most preferred source first),
         * as specified by the second argument
         * @param sets a list of data frames, in arbitrary order
         * @param preferences a list of sources (the names coming from {@link PreferredGPSSource#name}) in descending order of preference
         * @return a sorted copy of the input sets
         */
        private static IBroadcastMetadataSet[] sortSetsByPreference(IBroadcastMetadataSet[] sets, PreferredGPSSource[] preferences)
        {
            String[] preference_strings = Arrays.stream(preferences).map(x -> x.name).toArray(x -> new String[x]);
            
            return Arrays.stream(sets).sorted(new Comparator<IBroadcastMetadataSet>()
            {
                @Override
                public int compare(IBroadcastMetadataSet set1, IBroadcastMetadataSet set2)
                {
                    // convert non-existent set to highest number
                    int index1 = Arrays.asList(preference_strings).indexOf(set1.getSourceWorkerID());
                    if(index1 < 0)
                        index1 = Integer.MAX_VALUE;
                    
                    int index2 = Arrays.asList(preference_strings).indexOf(set2.getSourceWorkerID());
                    if(index2 < 0)
                        index2 = Integer.MAX_VALUE;
                    
                    // sort smallest index first
                    return index1 - index2;
                }
            }).toArray(x -> new IBroadcastMetadataSet[x]);
        }
        
        
        /**
         * Constructs a new aggregation/decimation object over various IBroadcastMetadataSet objects.
         * <br><br>
         * All getters on this object will return the first available data from the given
         * preference sources.
         * @param internal_sets a list of various data frames to represent by this proxy object
         * @param preferred_gps_sources A list of preference sources to employ when polling this object's getters
         */
        public AggregateBroadcastMetadatataSet(IBroadcastMetadataSet[] internal_sets, PreferredGPSSource[] preferred_gps_sources)
        {
            this.internal_sets = sortSetsByPreference(Objects.requireNonNull(internal_sets), Objects.requireNonNull(preferred_gps_sources));
        }
        
        private static interface Getter<TValue>
        {
            public abstract TValue get(IBroadcastMetadataSet broadcast);
        }
        
        public <T> T getElement(Getter<T> input)
        {
            Objects.requireNonNull(input);
            
            for(IBroadcastMetadataSet s : this.internal_sets)
            {
                T value = input.get(s);
                if(value != null)
                    return value;
            }
            
            // nothing found? alas.
            return null;
        }
        
        
        public <T> T getElementFrom(String source_name, Getter<T> input)
        {
            Objects.requireNonNull(input);
            
            IBroadcastMetadataSet selected_source = this.getBySourceName(source_name);
            if(selected_source == null)
                return null; // that source was not found!
            
            return input.get(selected_source);
        }

        @Override
        public Float getLongitude() { return this.getElement(x -> x.getLongitude()); }

        @Override
        public Float getLatitude() { return this.getElement(x -> x.getLatitude()); }

        @Override
        public Float getAltitude() { return this.getElement(x -> x.getAltitude()); }

        @Override
        public Integer getGPSFixQuality() { return this.getElement(x -> x.getGPSFixQuality()); }

        @Override
        public Float getGPSHDOP() { return this.getElement(x -> x.getGPSHDOP()); }

        @Override
        public Long getUTCMillis() { return this.getElement(x -> x.getUTCMillis()); }

        @Override
        public Integer getSatelliteCount() { return this.getElement(x -> x.getSatelliteCount()); }

        @Override
        public Long getLastPPSSystemMillis() { return this.getElement(x -> x.getLastPPSSystemMillis()); }

        @Override
        public String getNotFusedString() { return this.getElement(x -> x.getNotFusedString()); }

        @Override
        public String getSensorFusedString() { return this.getElement(x -> x.getSensorFusedString()); }

        @Override
        public String getZDAMessageString() { return this.getElement(x -> x.getZDAMessageString()); }

        @Override
        public String getSourceWorkerID() { return this.getElement(x -> x.getSourceWorkerID()); }
        
        /**
         * Returns a data sample object or <code>null</code> if no data sample was received
         * from the worker with the given name (case insensitive).<br><br>
         * See {@link IBroadcastMetadataSet#getSourceWorkerID()} for information on the names that are broadcast.
         * @return a data sample object or <code>null</code> if no data sample was received
         * @see IBroadcastMetadataSet#getSourceWorkerID()
         */
        public IBroadcastMetadataSet getBySourceName(String name)
        {
            Objects.requireNonNull(name);
            for(IBroadcastMetadataSet s : this.internal_sets)
            {
                String id = s.getSourceWorkerID();
                if(id == null) continue;
                if(id.equalsIgnoreCase(name))
                    return s;
            }
            
            return null;
        }
        
        public int getSourceCount() { return this.internal_sets.length; }
    }
}
