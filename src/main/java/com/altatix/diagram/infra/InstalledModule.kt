package com.altatix.diagram.infra

/** One module that `terraform init` installed, from `.terraform/modules/modules.json`. */
data class InstalledModule(
    val dir: String,
    val source: String,
    val version: String?,
)
