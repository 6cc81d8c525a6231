package com.altatix.client.response

/** A Terraform root module: its directory, how many `.tf` files and resources it has, its providers. */
data class InfraRoot(
    val dir: String,
    val files: Int,
    val resources: Int,
    val providers: List<String>,
)

/** The infrastructure diagram of one root. */
data class InfraDiagram(
    val root: String,
    val providers: List<String>,
    val nodes: List<InfraNode>,
    val groups: List<InfraGroup>,
    val edges: List<InfraEdge>,
    val notes: List<String>,
)

/** One resource, data source or opaque module, in its [parent] group. */
data class InfraNode(
    val id: String,
    val kind: String,
    val type: String,
    val name: String,
    val provider: String,
    val service: String,
    val category: String,
    val minor: Boolean,
    val parent: String?,
    val repeat: String?,
    val attributes: List<NamedValue>,
    val file: String,
    val line: Int,
    val endLine: Int,
    val iconKey: String?,
    val registry: RegistryModuleRef?,
)

/** An expanded module or a network (VPC, subnet) that holds nodes. */
data class InfraGroup(
    val id: String,
    val role: String,
    val label: String,
    val parent: String?,
    val service: String,
    val provider: String? = null,
    val file: String,
    val line: Int,
    val endLine: Int,
    val iconKey: String?,
    val registry: RegistryModuleRef? = null,
)

/** A reference or dependency between two nodes or groups. */
data class InfraEdge(
    val id: String,
    val from: String,
    val to: String,
    val kind: String,
    val label: String,
    val file: String,
    val line: Int,
)

/** One named attribute shown on a node. */
data class NamedValue(
    val name: String,
    val value: String,
)

/** A registry module call: its source, the version constraint written and the version installed. */
data class RegistryModuleRef(
    val source: String,
    val version: String?,
    val installedVersion: String?,
)
