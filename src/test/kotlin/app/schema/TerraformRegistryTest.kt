/*
 * Tests TerraformRegistry against a local HTTP server that serves one JSON file of 18 modules, and
 * against an offline instance whose fetch function is a lambda. The companion builds that data and
 * starts the server once for the whole class. Before any test runs, it puts the server's URL in
 * the terraform.registry.url system property, and stop clears it again. The search test covers
 * paging, filters and rejected input. The docs test covers version choice, pinning and submodules.
 * The constraint test checks which version each constraint string picks.
 */
package app.schema

import app.schema.registry.startRegistryStandIn
import com.altatix.client.Json
import com.sun.net.httpserver.HttpServer
import java.nio.file.Files
import kotlin.io.path.writeText
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

class TerraformRegistryTest {
    companion object {
        private lateinit var server: HttpServer

        private fun field(name: String) = """{"name": "$name", "description": "", "type": "string", "required": true}"""

        /**
         * Builds one release of the network module with description "Network v", readme "# v" and
         * one root input named by inputs, so each assertion can tell which release was read;
         * submodule is spliced raw into the array, and an empty one gives [].
         */
        private fun version(v: String, inputs: String, submodule: String = "") =
            """{"version": "$v", "description": "Network $v", "root": {"readme": "# $v", "inputs": [${field(inputs)}],
                "outputs": [{"name": "vpc_id", "description": ""}]}, "submodules": [$submodule]}"""

        /** 17 small modules and one network module with releases, a pre-release and a submodule. */
        @BeforeAll
        @JvmStatic
        fun start() {
            // Builds m1 to m17; every fourth one (m4, m8, m12, m16) is a google module and the
            // rest are aws, which the provider filter test counts on.
            val small = (1..17).map { i ->
                val provider = if (i % 4 == 0) "google" else "aws"
                """{"namespace": "acme", "name": "m$i", "provider": "$provider", "versions": [${version("0.1.0", "x")}]}"""
            }
            // Only 1.2.0 and 1.4.1 carry the subnets submodule: vpc_id is required with no
            // default, and count is optional with default 3, which docs gives back as the string
            // "3".
            val subnets = """{"path": "modules/subnets", "readme": "# subnets", "inputs": [${field("vpc_id")},
                {"name": "count", "description": "", "type": "number", "required": false, "default": 3}], "outputs": []}"""
            // 2.1.0-beta.1 is a pre-release, so the latest stable release is 2.0.0; 2.0.0 has no
            // submodule, which makes the pinned submodule lookup give 404.
            val network = """{"namespace": "acme", "name": "network", "provider": "aws", "versions": [
                ${version("1.0.0", "a")}, ${version("1.2.0", "b", subnets)}, ${version("1.4.1", "c", subnets)},
                ${version("2.0.0", "d")}, ${version("2.1.0-beta.1", "e")}]}"""
            // The temporary data file is removed when the JVM exits.
            val data = Files.createTempFile("registry", ".json").apply { toFile().deleteOnExit(); writeText("[$network, ${small.joinToString()}]") }
            server = startRegistryStandIn(data, 0)
            // The port is read back from the started server, so the URL matches whatever port it
            // was bound to.
            System.setProperty("terraform.registry.url", "http://localhost:${server.address.port}")
        }

        @AfterAll
        @JvmStatic
        fun stop() {
            server.stop(0)
            // Cleared so the property does not leak into other test classes in the same JVM.
            System.clearProperty("terraform.registry.url")
        }
    }

    /**
     * JUnit creates a new instance per test method by default, so each test gets its own registry
     * while all of them share the one server.
     */
    private val registry = TerraformRegistry(ProgressTracker())

    /**
     * Runs the suspending block, fails the test unless it throws RegistryException, and returns
     * that exception's status.
     */
    private fun status(block: suspend () -> Unit): Int =
        assertThrows(RegistryException::class.java) { runBlocking { block() } }.status

    @Test
    fun `registry-search pages through the matching modules`() = runBlocking {
        // With empty query, provider and offset, the first page holds 16 of the 18 modules, and
        // nextOffset 16 points at the rest; its first item shows 2.0.0, the latest stable release.
        val first = registry.searchModules("acme", "", "")
        assertEquals(16, first.items.size)
        assertEquals(16, first.nextOffset)
        assertEquals("acme/network/aws", first.items[0].address)
        assertEquals("2.0.0", first.items[0].version)
        // Offset "16" skips network and m1 to m15, which leaves m16 and m17; this is the last
        // page, so it has no nextOffset.
        val rest = registry.searchModules("acme", "", "16")
        assertEquals(listOf("acme/m16/google", "acme/m17/aws"), rest.items.map { it.address })
        assertNull(rest.nextOffset)

        assertEquals(
            listOf("acme/m4/google", "acme/m8/google", "acme/m12/google", "acme/m16/google"),
            registry.searchModules("", "google", "").items.map { it.address },
        )
        assertEquals(listOf("acme/network/aws"), registry.searchModules("NETWORK 2.0", "aws", "").items.map { it.address })
        // A blank query acts like an empty one and the query matches regardless of case: 16
        // results on the first page plus 2 on the second make all 18.
        assertEquals(18, registry.searchModules(" ", "", "").items.size + registry.searchModules("", "", "16").items.size)

        // Each of these gives 400: a provider containing & and =, a negative offset, an offset
        // that is not a number, and a 301-character query.
        assertEquals(400, status { registry.searchModules("vpc", "aws&q=x", "") })
        assertEquals(400, status { registry.searchModules("vpc", "", "-1") })
        assertEquals(400, status { registry.searchModules("vpc", "", "two") })
        assertEquals(400, status { registry.searchModules("x".repeat(301), "", "") })
    }

    @Test
    fun `registry-docs picks, pins and opens submodules`() = runBlocking {
        // With no constraint and no pin, docs reads the latest stable release, 2.0.0, whose only
        // input is d.
        val latest = registry.fetchModuleManual("acme/network/aws", "", "")
        assertEquals("2.0.0", latest.version)
        assertEquals("Network 2.0.0", latest.description)
        assertEquals(listOf("d"), latest.inputs.map { it.name })
        assertEquals(listOf("vpc_id"), latest.outputs.map { it.name })

        // ~> 1.2 allows 1.2 up to but not including 2.0, so 1.4.1 is the highest match; a pin of
        // 1.2.0 also satisfies the constraint, so it is used.
        val tilde = registry.fetchModuleManual("acme/network/aws", "~> 1.2", "")
        assertEquals("1.4.1", tilde.version)
        assertEquals("# 1.4.1", tilde.readme)
        assertEquals("1.2.0", registry.fetchModuleManual("acme/network/aws", "~> 1.2", "1.2.0").version)

        // The part after // names a submodule, and ~> 1.2.0 excludes 1.4.1; so 1.2.0 is read, and
        // the submodule's readme and inputs replace the root ones.
        val sub = registry.fetchModuleManual("acme/network/aws//modules/subnets", "~> 1.2.0", "")
        assertEquals("1.2.0", sub.version)
        assertEquals("# subnets", sub.readme)
        assertEquals(listOf("vpc_id", "count"), sub.inputs.map { it.name })
        assertEquals(listOf(true to null, false to "3"), sub.inputs.map { it.required to it.defaultValue })
        assertEquals("number", sub.inputs[1].type)

        // 404 comes back when no version matches, an exact version is absent, the chosen version
        // lacks the submodule, or the module is unknown. 400 comes back for an address that lacks
        // three parts, or a pin that is not a version.
        assertEquals(404, status { registry.fetchModuleManual("acme/network/aws", "~> 3.0", "") })
        assertEquals(404, status { registry.fetchModuleManual("acme/network/aws", "1.3.0", "") })
        assertEquals(404, status { registry.fetchModuleManual("acme/network/aws//modules/subnets", "2.0.0", "") })
        assertEquals(404, status { registry.fetchModuleManual("acme/nothing/aws", "", "") })
        assertEquals(400, status { registry.fetchModuleManual("acme/network", "", "") })
        assertEquals(400, status { registry.fetchModuleManual("acme/network/aws", "", "latest") })
    }

    @Test
    fun `version constraints follow the Terraform rules`() {
        val versions = listOf("0.9.0", "1.0.0", "1.2.0", "1.2.5", "1.3.0", "1.9.9", "2.0.0", "2.1.0-rc.1")
        val fetched = mutableListOf<String>()
        // The lambda replaces the HTTP fetch: "/a/b/c" returns the version list, any other path
        // returns a document whose version is its last segment, and every path asked for is
        // recorded.
        val offline = TerraformRegistry(ProgressTracker()) { path ->
            fetched += path
            Json.mapper.readTree(
                if (path == "/a/b/c") """{"versions": ${versions.map { "\"$it\"" }}}""" else """{"version": "${path.substringAfterLast('/')}"}""",
            )
        }
        fun pick(constraint: String) = runBlocking { offline.fetchModuleManual("a/b/c", constraint, "").version }

        // ~> 1.2 means >= 1.2 and < 2.0 (gives 1.9.9), ~> 1.2.0 means >= 1.2.0 and < 1.3.0 (gives
        // 1.2.5), and ~> 1 means < 2 (gives 1.9.9).
        assertEquals("1.9.9", pick("~> 1.2"))
        assertEquals("1.2.5", pick("~> 1.2.0"))
        assertEquals("1.9.9", pick("~> 1"))
        assertEquals("1.2.5", pick(">= 1.0, < 1.3"))
        // All comma-separated parts must hold, and spaces are optional; != 2.0.0 gives 1.9.9
        // because 2.1.0-rc.1 is a pre-release.
        assertEquals("1.3.0", pick(">1.2.5,<=1.3.0"))
        assertEquals("1.9.9", pick("!= 2.0.0"))
        // A bare version is an exact match, and 1.2 means 1.2.0.
        assertEquals("1.2.0", pick("1.2"))
        assertEquals("2.0.0", pick(""))
        fetched.clear()
        // An exact constraint fetches that version's path directly, without asking for the version
        // list.
        assertEquals("1.3.0", pick("= 1.3.0"))
        assertEquals(listOf("/a/b/c/1.3.0"), fetched)

        // Only 2.1.0-rc.1 lies above 2.0.0 and it is a pre-release, so the result is 404; ~ is not
        // an operator and 1.x is not a version, so both give 400.
        assertEquals(404, status { offline.fetchModuleManual("a/b/c", "> 2.0.0", "") })
        assertEquals(400, status { offline.fetchModuleManual("a/b/c", "~ 1.2", "") })
        assertEquals(400, status { offline.fetchModuleManual("a/b/c", "1.x", "") })
    }
}
