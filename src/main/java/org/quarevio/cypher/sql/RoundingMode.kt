package org.quarevio.cypher.sql

/**
 * Rounding mode. Mirrors java.math.RoundingMode names.
 */
enum class RoundingMode { UP, DOWN, CEILING, FLOOR, HALF_UP, HALF_DOWN, HALF_EVEN, UNNECESSARY }
