/*
 * Declares an empty class with no members or behavior.
 */
package nl.zendefen.smartpano

class RecorderServiceExternalSyntheticBackportWithForwarding0 {
}
