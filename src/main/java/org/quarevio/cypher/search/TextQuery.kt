package org.quarevio.cypher.search

import org.quarevio.cypher.text.SearchText

/**
 * A caller's free-text query, parsed and lowered.
 *
 * The syntax is the Lucene mini-syntax of a search box (`+required -excluded "exact phrase" prefix*`),
 * with `AND`, `&&`, `OR`, `||`, `NOT` and `!` between terms and the head of a `field:term` skipped.
 *
 * Each term is lowered twice:
 *
 *  * a regex pattern, kept in [scored], [required] or [excluded], with the words of the scored ones
 *    in [scoredWords];
 *  * a piece of an Oracle Text `CONTAINS` expression, joined into [oracleText]: the scored terms on
 *    one `ACCUM` line, the required ones `AND`ed to it and the excluded ones added with `NOT`.
 *
 * Any character that is not a word character separates words, punctuation included.
 */
class TextQuery private constructor(
    val scored: List<String>,
    val required: List<String>,
    val excluded: List<String>,
    val scoredWords: List<List<String>>,
    val oracleText: String,
) {
    companion object {
        private const val SPACES = " \t\n\u000B\u000C\r"
        private const val BOUNDARY_BEFORE = "(^|[^[:alnum:]_])"
        private const val BOUNDARY_AFTER = "(\$|[^[:alnum:]_])"
        private const val BOUNDARY_AHEAD = "(?=$|[^[:alnum:]_])"
        const val SEPARATOR = "([^[:alnum:]_])"
        private const val BETWEEN = "[^[:alnum:]_]+"

        private fun isGap(cp: Int): Boolean = !SearchText.isWordChar(cp)

        /** Maximal runs of word characters: the words [TextQuery] asks the datum. */
        private fun words(text: String): List<String> = buildList {
            val word = StringBuilder()
            var i = 0

            while (i < text.length) {
                val pair = text[i].isHighSurrogate() && i + 1 < text.length &&
                    text[i + 1].isLowSurrogate()
                val cp = if (pair) {
                    0x10000 + ((text[i].code - 0xD800) shl 10) + (text[i + 1].code - 0xDC00)
                } else text[i].code
                val next = i + if (pair) 2 else 1

                if (isGap(cp)) {
                    if (word.isNotEmpty()) {
                        add(word.toString())
                        word.clear()
                    }
                } else word.append(text, i, next)
                i = next
            }

            if (word.isNotEmpty()) add(word.toString())
        }

        /** A pattern is a prefix term when it does not end in the trailing word boundary. */
        fun isPrefix(pattern: String): Boolean = !pattern.endsWith(BOUNDARY_AFTER)

        /**
         * The pattern with its trailing boundary turned into a lookahead, so that a match does not
         * consume the character after the last word.
         */
        fun lookingAhead(pattern: String): String = when {
            pattern.endsWith(BOUNDARY_AFTER) -> pattern.removeSuffix(BOUNDARY_AFTER) + BOUNDARY_AHEAD
            else -> pattern
        }

        /**
         * Splits a whole-word [pattern] into itself without the trailing boundary and its eager
         * form, which asks for one more word character after the last word.
         *
         * A prefix pattern, or one holding a character outside Oracle Text's alphanumerics and `_`,
         * comes back unchanged and paired with null. Null is returned when a word repeats or the
         * last word is a prefix of the first.
         */
        fun counted(pattern: String): Pair<String, String?>? {
            if (!pattern.endsWith(BOUNDARY_AFTER)) return pattern to null

            val ended = pattern.removeSuffix(BOUNDARY_AFTER)
            // String.split with a string delimiter is literal, so this cuts exactly where
            // Term.pattern joined the words with BETWEEN.
            val words = ended.removePrefix(BOUNDARY_BEFORE).split(BETWEEN)
            if (words.any { word ->
                    SearchText.codePoints(word).any { !SearchText.isOracleAlnum(it) && it != '_'.code }
                }
            ) {
                return pattern to null
            }

            // Null for words "ab ab", where a word repeats, or "abc x ab", where the last word
            // starts the first.
            val overlaps = words.toSet().size < words.size ||
                words.size > 1 && words.first().startsWith(words.last())
            // For words foo and bar, the eager form matches "foo barn" but not "foo bar", since it
            // wants one more word character after bar.
            return if (overlaps) null else ended to (ended + "[[:alnum:]_]")
        }

        fun parse(query: String): TextQuery {
            val scored = mutableListOf<String>()
            val scoredWords = mutableListOf<List<String>>()
            val required = mutableListOf<String>()
            val excluded = mutableListOf<String>()
            val scoredText = mutableListOf<String>()
            val requiredText = mutableListOf<String>()
            val excludedText = mutableListOf<String>()
            var must = false
            var not = false
            // A term scored alone so far, made required when an AND follows it.
            var optional: Term? = null

            for (token in Scanner(query).tokens()) {
                when (token.operator) {
                    "AND", "&&" -> {
                        // The term before an AND becomes required as well and stays among the
                        // scored ones.
                        optional?.let { required += it.pattern; requiredText += it.oracleText }
                        optional = null
                        must = true; continue
                    }
                    "OR", "||" -> continue
                    "NOT", "!" -> { not = true; continue }
                }
                Term.of(token)?.let { term ->
                    when {
                        // Exclusion is checked first, so "-" or NOT wins over "+" and over a
                        // preceding AND.
                        token.sign == '-' || not -> {
                            excluded += term.pattern
                            excludedText += term.oracleText
                        }
                        token.sign == '+' || must -> {
                            required += term.pattern
                            scored += term.pattern
                            scoredWords += term.words
                            requiredText += term.oracleText
                            scoredText += term.oracleText
                        }
                        else -> {
                            scored += term.pattern
                            scoredWords += term.words
                            scoredText += term.oracleText
                        }
                    }
                    // Only an unsigned term with no NOT or AND before it can be promoted by a
                    // later AND.
                    optional = term.takeIf { token.sign == null && !not && !must }
                }
                // A pending AND or NOT is spent on this token even when it holds no words and adds
                // no term.
                must = false
                not = false
            }

            // Throws IllegalArgumentException when the query is empty, all punctuation or only
            // excluded terms. A required term is enough, since it is also scored.
            require(scored.isNotEmpty()) {
                "A full-text query needs a word to look for: '$query' has none."
            }

            // "a +b -c" gives "({a} ACCUM {b}) AND {b} NOT {c}".
            val terms = listOf("(${scoredText.joinToString(" ACCUM ")})") + requiredText
            val oracleText = buildString {
                append(terms.joinToString(" AND "))
                excludedText.forEach { append(" NOT ").append(it) }
            }
            return TextQuery(scored, required, excluded, scoredWords, oracleText)
        }
    }

    private class Symbol(val char: Char, val escaped: Boolean) {
        /**
         * An escaped space does not end a token, so "+a\ b" makes both words one required term.
         */
        val isSpace get() = !escaped && char in SPACES
        fun isBare(c: Char) = !escaped && char == c
    }

    private class Token(val sign: Char?, val quoted: Boolean, val symbols: List<Symbol>) {
        /** The token's text when it is unquoted and unescaped, for matching an operator; otherwise null. */
        val operator: String?
            get() = symbols.takeUnless { quoted || it.any(Symbol::escaped) }?.map { it.char }?.joinToString("")
    }

    private class Term(val words: List<String>, prefix: Boolean) {
        val pattern = BOUNDARY_BEFORE +
            words.joinToString(BETWEEN) +
            if (prefix) "" else BOUNDARY_AFTER

        /**
         * Words new and yor give "{new} yor%" as a prefix term and "{new yor}" as a whole-word
         * one.
         */
        val oracleText = if (prefix) {
            (words.dropLast(1).map { "{$it}" } + "${words.last()}%").joinToString(" ")
        } else {
            "{${words.joinToString(" ")}}"
        }

        companion object {
            fun of(token: Token): Term? {
                val raw = if (token.quoted) token.symbols else token.symbols.drop(
                    token.symbols.indexOfFirst { it.isBare(':') } + 1,
                )
                val words = words(SearchText.lowercase(raw.joinToString("") { it.char.toString() }))
                return when {
                    words.isEmpty() -> null
                    else -> Term(words, !token.quoted && raw.last().isBare('*'))
                }
            }
        }
    }

    private class Scanner(query: String) {
        private val symbols = buildList<Symbol> {
            var at = 0
            while (at < query.length) {
                val next = query.getOrNull(at + 1)
                // Only a non-word character is escaped. In "\a" the backslash stays an ordinary
                // symbol, and so does a backslash at the end.
                if (query[at] == '\\' && next != null && isGap(next.code)) {
                    add(Symbol(next, true))
                    at += 2
                } else {
                    add(Symbol(query[at], false))
                    at++
                }
            }
        }

        private val lastQuote = symbols.indexOfLast { it.isBare('"') }
        private val lastEscapedQuote = symbols.indexOfLast { it.escaped && it.char == '"' }
        private var at = 0

        fun tokens(): List<Token> = generateSequence { next() }.toList()

        private fun next(): Token? {
            while (at < symbols.size && symbols[at].isSpace) at++
            if (at == symbols.size) return null

            // A sign binds the token it leads, and a sign with nothing behind it is a word.
            val sign: Char? = symbols[at].takeIf { (it.isBare('+') || it.isBare('-')) && hasText(at + 1) }?.char
            if (sign != null) at++

            // Steps over the head of a `field:term`. Walks no further than the head of the token it
            // stands in: a `:` behind a quote is the phrase's, and belongs to its words.
            at = pastField(at)

            return phrase(sign) ?: run {
                // Anything else runs from here to the next space.
                val start = at
                while (hasText(at)) at++
                Token(sign, false, symbols.subList(start, at))
            }
        }

        private fun hasText(index: Int): Boolean = index < symbols.size && !symbols[index].isSpace

        private fun pastField(from: Int): Int {
            var colon = from
            while (hasText(colon) && !symbols[colon].isBare(':') && !symbols[colon].isBare('"')) {
                colon++
            }
            // The head must be non-empty and have text after its colon, so ":x" and "foo:" are not
            // stepped over here.
            return if (colon > from && hasText(colon) && symbols[colon].isBare(':') && hasText(colon + 1)) {
                colon + 1
            } else from
        }

        private fun phrase(sign: Char?): Token? {
            if (at >= symbols.size || !symbols[at].isBare('"')) return null

            val open = at
            // open < lastQuote guarantees that first finds a bare quote, so it cannot throw.
            when (val close = if (open < lastQuote) (open + 1..lastQuote).first { symbols[it].isBare('"') } else null) {
                null -> {
                    // No bare quote closes it: a later escaped quote does, and the phrase keeps a
                    // trailing bare backslash. Without one either, the quote starts an ordinary token.
                    if (open >= lastEscapedQuote) return null
                    // open < lastEscapedQuote guarantees that the escaped quote found lies after
                    // the opening one.
                    val escaped = (open + 1..lastEscapedQuote).first { symbols[it].escaped && symbols[it].char == '"' }
                    at = escaped + 1
                    return Token(sign, true, symbols.subList(open + 1, escaped) + Symbol('\\', false))
                }
                else -> {
                    at = close + 1
                    return Token(sign, true, symbols.subList(open + 1, close))
                }
            }
        }
    }
}
