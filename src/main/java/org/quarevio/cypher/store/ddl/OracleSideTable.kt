package org.quarevio.cypher.store.ddl

import org.quarevio.QuarevioInternalApi
import org.quarevio.cypher.store.OracleSql

/**
 * A side table holding one payload column per node, with the statements that create it, fill it,
 * and the trigger that keeps it in step with the node table.
 *
 * **`tolerant`** catches failures writing the side-table row: the node stays in place and is left
 * out of the table.
 */
@QuarevioInternalApi
class OracleSideTable(
    /** The table — also the base of the trigger's and index's names. */
    val name: String,
    private val nodes: String,
    /** The payload column. */
    private val column: String,
    private val columnType: String,
    /** The payload of a node already written. */
    private val payload: (alias: String) -> String,
    /** Whether a node qualifies, in the same aliases. */
    private val indexed: (alias: String) -> String,
    /** An extra condition applied to the backfill only. */
    private val backfillFilter: ((alias: String) -> String)? = null,
    private val tolerant: Boolean = false,
) {
    /**
     * dropping() spells out the "_t" suffix itself, so it must stay equal to TRIGGER.
     */
    val trigger = "$name$TRIGGER"
    val index = "$name$INDEX"

    /**
     * The trigger fires only on insert and update, so removing a node's row relies on ON DELETE
     * CASCADE.
     */
    val create =
        "CREATE TABLE IF NOT EXISTS $name (nid NUMBER PRIMARY KEY REFERENCES $nodes (nid) ON DELETE " +
            "CASCADE, $column $columnType NOT NULL)"

    val triggerDdl = run {
        // MERGE upserts on nid, so inserts and repeated updates both leave at most one row per
        // node.
        val write = """
            MERGE INTO $name s USING (SELECT :NEW.nid AS nid, ${payload(":NEW")} AS $column FROM dual) n ON (s.nid = n.nid)
            WHEN MATCHED THEN UPDATE SET s.$column = n.$column
            WHEN NOT MATCHED THEN INSERT (nid, $column) VALUES (n.nid, n.$column);
        """.trimIndent()
        // On any failure the row is deleted too, so a payload from an earlier write does not
        // outlive a later one the column rejected.
        val kept = if (tolerant) """
            BEGIN
                ${write.replace("\n", "\n    ")}
            EXCEPTION WHEN OTHERS THEN
                -- Not a payload the column takes: the node is kept, and left out of the table, as the graph engines leave it out of the index.
                DELETE FROM $name WHERE nid = :NEW.nid;
            END;
            """.trimIndent() else write
        """
        CREATE OR REPLACE TRIGGER $trigger AFTER INSERT OR UPDATE OF labels, props ON $nodes FOR EACH ROW
        BEGIN
            IF ${indexed(":NEW")} THEN
                ${kept.replace("\n", "\n        ")}
            ELSE
                DELETE FROM $name WHERE nid = :NEW.nid;
            END IF;
        END;
        """.trimIndent()
    }

    /**
     * The trigger body, with its own semicolons, is passed as one string literal to EXECUTE
     * IMMEDIATE.
     */
    val triggerStatement = "BEGIN EXECUTE IMMEDIATE ${OracleSql.literal(triggerDdl)}; END;"

    /**
     * The backfill covers nodes written before the trigger existed. NOT EXISTS skips rows the
     * trigger already wrote, so rerunning it does not break the primary key.
     */
    val backfill = """
        INSERT INTO $name (nid, $column)
        SELECT n.nid, ${payload("n")} FROM $nodes n
        WHERE ${indexed("n")}${backfillFilter?.let { " AND ${it("n")}" } ?: ""}
          AND NOT EXISTS (SELECT 1 FROM $name s WHERE s.nid = n.nid)
    """.trimIndent()

    companion object {
        /** Suffixes of the trigger's and index's names. */
        private const val TRIGGER = "_t"
        private const val INDEX = "_i"

        /**
         * Expressions for the statements that drop a side table's trigger and the table itself,
         * given a variable holding the table's name.
         */
        fun dropping(nameVariable: String): List<String> = listOf(
            "'DROP TRIGGER IF EXISTS ' || $nameVariable || '_t'",
            "'DROP TABLE IF EXISTS ' || $nameVariable || ' PURGE'",
        )
    }
}
