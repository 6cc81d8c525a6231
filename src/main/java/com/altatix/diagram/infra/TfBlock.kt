package com.altatix.diagram.infra

/**
 * One top-level Terraform block of a `.tf` file (`resource`, `data`, `module`, `variable`,
 * `output`, or one `local`), with its labels, attributes and the references it makes.
 */
data class TfBlock(
    val kind: String,
    val labels: List<String>,
    val file: String,
    val line: Int,
    val endLine: Int,
    val refs: List<TfRef>,
    val attributes: Map<String, String>,
    val repeat: String?,
) {
    /** The resource or data type, e.g. `aws_instance`; empty for blocks with one label. */
    val type: String get() = if (labels.size > 1) labels.first() else ""

    /** The block's name: its last label. */
    val name: String get() = labels.lastOrNull().orEmpty()
}

/**
 * A reference from a block to another block: [kind] is `resource`, `data`, `module`, `var` or
 * `local`, [attribute] the block's attribute or nested block that holds it and [inner] the
 * innermost attribute or object key around it.
 */
data class TfRef(
    val kind: String,
    val type: String,
    val name: String,
    val output: String?,
    val attribute: String,
    val line: Int,
    val inner: String = attribute,
    val key: String? = null,
    val field: String? = null,
)
