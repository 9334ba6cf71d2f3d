package org.quarevio.cypher.time

import java.time.ZoneId
import java.time.ZoneOffset

/**
 * Unknown or malformed ids make ZoneId.of throw; that means false.
 */
internal fun knownRegion(zone: String): Boolean =
    runCatching { ZoneId.of(zone) }.getOrNull()?.let { it !is ZoneOffset } ?: false
// ZoneId.of also accepts a bare offset (`Z`, `+01:00`) -- the offset branch
// rules those out, so only genuine region ids pass.
