package org.quarevio.cypher.sql

/**
 * Rewrites `JSON_QUERY(..., '$...' RETURNING JSON)` reads of stored Cypher
 * properties in Oracle SQL so that string values longer than 4000 characters are
 * read back through [OracleCypherCompiler.keptText].
 *
 * A read that an enclosing `CASE` branch already shows not to be a long string is
 * *guarded*: it is only fused into a single `JSON_QUERY` over its base operand.
 *
 * Deliberately syntactic. A read is judged on its own path text and the branch it
 * sits in. Worst case is a query this passes through unchanged.
 */
internal object OracleLongReads {

    /** [sql] with every long-string read it contains rewritten. */
    fun routed(sql: String): String {
        val reads = unrouted(sql)
        if (reads.isEmpty()) return sql
        val out = StringBuilder(sql.length * 2)
        var done = 0
        for (read in reads) {
            // A read inside an already-rewritten span is one of the spans' internals.
            if (read.from < done) continue
            val rewrite = (if (read.guarded) null else scalarRead(sql, read))
                ?: Triple(read.from, read.until, route(read))
            out.append(sql, done, rewrite.first)
            out.append(rewrite.third)
            done = rewrite.second
        }
        out.append(sql, done, sql.length)
        return out.toString()
    }

    // A read that is the first argument of a `JSON_VALUE` with a plain key path is
    // folded into that `JSON_VALUE`, reading the whole path from the chain's base.
    private fun scalarRead(sql: String, read: Read): Triple<Int, Int, String>? {
        val (base, path) = chain(read.source) ?: return null
        var start = read.from
        while (start > 0 && sql[start - 1] == ' ') start--
        if (!sql.startsWith("JSON_VALUE(", start - 11)) return null
        var at = read.until
        while (at < sql.length && sql[at] == ' ') at++
        if (at >= sql.length || sql[at] != ',') return null
        at++
        while (at < sql.length && sql[at] == ' ') at++
        if (!sql.startsWith("'$", at)) return null
        var end = at + 1
        while (end < sql.length) {
            if (sql[end] != '\'') {
                end++
                continue
            }
            if (end + 1 < sql.length && sql[end + 1] == '\'') end += 2 else break
        }
        // An unterminated path literal is not folded.
        if (end >= sql.length) return null
        // Array steps outside quoted keys cannot be folded into the path.
        if (QUOTED_KEY.replace(sql.substring(at, end), "").contains('[')) return null
        // For a chain path '$.a, a read path '$.b' and a scalar path '$.c', this gives '$.a.b.c'.
        // The closing quote comes from the scalar literal.
        val whole = path + read.path.drop(2).dropLast(1) + sql.substring(at + 2, end + 1)
        // The replacement ends right after the path literal, so the original JSON_VALUE's
        // remaining clauses and closing parenthesis are kept from sql.
        return Triple(start - 11, end + 1, "JSON_VALUE($base, $whole")
    }

    // A `JSON_QUERY` read found in the SQL: its span, its operand and its path literal.
    private class Read(
        val from: Int,
        val until: Int,
        /** The first argument of the read. */
        val source: String,
        val path: String,
        /** An enclosing `CASE` branch already shows the value at [path] is not a long string. */
        val guarded: Boolean = false,
    )

    // The replacement text for [read].
    private fun route(read: Read): String {
        if (read.guarded) {
            // Never null here, because read only marks a read guarded when its operand is a key
            // chain.
            val (base, path) = chain(read.source)!!
            // drop(2) keeps the closing quote. So JSON_QUERY(JSON_QUERY(x, '$.a' ...), '$.b' ...)
            // becomes JSON_QUERY(x, '$.a.b' RETURNING JSON).
            return "JSON_QUERY($base, $path${read.path.drop(2)} RETURNING JSON)"
        }
        val pair = chain(read.source)
        if (pair != null) {
            val (base, path) = pair
            return routed(base, path + read.path.drop(2).dropLast(1))
        }
        /**
         * An operand that is not a key chain may hold reads of its own, so it is rewritten before
         * it is wrapped.
         */
        val source = routed(read.source)
        return clobRead(source, read.path)
    }

    // Operands that hold stored Cypher properties.
    private val STORED = Regex(
        "\\b[A-Za-z_]\\w*\\.(?:\\w+_)?props\\b|" +
            "\\b[A-Za-z_]\\w*\\.item\\b|" +
            "\\bcy_(?:row|context|caller\\d+|saved\\d+|gathered\\d+)\\b",
    )

    // Operands a `JSON_QUERY` chain can start from.
    private val BASE = Regex("[A-Za-z_]\\w*\\.(?:(?:\\w+_)?props|item)|cy_(?:row|context|caller\\d+|saved\\d+|gathered\\d+)")

    // Bases read through `throughText` rather than `clobRead`.
    private val ITEM = Regex("[A-Za-z_]\\w*\\.item|cy_(?:row|context|caller\\d+|saved\\d+|gathered\\d+)")

    // The path argument of a `JSON_QUERY(..., path RETURNING JSON)` read.
    private val READ_PATH = Regex("('\\$(?:[^']|'')*') RETURNING JSON")

    // A double-quoted key inside a path literal.
    private val QUOTED_KEY = Regex("\"(?:[^\"'\\\\]|\\\\.|'')*\"")

    // A path literal of one or more object keys and no array steps.
    private val KEY_PATH = Regex("'\\$(?:\\.(?:[A-Za-z_]\\w*|\"(?:[^\"'\\\\]|\\\\.|'')*\"))+'")

    // Whitespace collapses outside string literals, so conditions compare in one
    // shape while literal text stays untouched.
    private fun normal(text: String): String =
        text.split('\'').mapIndexed { i, part -> if (i % 2 == 0) part.replace(SPACE, " ") else part }
            .joinToString("'")
            .trim()

    private val SPACE = Regex("\\s+")

    // A `CASE` still being scanned: its subject, the branch it is in, and the
    // conditions of the branches already passed.
    private class Open(val depth: Int, var mark: Int) {
        var state = "subject"   // subject, when, then or else
        var subject: String? = null
        val before = HashSet<String>()
        val ored = HashSet<String>()
        var condition: String? = null
        var anded: Set<String> = emptySet()

        fun passed() {
            condition?.let {
                before.add(it)
                ored.addAll(parts(it, " OR "))
            }
            condition = null; anded = emptySet()
        }
    }

    private fun unrouted(text: String): List<Read> {
        // Quick exit when no read or stored operand can be present.
        if (!text.contains(" RETURNING JSON)") || !STORED.containsMatchIn(text)) return emptyList()
        val found = ArrayList<Read>()
        val stack = ArrayList<Open>()
        var depth = 0
        var i = 0
        while (i < text.length) {
            val c = text[i]
            // Literals are skipped whole, doubled quotes included, so keywords inside strings are
            // ignored. An unterminated literal ends the scan.
            if (c == '\'') {
                var end = i + 1
                while (end < text.length) {
                    if (text[end] == '\'') {
                        if (end + 1 < text.length && text[end + 1] == '\'') end += 2 else break
                    } else end++
                }
                i = end + 1
                continue
            }
            if (c == '(') { depth++; i++; continue }
            if (c == ')') {
                depth--
                while (stack.isNotEmpty() && stack.last().depth > depth) stack.removeAt(stack.lastIndex)
                i++
                continue
            }
            // A letter after an identifier character, '$' or '.' continues a name, so t.case is
            // not taken as a keyword.
            if (!(c.isLetter() || c == '_') || (i > 0 && (text[i - 1].isLetterOrDigit() || text[i - 1] in "_$."))) {
                i++; continue
            }
            var end = i + 1
            while (end < text.length && (text[end].isLetterOrDigit() || text[end] in "_$")) end++
            val word = text.substring(i, end).uppercase()
            // Keywords only act on a CASE at the current parenthesis depth.
            val here = stack.lastOrNull()?.takeIf { it.depth == depth }
            when (word) {
                "JSON_QUERY" -> if (end < text.length && text[end] == '(') {
                    read(text, i, end, stack)?.let { found.add(it) }
                }
                "CASE" -> stack.add(Open(depth, end))
                "WHEN" -> if (here != null) {
                    if (here.state == "subject") {
                        // The text between CASE and the first WHEN is the subject. An empty
                        // subject marks a searched CASE.
                        val subject = normal(text.substring(here.mark, i))
                        here.subject = subject.ifEmpty { null }
                    }
                    // The previous branch's condition moves into before and ored before the next
                    // one is scanned.
                    here.passed(); here.state = "when"; here.mark = end
                }
                "THEN" -> if (here != null && here.state == "when") {
                    val clause = normal(text.substring(here.mark, i))
                    // Conjuncts are kept only when the condition has no top-level OR, since
                    // otherwise no single conjunct holds throughout the branch.
                    here.anded =
                        parts(clause, " OR ").singleOrNull()?.let { parts(it, " AND ").toHashSet() } ?: emptySet()
                    here.condition = clause; here.state = "then"
                }
                "ELSE" -> if (here != null) { here.passed(); here.state = "else" }
                "END" -> if (here != null) stack.removeAt(stack.lastIndex)
            }
            i = end
        }
        return found
    }

    private fun read(text: String, at: Int, open: Int, stack: List<Open>): Read? {
        // The index of the matching ')', or -1 when the text ends first.
        val close = closing(text, open)
        if (close < 0) return null
        val arguments = arguments(text.substring(open + 1, close))
        if (arguments.size != 2) return null
        val path = READ_PATH.matchEntire(arguments[1])?.groupValues?.get(1) ?: return null
        if (!KEY_PATH.matches(path)) return null
        // The operand has to hold stored properties.
        if (!STORED.containsMatchIn(arguments[0])) return null
        val source = normal(arguments[0])
        if (guarded(stack, source, path)) {
            // A guarded read is only kept when its operand is itself a key chain.
            return if (arguments[0].startsWith("JSON_QUERY(") && chain(arguments[0]) != null)
                Read(at, close + 1, arguments[0], path, guarded = true)
            else null
        }
        return Read(at, close + 1, arguments[0], path)
    }

    // Whether an enclosing `CASE` branch already shows the value at [path] is not a
    // long string: a branch testing another kind, a branch past the `'string'` one,
    // or a condition under which the scalar read is known to succeed.
    private fun guarded(stack: List<Open>, source: String, path: String): Boolean {
        // For path '$.a' this is JSON_VALUE(source, '$.a.type()'). Conditions are compared as
        // normalised text, so an equivalent test written differently does not guard.
        val typed = "JSON_VALUE($source, ${path.dropLast(1)}.type()')"
        val keyed = "JSON_VALUE($source, $path)"
        val string = "$typed = 'string'"
        // A simple CASE on the type guards a THEN whose value is a kind other than 'string', and
        // every branch after the 'string' one. A searched CASE guards when a passed branch tested
        // 'string', or when the current condition tests other kinds or requires the scalar read to
        // be non-null.
        return stack.any { open ->
            val then = open.state == "then"
            (open.subject == typed && if (then) open.condition != "'string'" && open.condition != null &&
                KIND.matches(open.condition!!) else open.before.contains("'string'")) ||
            (open.subject == null && (open.ored.contains(string) ||
                (then && (otherKind(open.condition ?: return@any false, typed) ||
                    open.condition == "$keyed IS NOT NULL OR NVL($typed, 'null') <> 'string'" ||
                    open.anded.contains("$keyed IS NOT NULL")))))
        }
    }

    // Whether [condition] tests [typed] against one or more kinds, none of them `'string'`.
    private fun otherKind(condition: String, typed: String): Boolean {
        if (!condition.startsWith("$typed ")) return false
        val rest = condition.substring(typed.length + 1)
        val kinds = when {
            rest.startsWith("= ") -> listOf(rest.substring(2))
            // This depends on the ", " spacing in the condition. ('a','b') written without spaces
            // stays one element, fails KIND, and does not guard.
            rest.startsWith("IN (") && rest.endsWith(")") -> rest.substring(4, rest.length - 1).split(", ")
            else -> return false
        }
        return kinds.all { KIND.matches(it) && it != "'string'" }
    }

    private val KIND = Regex("'\\w+'")

    // Splits [condition] on [operator] outside literals, parentheses and CASE ... END.
    // A doubled quote toggles twice, so escaped quotes need no special case.
    private fun parts(condition: String, operator: String): List<String> {
        val out = ArrayList<String>()
        var depth = 0
        var literal = false
        var from = 0
        var i = 0
        while (i < condition.length) {
            val c = condition[i]
            if (c == '\'') { literal = !literal; i++; continue }
            if (!literal) {
                if (c == '(' || word(condition, i, "CASE")) depth++
                else if (c == ')' || word(condition, i, "END")) depth--
                else if (depth == 0 && condition.startsWith(operator, i)) {
                    out.add(condition.substring(from, i))
                    i += operator.length
                    from = i
                    continue
                }
            }
            i++
        }
        out.add(condition.substring(from))
        return out
    }

    private fun word(text: String, at: Int, word: String): Boolean {
        if (!text.regionMatches(at, word, 0, word.length, true)) return false
        if (at > 0 && (text[at - 1].isLetterOrDigit() || text[at - 1] in "_$.")) return false
        val after = at + word.length
        return after == text.length || (!text[after].isLetterOrDigit() && text[after] !in "_$")
    }

    private fun closing(text: String, open: Int): Int {
        var depth = 0
        var literal = false
        for (j in open until text.length) {
            val c = text[j]
            if (c == '\'') { literal = !literal; continue }
            if (literal) continue
            if (c == '(') depth++
            else if (c == ')') {
                depth--
                if (depth == 0) return j
            }
        }
        return -1
    }

    private fun arguments(args: String): List<String> {
        val out = ArrayList<String>()
        var depth = 0
        var literal = false
        var from = 0
        for (j in args.indices) {
            val c = args[j]
            if (c == '\'') { literal = !literal; continue }
            if (literal) continue
            if (c == '(') depth++
            else if (c == ')') depth--
            else if (c == ',' && depth == 0) {
                out.add(args.substring(from, j).trim()); from = j + 1
            }
        }
        // Empty argument text still yields one argument, which the size checks reject.
        out.add(args.substring(from).trim())
        return out
    }

    // Splits a base operand or a chain of key reads on one into the base and the
    // combined path, the latter without its closing quote.
    private fun chain(text: String): Pair<String, String>? {
        if (BASE.matches(text)) return text to "'$"
        // Index 10 is the '(' of "JSON_QUERY(". The match must close at the last character, so the
        // whole text is a single read.
        if (!text.startsWith("JSON_QUERY(") || closing(text, 10) != text.length - 1) return null
        val arguments = arguments(text.substring(11, text.length - 1))
        if (arguments.size != 2) return null
        val path = READ_PATH.matchEntire(arguments[1])?.groupValues?.get(1) ?: return null
        if (!KEY_PATH.matches(path)) return null
        val base = chain(arguments[0]) ?: return null
        // JSON_QUERY(n.props, '$.a' RETURNING JSON) gives n.props and '$.a. Deeper nesting appends
        // each key path in order.
        return base.first to base.second + path.drop(2).dropLast(1)
    }

    // The read of [path] (without closing quote) on [base]: item-like bases go
    // through `throughText`, the rest through `clobRead`.
    private fun routed(base: String, path: String): String {
        val readable = path + "'"
        // For path '$.a this reads '$.a' and uses '$.a.type()' as the type path.
        return if (ITEM.matches(base))
            OracleCypherCompiler.throughText(base, readable, "$path.type()'")
        else clobRead(base, readable)
    }

    // The value as JSON unless it is a string longer than 4000 characters; such a
    // string is read through `keptText` instead.
    private fun clobRead(json: String, path: String): String {
        val tested = path.drop(2).dropLast(1)
        // For path '$.a.b' the filter path is '$?(@.a.b.type() != "string" || @.a.b.length() <=
        // 4000).a.b'. A long string fails the filter, so JSON_QUERY gives nothing and COALESCE
        // falls through to keptText. An absent path gives null because JSON_EXISTS fails.
        val any = "'$?(@$tested.type() != \"string\" || @$tested.length() <= 4000)$tested'"
        return "COALESCE(" +
            "JSON_QUERY($json, $any RETURNING JSON), " +
            "CASE WHEN JSON_EXISTS($json, $path) THEN ${OracleCypherCompiler.keptText(json, path)} END)"
    }

}
