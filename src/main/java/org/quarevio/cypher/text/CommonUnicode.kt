package org.quarevio.cypher.text

/** Unicode helpers shared by the value code. */
object CommonUnicode {
    /** The code points of [text]; a lone surrogate stands for itself. */
    fun codePoints(text: String): IntArray = text.codePoints().toArray()
}
