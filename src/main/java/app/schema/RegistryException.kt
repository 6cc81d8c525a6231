package app.schema

/** A Terraform Registry call that failed, with the HTTP-like [status] to answer with. */
class RegistryException(
    val status: Int,
    override val message: String,
) : RuntimeException(message)
