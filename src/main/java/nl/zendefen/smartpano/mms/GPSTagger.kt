/*
 * Pushes trigger pulses to the MMS hub over a Socket.IO connection. register builds the socket
 * from config's mmsEndpoint, attaches the connect and disconnect listeners, and posts a handler
 * loop that calls connect every 3 seconds until the socket reports connected. onConnect then
 * registers this client with a register event of type triggerbox, and onDisconnect runs register
 * again, which replaces the socket. send_trigger, called once per trigger, formats the current
 * position and camera state as one comma-separated $SMD line and emits it, numbering the lines
 * through eventcounter.
 */
package nl.zendefen.smartpano.mms

import android.os.SystemClock
import android.util.Log

import io.socket.client.Ack
import io.socket.client.IO
import io.socket.client.Socket
import io.socket.emitter.Emitter

import nl.zendefen.smartpano.Globals
import nl.zendefen.smartpano.activities.config
import nl.zendefen.smartpano.activities.mHandler

import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.json.JSONObject

class GPSTagger {
    companion object {
        private const val myTAG = "GPSTagger"
    }

    /**
     * Null until register runs; every call to register replaces it with a new socket.
     */
    private var ioSocketGps: Socket? = null
    /**
     * Becomes the event-number field of each $SMD line. It grows only when the socket was
     * connected at send time, whether or not building the line threw.
     */
    private var eventcounter = 0

    fun register() {
        //establishing socket connection for live events
        Log.d(myTAG, "GPSTagger connecting to: " + config!!.mmsEndpoint)
        ioSocketGps?.off()
        ioSocketGps?.close()
        ioSocketGps = IO.socket(config!!.mmsEndpoint)
        ioSocketGps?.on(Socket.EVENT_CONNECT, onConnect)
        ioSocketGps?.on(Socket.EVENT_DISCONNECT, onDisconnect)

        if (ioSocketGps != null) {
            val gpsSocket = ioSocketGps!!
            // Keep retrying the connection every 3 seconds until the socket is connected
            val r = object : Runnable {
                override fun run() {
                    // Once the socket is connected nothing reposts the runnable, so the loop stops
                    // on its own; it also stops once register has replaced this socket.
                    if (ioSocketGps === gpsSocket && gpsSocket.connected() == false) {
                        Log.d(myTAG, "GpsTagger connected: " + ioSocketGps?.connected());
                        Log.d(myTAG, "GpsTagger now connecting to hub address: " + config!!.mmsEndpoint)

                        gpsSocket.connect()
                        mHandler.postDelayed(this, 3000)
                    }
                }
            }
            mHandler.postDelayed(r, 3000)
        }
    }

    private val onConnect = Emitter.Listener { args ->
        Log.d(myTAG, "SocketIO connected")
        val registration = JSONObject().put("type", "triggerbox")
        if (ioSocketGps != null) {
            Log.d(myTAG, "GPsTagger now emitting registerobject: $registration")
            ioSocketGps!!.emit("register", registration, Ack {
                Log.d(myTAG, "Tagger now received ACK from register event")
            })
        }
    }

    private val onDisconnect = Emitter.Listener {
        if (ioSocketGps != null && ioSocketGps?.connected() == false) {
            Log.d(myTAG, "SocketIO Disconnected")
            register()
        }
    }

    /**
     * While disconnected this does nothing, so pulses during a reconnect are dropped rather than
     * queued.
     */
    fun send_trigger() {
        if (ioSocketGps?.connected() == true) {
            try {
                val time = DateTime(Globals.latestGps.getValues().time * 1000).toDateTime(DateTimeZone.UTC)
                val year = time.year
                val month = time.monthOfYear
                val day = time.dayOfMonth
                val tm = "${time.hourOfDay}:${time.minuteOfHour}:${time.secondOfMinute}.00"
                val shutter = Status.shutterspeed()
                // Age of the latest GPS fix in milliseconds, from two elapsedRealtimeNanos
                // readings: a fix stamped 250,000,000 ns earlier gives 250.
                val latency =
                    ((SystemClock.elapsedRealtimeNanos() - Globals.latestGps.getValues().nanoTime) / 1000000).toInt()

                // Counted after the $SMD id, the comma runs fix the positions: 0 event counter, 5
                // to 7 latitude, longitude and altitude, 8 to 11 day, month, year and time, then
                // GPS altitude, shutter, speed, heading, latency, the current elapsed-realtime
                // nanoseconds and last the fix quality. Because the event number is never empty,
                // HubGpsSource.parse rejects these lines.
                val msg =
                    "\$SMD,${eventcounter},,,,,${Globals.currentNMEA.latitude},${Globals.currentNMEA.longitude},${Globals.currentNMEA.altitude},${Globals.currentNMEA.datetime.day},${Globals.currentNMEA.datetime.month},${Globals.currentNMEA.datetime.year},${Globals.currentNMEA.nmea_time},,,,${Globals.latestGps.getValues().altitude},$shutter,,,,,,${Globals.currentNMEA.speed},,${Globals.currentNMEA.heading},$latency,${SystemClock.elapsedRealtimeNanos()},,,,,,${Globals.currentNMEA.quality}"
                val objMsg = JSONObject()
                objMsg.put("data", msg)
                if (ioSocketGps != null) {
                    ioSocketGps!!.emit("triggerbox_data_pulse", objMsg)
                }

            } catch (e: Exception) {
                Log.e(myTAG, "$e")
            }
            eventcounter++
        }
    }

}
