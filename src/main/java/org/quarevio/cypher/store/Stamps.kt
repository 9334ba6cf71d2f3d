package org.quarevio.cypher.store

import kotlin.random.Random

import org.quarevio.QuarevioInternalApi

/**
 * Element stamps: a node token and a links token joined by [SEPARATOR], stored under
 * [PROPERTY].
 */
@QuarevioInternalApi
object Stamps {

    /**
     * SqliteSql.property reads the `stamp` column for this key instead of looking in props.
     */
    const val PROPERTY = "__quarevio.stamp"

    /** Hex digits in one token. */
    const val TOKEN = 16

    /** Separates the two tokens — a character neither half can contain. */
    const val SEPARATOR = ':'

    /**
     * Being one character long, this value fails both isTwoTokens and hasNodeToken, so it cannot
     * be mistaken for a real stamp. Tokens render unsigned, so bits -1 become `ffffffffffffffff`
     * and never carry a minus sign.
     */
    const val NEVER_STAMPED = "-"

    /**
     * One value's token: the unsigned hex of its bits, zero-padded to [TOKEN] digits.
     */
    fun token(bits: Long): String = bits.toULong().toString(16).padStart(TOKEN, '0')

    /** Joins a node token and an optional links token. */
    fun of(node: String, links: String?): String = "$node$SEPARATOR${links.orEmpty()}"

    /** A stamp of two random tokens. */
    fun fresh(random: Random = Random.Default): String = of(token(random.nextLong()), token(random.nextLong()))

    /** The part before the separator; the whole stamp when there is none. */
    fun nodeToken(stamp: String): String = stamp.substringBefore(SEPARATOR)

    /** The links' token; null when it is empty or absent. */
    fun linksToken(stamp: String): String? = stamp.substringAfter(SEPARATOR, "").ifEmpty { null }

    /**
     * The stamp's node token with an empty links half.
     */
    fun withoutLinks(stamp: String): String = of(nodeToken(stamp), null)

    /** Whether the stamp has the length of two tokens with the separator between them. */
    fun isTwoTokens(stamp: String): Boolean = stamp.length == TOKEN + 1 + TOKEN && stamp[TOKEN] == SEPARATOR

    /**
     * Whether a full-length node token precedes the separator.
     */
    fun hasNodeToken(stamp: String): Boolean = stamp.length > TOKEN && stamp[TOKEN] == SEPARATOR
}
