package com.altatix.diagram.infra

/**
 * The service a Terraform resource type stands for on the diagram. [minor] services (rules,
 * configs, data sources) do not count as a provider's own; [networkOnly] ones (VPC, subnet) host
 * the resources wired to them; [alias] is the icon key.
 */
data class Service(
    val provider: String,
    val name: String,
    val category: String,
    val minor: Boolean = false,
    val networkOnly: Boolean = false,
    val alias: String? = null,
)
