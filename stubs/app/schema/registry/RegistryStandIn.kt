/*
 * Stand-in for the public Terraform Registry's module API (`/v1/modules`), which can't be reached here.
 * A small HTTP server over a JSON file of modules (stubs/registry-modules.json): the listing and search
 * (q, provider, limit, offset, meta.next_offset), a module's latest details with its versions, and one
 * version's details (description, root and submodules with readme, inputs, outputs).
 *
 * Start: java -cp target/schema.jar app.schema.registry.RegistryStandInKt stubs/registry-modules.json 8080
 * then run the program with TERRAFORM_REGISTRY_URL=http://localhost:8080
 *
 * The file is an array of modules: {"namespace", "name", "provider", "versions": [{"version", "description",
 * "root": {"readme", "inputs", "outputs"}, "submodules": [{"path", "readme", "inputs", "outputs"}]}]}.
 */
package app.schema.registry

import com.altatix.client.Json
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.file.Path
import org.semver4j.Semver
import tools.jackson.databind.JsonNode
import tools.jackson.databind.node.ObjectNode

fun main(args: Array<String>) {
    val server = startRegistryStandIn(Path.of(args[0]), args.getOrElse(1) { "8080" }.toInt())
    println("Terraform Registry stand-in on http://localhost:${server.address.port}")
}

/** Serves the modules of [data] on localhost:[port] (0 picks a free port) until the returned server is stopped. */
fun startRegistryStandIn(data: Path, port: Int): HttpServer {
    val modules = Json.mapper.readTree(data.toFile()).toList()
    val server = HttpServer.create(InetSocketAddress("localhost", port), 0)
    server.createContext("/v1/modules") { exchange -> exchange.use { answer(it, modules) } }
    server.start()
    return server
}

private class BadRequest(message: String) : RuntimeException(message)

private fun answer(exchange: HttpExchange, modules: List<JsonNode>) {
    val parts = exchange.requestURI.path.removePrefix("/v1/modules").split('/').filter(String::isNotEmpty)
    val params = exchange.requestURI.rawQuery.orEmpty().split('&').filter(String::isNotEmpty).associate {
        URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8)
    }
    val (status, body) = try {
        when {
            parts.isEmpty() -> 200 to listing(modules, params, search = false)
            parts == listOf("search") -> 200 to listing(modules, params, search = true)
            parts.size == 3 || parts.size == 4 -> modules.firstOrNull { it.id() == parts.take(3).joinToString("/") }
                ?.let { details(it, parts.getOrNull(3)) }
                ?.let { 200 to it }
                ?: (404 to errors("Not Found"))
            else -> 404 to errors("Not Found")
        }
    } catch (e: BadRequest) {
        400 to errors(e.message.orEmpty())
    }
    val bytes = Json.mapper.writeValueAsBytes(body)
    exchange.responseHeaders.add("Content-Type", "application/json")
    exchange.sendResponseHeaders(status, bytes.size.toLong())
    exchange.responseBody.write(bytes)
}

private fun errors(message: String): JsonNode = Json.mapper.createObjectNode().also { it.putArray("errors").add(message) }

private fun JsonNode.id() = listOf("namespace", "name", "provider").joinToString("/") { path(it).asString("") }

/** The module's versions, the newest release first picked as its latest (a pre-release only when there is nothing else). */
private fun JsonNode.latest(): JsonNode =
    path("versions").maxWith(compareBy<JsonNode>({ Semver(it.path("version").asString()).preRelease.isEmpty() }, { Semver(it.path("version").asString()) }))

/** A module as a listing shows it: its address parts, latest version and description. */
private fun JsonNode.entry(version: JsonNode): ObjectNode = Json.mapper.createObjectNode().also {
    it.put("id", "${id()}/${version.path("version").asString()}")
    it.put("namespace", path("namespace").asString(""))
    it.put("name", path("name").asString(""))
    it.put("provider", path("provider").asString(""))
    it.put("version", version.path("version").asString())
    it.put("description", version.path("description").asString(""))
}

/** The listing, or with [search] the modules whose address and description hold every word of `q`. */
private fun listing(modules: List<JsonNode>, params: Map<String, String>, search: Boolean): JsonNode {
    val limit = params["limit"].orEmpty().ifEmpty { "15" }.toIntOrNull()?.takeIf { it in 1..100 }
        ?: throw BadRequest("limit must be a number from 1 to 100")
    val offset = params["offset"].orEmpty().ifEmpty { "0" }.toIntOrNull()?.takeIf { it >= 0 }
        ?: throw BadRequest("offset must be a number of 0 or more")
    val provider = params["provider"].orEmpty()
    val words = if (search) params["q"].orEmpty().lowercase().split(' ').filter(String::isNotBlank) else emptyList()
    val matches = modules.map { it.entry(it.latest()) }.filter { entry ->
        val text = listOf("namespace", "name", "provider", "description").joinToString(" ") { entry.path(it).asString() }.lowercase()
        (provider.isEmpty() || entry.path("provider").asString() == provider) && words.all { it in text }
    }
    return Json.mapper.createObjectNode().also { page ->
        page.putObject("meta").also { meta ->
            meta.put("limit", limit)
            meta.put("current_offset", offset)
            if (offset + limit < matches.size) meta.put("next_offset", offset + limit)
            if (offset > 0) meta.put("prev_offset", maxOf(0, offset - limit))
        }
        page.putArray("modules").addAll(matches.drop(offset).take(limit))
    }
}

/** One version's details ([version] null: the latest), with every version of the module; null when there is no such version. */
private fun details(module: JsonNode, version: String?): JsonNode? {
    val chosen = if (version == null) module.latest() else module.path("versions").firstOrNull { it.path("version").asString() == version }
    return chosen?.let { picked ->
        module.entry(picked).also {
            it.set("root", picked.get("root") ?: Json.mapper.createObjectNode())
            it.set("submodules", picked.get("submodules") ?: Json.mapper.createArrayNode())
            it.putArray("versions").also { all -> module.path("versions").forEach { v -> all.add(v.path("version").asString()) } }
        }
    }
}
