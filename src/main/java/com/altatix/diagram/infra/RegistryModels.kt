package com.altatix.diagram.infra

/** One page of a Terraform Registry module listing or search; [nextOffset] is null on the last page. */
data class RegistryPage(
    val items: List<RegistryEntry>,
    val nextOffset: Int?,
)

/** A public module as listed: its namespace/name/provider address, latest version and description. */
data class RegistryEntry(
    val address: String,
    val version: String,
    val description: String,
)

/** An input or output of a module; [defaultValue] keeps a non-string default as its JSON text. */
data class RegistryField(
    val name: String,
    val description: String,
    val type: String?,
    val required: Boolean,
    val defaultValue: String?,
)

/** The documentation of one module version, or of one of its submodules when [address] names one after "//". */
data class ModuleManual(
    val address: String,
    val version: String,
    val description: String,
    val readme: String,
    val inputs: List<RegistryField>,
    val outputs: List<RegistryField>,
)
