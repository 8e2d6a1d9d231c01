/*
 * Single-method callback interface; implementers supply available(), which takes no arguments.
 */
package nl.zendefen.smartpano.activities

interface onMMSAvailable {
    fun available()
}
