/*
 * Holds a file-private log tag; JvmName fixes the class name seen from Java.
 */
@file:JvmName("SystemNotificationKt")

package nl.zendefen.smartpano.mms

private val TAG: String = "SystemNotification"
