package app.schema

import com.altatix.client.Json
import tools.jackson.databind.JsonNode
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

/**
 * The registry's address: the environment variable TERRAFORM_REGISTRY_URL, else the system property
 * `terraform.registry.url`, else the public registry. Its module API lies under `/v1/modules`.
 */
private fun base(): String =
    (System.getenv("TERRAFORM_REGISTRY_URL") ?: System.getProperty("terraform.registry.url") ?: "https://registry.terraform.io")
        .trimEnd('/') + "/v1/modules"

/**
 * The connect timeout is 8 seconds, while each request is allowed 20 seconds overall.
 */
private val httpClient: HttpClient = HttpClient.newBuilder()
    .connectTimeout(Duration.ofSeconds(8))
    .build()

/**
 * Loads JSON from the public Terraform Registry API under `/v1/modules`.
 *
 * @throws RegistryException when the registry cannot be reached or does not answer with HTTP 200.
 */
fun fetchJson(path: String): JsonNode = sendRequest(path)

/** The items of a JSON array, each mapped by [transform]; a node that is no array has none. */
fun <T> mapArray(node: JsonNode, transform: (JsonNode) -> T): List<T> =
    if (node.isArray) node.map(transform) else emptyList()

private fun sendRequest(path: String): JsonNode {
    // The path is appended to the base URL as it is, so it must start with '/'.
    val request = HttpRequest.newBuilder(URI.create("${base()}$path"))
        .timeout(Duration.ofSeconds(20))
        .header("Accept", "application/json")
        .GET()
        .build()
    return try {
        val response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream())
        // The body stream is closed on every status, including those that throw.
        response.body().use { stream ->
            when (response.statusCode()) {
                200 -> Json.mapper.readTree(stream)
                404 -> throw RegistryException(
                    404, "The Terraform Registry has no documentation at this address or version."
                )
                // Every status other than 200, 404 and 429 is reported as 502, with the real code
                // kept in the message.
                429 -> throw RegistryException(429, "The Terraform Registry is busy. Try again in a moment.")
                else -> throw RegistryException(
                    502, "The Terraform Registry returned HTTP ${response.statusCode()}."
                )
            }
        }
    } catch (ex: IOException) {
        // Network failures are also reported as 502, but the underlying exception is not attached.
        throw RegistryException(
            502, "Could not reach the Terraform Registry. Check your connection and try again."
        )
    }
}
