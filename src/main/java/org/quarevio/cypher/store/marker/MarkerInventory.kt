package org.quarevio.cypher.store.marker

import org.quarevio.QuarevioInternalApi

/**
 * A schema-marker scope's inventory: its keys and which of them are runtime-managed or stale.
 *
 * The `runtime` and `stale` subsets persist inside the `items` string as `runtime:`/`runtime-stale:`
 * prefixed entries. [items] is that string ([keys] newline-joined, with the subset prefixes);
 * [parse] reconstructs an inventory from it.
 */
@QuarevioInternalApi
data class MarkerInventory(
    val keys: List<String>,
    val runtime: Set<String> = emptySet(),
    val stale: Set<String> = emptySet(),
) {
    /** The `items` string: [keys] newline-joined, with `runtime:`/`runtime-stale:`
     *  prefixes for runtime-managed keys. */
    val items: String
        get() = keys.joinToString("\n") { key ->
            when {
                // Stale is checked first, so a stale key gets only the runtime-stale: prefix;
                // parse puts it back in both runtime and stale.
                key in stale -> "runtime-stale:$key"
                // Example: keys [a, b] with runtime {b} render as "a\nruntime:b".
                key in runtime -> "runtime:$key"
                else -> key
            }
        }

    companion object {
        val EMPTY = MarkerInventory(emptyList())

        /** Reconstitute from a stored `items` string (newline-joined, with `runtime:`/`runtime-stale:`
         *  prefixes). */
        fun parse(items: String): MarkerInventory {
            // Without this, splitting "" would give one empty key instead of no keys.
            if (items.isEmpty()) return EMPTY
            val keys = mutableListOf<String>()
            val runtime = mutableSetOf<String>()
            val stale = mutableSetOf<String>()
            // Order of keys is kept, so render then parse keeps the keys list.
            items.split("\n").forEach { entry ->
                when {
                    entry.startsWith("runtime-stale:") -> entry.removePrefix("runtime-stale:").also {
                        keys.add(it); runtime.add(it); stale.add(it)
                    }
                    entry.startsWith("runtime:") -> entry.removePrefix("runtime:").also { keys.add(it); runtime.add(it) }
                    else -> keys.add(entry)
                }
            }
            return MarkerInventory(keys, runtime, stale)
        }
    }
}
