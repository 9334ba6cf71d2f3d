package org.quarevio.cypher.store.plan

/** [millis] as an ISO 8601 duration. */
fun javaDuration(millis: Long): String {
    if (millis == 0L) return "PT0S"
    val seconds = millis / 1000
    val fraction = millis % 1000
    val hours = seconds / 3600
    val minutes = seconds % 3600 / 60
    val secs = seconds % 60
    val text = StringBuilder("PT")
    if (hours != 0L) text.append(hours).append('H')
    if (minutes != 0L) text.append(minutes).append('M')
    // The seconds part is written when there is one, and when nothing else is.
    if (secs != 0L || fraction != 0L || text.length <= 2) {
        text.append(secs)
        if (fraction > 0) text.append('.').append(fraction.toString().padStart(3, '0').trimEnd('0'))
        text.append('S')
    }
    return text.toString()
}
