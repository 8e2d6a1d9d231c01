/*
 * Shows a long toast whose text view carries the status message, coloured by status level. All the
 * work happens in the constructor: it inflates the layout, picks colours, attaches the view and
 * calls show. Creating an instance therefore displays it, and no further calls are needed.
 */
package nl.zendefen.smartpano.mms

import android.content.Context
import android.view.LayoutInflater
import android.widget.TextView
import android.widget.Toast

class SystemNotification(private val context : Context, private val systemStatus : Int, private val systemStatusMessage: String) : Toast(context) {
    init{
        val v_notify = LayoutInflater.from(context).inflate(R.layout.notification, null)
        val tv_msg = v_notify.findViewById<TextView>(R.id.system_message)!!
        tv_msg.text = systemStatusMessage

        var backgroundColor : Int
        var foregroundColor : Int

        // Pick the colours for the status level; anything else uses the default look
        when (systemStatus) {
            3 -> {
                backgroundColor = context.resources.getColor(R.color.alert)
                foregroundColor = context.resources.getColor(android.R.color.white)
            }
            2 -> {
                backgroundColor = context.resources.getColor(R.color.warning)
                foregroundColor = context.resources.getColor(android.R.color.black)
            }
            else -> {
                // Reached for levels 0 and 1, which updateSystemStatus also produces, and for any
                // unexpected value.
                backgroundColor = context.resources.getColor(R.color.verbose)
                foregroundColor = context.resources.getColor(android.R.color.white)
            }
        }

        tv_msg.setBackgroundColor(backgroundColor)
        tv_msg.setTextColor(foregroundColor)

        // Assign to the notification
        this.setView(v_notify)
        this.duration = Toast.LENGTH_LONG
        this.show()
    }
}
