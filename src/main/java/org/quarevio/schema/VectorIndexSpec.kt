package org.quarevio.schema

/**
 * A declaration that Quarevio should ensure a vector index exists on `(:<label>)` over the
 * embeddings of [property].
 *
 * [hnswM] and [hnswEfConstruction] are the portable HNSW tuning; an entry of [engineOptions]
 * pins an engine's own settings, and its values win over the portable ones on that engine
 * (see [tuningFor]).
 */
data class VectorIndexSpec @JvmOverloads constructor(
    override val label: String,
    val property: String,
    val dimensions: Int,
    val similarity: SimilarityFunction = SimilarityFunction.COSINE,
    override val name: String? = null,
    val hnswM: Int? = null,
    val hnswEfConstruction: Int? = null,
    val engineOptions: List<EngineVectorOptions> = emptyList(),
) : IndexSpec {
    init {
        requireNameNotWhitespace(name, "VectorIndexSpec")
    }

    override val properties: List<String> get() = listOf(property)
    override val kind: SchemaItemKind get() = SchemaItemKind.VECTOR_INDEX

    /** `<label>_<property>_vector`. */
    override fun defaultName(): String = "${label}_${property}_vector"

    /** Whether the declaration pins any physical setting, portable or engine-specific. */
    val pinsPhysicalConfig: Boolean
        get() = hnswM != null || hnswEfConstruction != null || engineOptions.isNotEmpty()

    /** The options pinned for [engine] (a `StoreDdl.engine` name), or `null` for none. */
    fun optionsFor(engine: String): EngineVectorOptions? = engineOptions.firstOrNull { it.engine == engine }

    /** The HNSW tuning for [engine]: its pinned options first, the portable values second. */
    fun tuningFor(engine: String): VectorTuning {
        val options = optionsFor(engine)
        return VectorTuning(options?.hnswM ?: hnswM, options?.hnswEfConstruction ?: hnswEfConstruction)
    }

    /** This declaration with no engine options. */
    fun withoutEngineOptions(): VectorIndexSpec = copy(engineOptions = emptyList())
}
