package org.quarevio.cypher.sql

/**
 * How a projected column comes back, by its id. The node and relationship kinds are tagged; the rest are temporal kinds
 * or a plain value.
 */
enum class ColumnKind(val id: String) {
  NODE("node"),
  RELATIONSHIP("relationship"),
  NODES("nodes"),
  RELATIONSHIPS("relationships"),
  DATE("date"),
  LOCAL_TIME("localtime"),
  TIME("time"),
  LOCAL_DATE_TIME("localdatetime"),
  DATE_TIME("datetime"),
  DURATION("duration"),
  VALUE("value"),
  ;

  /**
   * Exactly the four node and relationship kinds.
   */
  val tagged get() = this == NODE || this == RELATIONSHIP || this == NODES || this == RELATIONSHIPS

  /**
   * `of` throws NoSuchElementException when no id equals the temporal's function name.
   */
  companion object {
    /** The kind whose id is the temporal's function name. */
    fun of(temporal: Temporal) = entries.first { it.id == temporal.function }
  }
}
