/*
 * Returns a fixed identifier string, either directly or through a delegating wrapper.
 */
package uts.sdk.modules.uniMedAlarm

fun ping(): String = "uni-med-alarm/0.2.0"

/**
 * Delegates to ping, so both always return the same string.
 */
fun pingByJs(): String = ping()
