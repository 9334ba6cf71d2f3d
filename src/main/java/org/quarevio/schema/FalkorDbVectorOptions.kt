package org.quarevio.schema

/** Vector index settings pinned for FalkorDB, the search-time `efRuntime` among them. */
data class FalkorDbVectorOptions @JvmOverloads constructor(
    override val hnswM: Int? = null,
    override val hnswEfConstruction: Int? = null,
    val efRuntime: Int? = null,
) : EngineVectorOptions {
    override val engine: String get() = "FalkorDB"
}
