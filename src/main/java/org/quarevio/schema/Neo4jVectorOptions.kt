package org.quarevio.schema

/** Vector index settings pinned for Neo4j, quantization among them. */
data class Neo4jVectorOptions @JvmOverloads constructor(
    val quantizationEnabled: Boolean? = null,
    override val hnswM: Int? = null,
    override val hnswEfConstruction: Int? = null,
) : EngineVectorOptions {
    /**
     * This must spell the engine exactly as its `StoreDdl.engine` does, or these settings are
     * never applied there.
     */
    override val engine: String get() = "Neo4j"
}
