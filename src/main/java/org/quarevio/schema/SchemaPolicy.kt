package org.quarevio.schema

/**
 * How schema planning treats what it finds.
 *
 * @property mode whether a gap fails the run or is reported as a warning.
 * @property recreateOnDrift whether an item standing in another shape is dropped and made again.
 * @property recreateOnStartup whether every item is made again, whatever stands.
 * @property violationSampleSize how many conflicting groups a violation reports.
 * @property replaceBlockingIndex whether an index in the way of a constraint is replaced by it.
 */
data class SchemaPolicy @JvmOverloads constructor(
    val mode: SchemaMode = SchemaMode.FAIL_FAST,
    val recreateOnDrift: Boolean = false,
    val recreateOnStartup: Boolean = false,
    val violationSampleSize: Int = 10,
    val replaceBlockingIndex: Boolean = false,
)
