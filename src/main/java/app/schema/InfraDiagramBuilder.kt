/*
 * Turns Terraform blocks, grouped by directory, into infrastructure diagrams. Directories that no
 * local module call points to are treated as roots. For each root a GraphBuilder walks the module
 * calls recursively. Modules it can expand become groups and their contents are walked, while
 * resources, data sources and modules it cannot expand become nodes. build() then follows each
 * block's references through module outputs, variables and locals to produce edges. It turns
 * network-only resources that host other nodes into nested network groups, adds "via" edges around
 * minor nodes, and writes explanatory notes. All node and group state is filled in the
 * GraphBuilder's init, so every query sees a finished walk.
 */
package app.schema

import com.altatix.client.response.InfraDiagram
import com.altatix.client.response.InfraEdge
import com.altatix.client.response.InfraGroup
import com.altatix.client.response.InfraNode
import com.altatix.client.response.InfraRoot
import com.altatix.client.response.NamedValue
import com.altatix.client.response.RegistryModuleRef
import com.altatix.diagram.infra.InstalledModule
import com.altatix.diagram.infra.Service
import com.altatix.diagram.infra.TfBlock
import com.altatix.diagram.infra.TfRef

/**
 * blocksByDir holds parsed blocks keyed by slash-separated directory path. installedByDir maps a
 * root directory to installed modules, keyed by the dotted chain of module call names from that
 * root, such as "net.subnets".
 */
class InfraDiagramBuilder(
    private val blocksByDir: Map<String, List<TfBlock>>,
    private val installedByDir: Map<String, Map<String, InstalledModule>> = emptyMap(),
    ) {

    companion object {
        // When a resource sets one of these, the thing it wires up is hosted there.
        val NETWORK_KEYS = setOf(
            "vpc_id", "subnet_id", "subnet_ids", "subnets", "vpc_config", "network",
            "subnetwork", "network_configuration", "vpc_options", "virtual_network_name",
            "virtual_network_id", "subnet", "private_subnet_ids", "public_subnet_ids",
            "vpc_subnet_ids", "private_network", "virtual_network_subnet_id",
            "vpc_access", "network_interfaces",
        )
        /**
         * References found in these attributes of a module call are not turned into edges.
         */
        val metaArgumentKeys: Set<String> = setOf("source", "version", "providers", "count", "for_each")

        // Attributes that name or describe a resource; the first three that are set
        // are shown on its node.
        val nameAttributeKeys: List<String> = listOf(
            "name", "engine", "engine_version", "runtime", "instance_class", "instance_type",
            "node_type", "machine_type", "tier", "sku_name", "image", "handler", "bucket",
            "cluster_name", "kubernetes_version", "location", "region", "database_version", "kind",
        )
    }

    /**
     * Only relative sources resolve. The path is normalised against dir with a stack: for example,
     * dir "envs/prod" with source "../../modules/vpc" pops twice, pushes two segments and gives
     * "modules/vpc". A ".." at the top is dropped silently. The result is returned only if it is a
     * known directory.
     */
    fun resolveModuleDir(dir: String, source: String): String? {
        if (!source.startsWith("./") && !source.startsWith("../")) return null
        // Empty segments are filtered out, so the directory "" gives an empty stack and doubled
        // slashes add nothing.
        val parts = ArrayDeque(dir.split('/').filter { it.isNotEmpty() })
        source.split('/').forEach {
            when (it) {
                "", "." -> Unit
                ".." -> parts.removeLastOrNull()
                else -> parts.addLast(it)
            }
        }
        val resolved = parts.joinToString("/")
        return resolved.takeIf { it in blocksByDir }
    }

    fun getRoots(): List<InfraRoot> {
        // Every directory reached by a local module call from any directory, including cache
        // directories, is excluded from the roots.
        val children = blocksByDir.keys
            .flatMap { dir -> blocksByDir[dir].orEmpty().mapNotNull { block ->
                if (block.kind != "module") null else block.attributes["source"]?.let { resolveModuleDir(dir, it) }
            } }
            .toSet()
        return blocksByDir.keys
            .filter { it !in children && !it.isTerraformCache() }
            .map { dir ->
                // Data sources are not counted as resources.
                val graph = GraphBuilder(dir)
                InfraRoot(
                    dir,
                    blocksByDir.getValue(dir).map { it.file }.distinct().size,
                    graph.getNodes().values.count { it.kind != "data" },
                    graph.getProviders(),
                )
            }
            .sortedWith(
                compareByDescending<InfraRoot> { it.resources }
                    .thenBy { it.dir },
            )
    }

    // The root whose module tree contains the directory of the given file, or that
    // directory itself when no root includes it.
    fun findRootDir(path: String): String? {
        // A file at the top level gets the directory "" from the default of substringBeforeLast.
        val dir = path.substringBeforeLast('/', "")
        if (dir !in blocksByDir) return null
        if (dir.isTerraformCache()) return null
        // Roots are checked in getRoots order, so a directory shared by several roots goes to the
        // one with most resources. Each check rebuilds that root's graph.
        val entry = getRoots().firstOrNull { it.dir == dir || GraphBuilder(it.dir).getDirs().contains(dir) }
        return entry?.dir ?: dir
    }

    /**
     * Returns null for unknown directories and for copies under .terraform.
     */
    fun buildDiagram(dir: String): InfraDiagram? =
        if (dir !in blocksByDir || dir.isTerraformCache()) null else GraphBuilder(dir).build()

    private fun String.isTerraformCache() = startsWith(".terraform/") || contains("/.terraform/")

    /**
     * One expanded module instance. prefix is the address prefix of its contents, for example
     * "module.app.module.db.", and is empty at the root. block is the module call, which is null
     * at the root.
     */
    private class ModuleScope(
        val dir: String,
        val prefix: String,
        val parent: ModuleScope?,
        val block: TfBlock?,
        val blocks: List<TfBlock>,
        val modulePrefix: String = "",
    ) {
        // Expanded child module calls, keyed by call name, used to resolve module.<name>
        // references.
        val children = HashMap<String, ModuleScope>()
        // Module calls that were not expanded, mapped to the address of their single opaque node.
        val outputs = HashMap<String, String>()
        // For prefix "module.app." this gives "module.app", which equals the id of that module's
        // group; at the root it is null.
        val shortName = prefix.removeSuffix(".").ifEmpty { null }
    }

    /**
     * kind is "resource", "data" or "module". For an opaque module, type holds its source.
     */
    private class ResourceNode(
        val address: String,
        val block: TfBlock,
        val service: Service,
        val scope: ModuleScope,
        val kind: String,
        val type: String,
    )

    /**
     * Inner class, so it reads the outer directory maps. Each instance covers one root and its
     * module tree.
     */
    private inner class GraphBuilder(private val rootDir: String) {
        private val nodes = linkedMapOf<String, ResourceNode>()
        private val groups = mutableListOf<InfraGroup>()
        private val notes = mutableListOf<String>()
        /**
         * Registry source and versions, keyed by module call address. Both nodes and groups look
         * them up.
         */
        private val registryRefs = linkedMapOf<String, RegistryModuleRef>()
        /**
         * Every directory expanded under this root; findRootDir uses it.
         */
        private val dirs = linkedSetOf<String>()

        init {
            // The root scope has an empty prefix, no parent and no call block, and starts at depth
            // 0.
            addBlocks(ModuleScope(rootDir, "", null, null, blocksByDir.getValue(rootDir)), 0)
        }

        fun getNodes() = nodes

        fun getDirs() = dirs

        /**
         * Providers of non-minor nodes, in first-seen order, with blanks and "module" left out.
         */
        fun getProviders() = nodes.values
            .filter { !it.service.minor }.map { it.service.provider }
            .filter { it.isNotBlank() && it != "module" }.distinct()

        fun build(): InfraDiagram {
            // Edges are keyed by (from, to, kind). Each ref producing the same edge is collected
            // under that key, so several attributes pointing at one target give one edge.
            val rawEdges = linkedMapOf<Triple<String, String, String>, MutableList<TfRef>>()
            val hosts = HashMap<String, MutableSet<String>>()
            nodes.values.forEach { node ->
                node.block.refs.forEach { ref ->
                    if (node.kind == "module" && ref.attribute in metaArgumentKeys) return@forEach
                    resolveRef(node.scope, ref).forEach { target ->
                        if (target == node.address) return@forEach
                        // Hosting is recorded only when the target is network-only and the
                        // attribute, or its inner key, matches a network key in any case. For
                        // example, subnet_id = aws_subnet.a.id makes aws_subnet.a a host of the
                        // instance. The reference edge is still added below.
                        nodes[target]?.takeIf { it.service.networkOnly }?.let {
                            val networkish = ref.attribute.lowercase() in NETWORK_KEYS ||
                                    ref.inner.lowercase() in NETWORK_KEYS
                            if (networkish) hosts.getOrPut(node.address) { linkedSetOf() }.add(target)
                        }
                        val kind = if (ref.attribute == "depends_on") "depends_on" else "reference"
                        rawEdges.getOrPut(Triple(node.address, target, kind)) { mutableListOf() }.add(ref)
                    }
                }
            }

            // Containers that host at least one node are drawn as network groups, not as nodes.
            val networkAddresses = nodes.values.filter { it.service.networkOnly }.map { it.address }.toSet()
            // A network-only node becomes a group when it is the chosen host of some node. Edges
            // touching it are dropped later because its id is not drawn.
            val groupNodes = nodes.keys.mapNotNull { hosts.representative(it) }
                .filter { it in networkAddresses }.toSet()
            val networkGroups = LinkedHashMap<String, InfraGroup>()
            val nodeList = nodes.values.filter { it.address !in groupNodes }.map { node ->
                val scope = node.scope.shortName
                // The node sits in its host's network group if there is one, otherwise in its
                // module group.
                val host = hosts.representative(node.address)?.takeIf { it in groupNodes }
                val parent = host?.let { ensureNetworkGroup(networkGroups, this, hosts, it, scope) } ?: scope
                InfraNode(
                    node.address, node.kind, node.type, node.block.name, node.service.provider,
                    node.service.name, node.service.category, node.service.minor, parent,
                    node.block.repeat, collectAttributes(node.block), node.block.file, node.block.line,
                    node.block.endLine, node.service.alias, registryRefs[node.address],
                )
            }
            // Module group ids are included so edges to an expanded module, which resolve to its
            // group id, survive.
            val drawnIds = nodeList.map { it.id }.toSet() + groups.map { it.id }

            // A minor node referencing several major ones links the first of them to each of the others.
            nodes.values.filter { it.service.minor && it.address !in groupNodes }.forEach { hub ->
                val targets = rawEdges.entries
                    .filter { it.key.first == hub.address && it.key.third == "reference" }
                    .filter { nodes[it.key.second]?.service?.minor == false && it.key.second !in groupNodes }
                    .sortedBy { it.value.first().line }
                    .map { it.key.second }
                    .distinct()
                // For example, if a hub references A, B and C, ordered by the line of the first
                // ref, the edges A→B and A→C are added.
                if (targets.size >= 2) {
                    targets.drop(1).forEach { target ->
                        rawEdges.getOrPut(Triple(targets.first(), target, "via")) { mutableListOf() }
                            .add(
                                TfRef(
                                    "via", hub.type, hub.block.name, null,
                                    "via ${hub.type}.${hub.block.name}", hub.block.line,
                                )
                            )
                    }
                }
            }

            // Ids are assigned after filtering, so they run e0, e1, … without gaps. The label
            // joins the distinct attribute names and is cut to 80 characters.
            val edges = rawEdges.entries
                .filter { (key, _) -> key.first in drawnIds && key.second in drawnIds }
                .mapIndexed { i, (key, refs) ->
                    val file = if (key.third == "via") {
                        val ref = refs.first()
                        // A via edge takes the file of the first node, in insertion order, whose
                        // type and block name match the hub recorded in the ref.
                        nodes.values.first { it.type == ref.type && it.block.name == ref.name }.block.file
                    } else {
                        // An edge starting at a module group has no node of its own, so its file
                        // is empty.
                        nodes[key.first]?.block?.file ?: ""
                    }
                    InfraEdge(
                        "e$i", key.first, key.second, key.third,
                        refs.map { it.attribute }.distinct().joinToString(", ").take(80),
                        file, refs.first().line,
                    )
                }

            // Module groups whose shown path is not relative, contains a slash and is not a
            // scanned directory. These are the ones whose source was shown because their directory
            // was a .terraform copy.
            val registries = groups.count {
                !it.service.startsWith(".") && "/" in it.service && it.service !in blocksByDir
            }
            if (registries > 0) {
                notes += buildString {
                    append(registries); append(" registry module")
                    append(if (registries == 1) " is" else "s are"); append(" drawn from the copies `terraform init` saved in .terraform.")
                }
            }
            // Module calls that stayed single nodes, because no directory was found or the depth
            // limit was reached.
            val opaque = nodes.values.count { it.kind == "module" }
            if (opaque > 0) {
                notes += buildString { append(opaque); append(" module")
                append(if (opaque == 1) " comes" else "s come"); append(" from a registry or another repository; ")
                append(if (opaque == 1) "its" else "their"); append(" contents are not in this folder and ")
                append(if (opaque == 1) "is" else "are"); append(" drawn as one component.") }
            }
            // Only drawn nodes are counted, so hosts turned into groups are not.
            val repeated = nodeList.count { it.repeat != null }
            if (repeated > 0) {
                notes += buildString { append(repeated); append(" block"); if (repeated != 1) append('s')
                append(" use count or for_each: each is drawn once, marked with how it repeats.") }
            }

            // Module groups come first, then network groups, with parents added before their
            // children.
            return InfraDiagram(rootDir, getProviders(), nodeList, groups + networkGroups.values, edges, notes)
        }

        /**
         * Only module, resource and data blocks produce entries. Locals and outputs are read later
         * from scope.blocks during resolution.
         */
        private fun addBlocks(scope: ModuleScope, depth: Int) {
            dirs += scope.dir
            for (block in scope.blocks) {
                when (block.kind) {
                    "module" -> {
                        val source = block.attributes["source"].orEmpty()
                        // The dotted chain of call names from the root, used as the key into the
                        // installed modules.
                        val lockedPath = "${scope.modulePrefix}${block.name}"
                        val locked = installedByDir[rootDir]?.get(lockedPath)
                        // A local relative path wins. Otherwise the installed copy's directory is
                        // used if it was scanned.
                        val childDir = resolveModuleDir(scope.dir, source)
                            ?: locked?.dir?.takeIf { it in blocksByDir }
                        val address = "${scope.prefix}module.${block.name}"
                        val registrySource = source.removePrefix("registry.terraform.io/")
                        if (TerraformRegistry.addressPattern.matches(registrySource)) {
                            // The locked version is used only when the installed module came from
                            // the same registry address.
                            val selectedVersion = locked
                                ?.takeIf { it.source.removePrefix("registry.terraform.io/") == registrySource }
                                ?.version
                            registryRefs[address] = RegistryModuleRef(
                                registrySource,
                                block.attributes["version"],
                                selectedVersion,
                            )
                        }
                        // A depth limit of 8 stops the nesting. Deeper calls, like unresolved
                        // ones, become single module nodes.
                        if (childDir != null && depth < 8) {
                            val child = ModuleScope(
                                childDir,
                                "$address.",
                                scope,
                                block,
                                blocksByDir.getValue(childDir),
                                modulePrefix = "$lockedPath."
                            )
                            scope.children[block.name] = child
                            groups += InfraGroup(
                                address, "module", "module." + block.name, scope.shortName,
                                childDir.takeIf { !it.isTerraformCache() } ?: source,
                                file = block.file, line = block.line, endLine = block.endLine,
                                iconKey = "terraform",
                                registry = registryRefs[address],
                            )
                            addBlocks(child, depth + 1)
                        } else {
                            // Lets module.<name>.<output> references resolve to the whole module
                            // node.
                            scope.outputs[block.name] = address
                            nodes[address] = ResourceNode(address, block, ServiceResolver.resolveSource(source), scope, "module", source)
                        }
                    }
                    "resource", "data" -> {
                        // For example, data "aws_ami" "x" in scope "module.net." gets the address
                        // "module.net.data.aws_ami.x".
                        val address = scope.prefix +
                                (if (block.kind == "data") "data." else "") + block.type + "." + block.name
                        // A repeated address replaces the earlier node but keeps its original
                        // position in the linked map.
                        nodes[address] = ResourceNode(
                            address, block, ServiceResolver.resolve(block.type, block.kind == "data"),
                            scope, block.kind, block.type,
                        )
                    }
                }
            }
        }

        // Resolved outputs, variables and locals are cached; a key that is still being
        // resolved yields an empty set, which breaks reference cycles.
        private val memo = HashMap<String, Set<String>>()
        /**
         * Keys currently being computed. A second entry for the same key means a cycle.
         */
        private val inProgress = HashSet<String>()

        private fun memoize(key: String, compute: () -> Set<String>): Set<String> {
            memo[key]?.let { return it }
            // The empty result is returned without being cached, so only the outermost computation
            // stores a value.
            if (!inProgress.add(key)) return emptySet()
            return try {
                compute().also { memo[key] = it }
            } finally {
                inProgress.remove(key)
            }
        }

        /**
         * Returns node addresses or module group ids. Resource and data refs match only inside the
         * same scope and only if the node exists.
         */
        private fun resolveRef(scope: ModuleScope, ref: TfRef): Set<String> = when (ref.kind) {
            "resource", "data" -> {
                val type = if (ref.kind == "data") "data." + ref.type else ref.type
                val address = scope.prefix + type + "." + ref.name
                setOfNotNull(address.takeIf { it in nodes })
            }
            "module" -> scope.children[ref.name]
                ?.let { child -> ref.output?.let { resolveOutput(child, it) } ?: setOfNotNull(child.shortName) }
                ?: setOfNotNull(scope.outputs[ref.name])
            "var" -> memoize(scope.prefix + "var." + ref.name + "." + ref.field) {
                // A variable takes the refs of the same-named argument on the module call and
                // resolves them in the calling scope. The root has no call block and yields
                // nothing, and every scope with a block also has a parent.
                scope.block?.refs
                    ?.filter { it.attribute == ref.name }
                    ?.filterByKey(ref.field)
                    ?.flatMap { resolveRef(scope.parent!!, it) }
                    ?.toSet() ?: emptySet()
            }
            "local" -> memoize(scope.prefix + "local." + ref.name + "." + ref.field) {
                // Local references are resolved in the same scope. All local blocks with the name
                // contribute.
                scope.blocks
                    .filter { it.kind == "local" && it.name == ref.name }
                    .flatMap { it.refs }
                    .filterByKey(ref.field)
                    .flatMap { resolveRef(scope, it) }
                    .toSet()
            }
            else -> emptySet()
        }

        /**
         * The scope prefix is part of the key, so each module instance caches its outputs
         * separately.
         */
        private fun resolveOutput(scope: ModuleScope, name: String): Set<String> = memoize(scope.prefix + "output." + name) {
            scope.blocks
                .filter { it.kind == "output" && it.name == name }
                .flatMap { o -> o.refs.flatMap { resolveRef(scope, it) } }
                .toSet()
        }

        // When any ref carries a key, only refs with the wanted key are followed,
        // falling back to the refs without a key.

        private fun List<TfRef>.filterByKey(key: String?): List<TfRef> =
            if (key == null || none { it.key != null }) this
            else filter { it.key == key }.ifEmpty { filter { it.key == null } }

        // Up to three naming attributes that are set, each cut to 70 characters.
        private fun collectAttributes(block: TfBlock): List<NamedValue> = nameAttributeKeys
            .mapNotNull { key ->
                block.attributes[key]?.takeIf { it.isNotBlank() }?.let { NamedValue(key, it.take(70)) }
            }
            .take(3)

        // The host of an address: preferably one that is itself hosted by another of its
        // hosts (the innermost), else the first.
        private fun Map<String, Set<String>>.representative(address: String): String? {
            val targets = this[address].orEmpty()
            // For example, with hosts[vm] = {vpc, subnet} and hosts[subnet] = {vpc}, subnet is
            // picked because it is hosted by vpc, another of vm's hosts.
            return targets.firstOrNull { a -> targets.any { it != a && this[a].orEmpty().contains(it) } }
                ?: targets.firstOrNull()
        }

        /**
         * Builds the network group for group and, before it, the chain of groups that host it. It
         * returns the group's id.
         */
        private fun ensureNetworkGroup(
            out: LinkedHashMap<String, InfraGroup>, graph: GraphBuilder,
            hosts: Map<String, Set<String>>, group: String, scope: String?,
        ): String {
            val scopeKey = scope ?: "root"
            // The id combines the module scope and the host address, so a network resource used
            // from two scopes gives one group in each.
            val id = "$scopeKey|$group"
            if (id in out) return id
            val node = graph.nodes.getValue(group)
            // The parent is the host's own network group if it has one, otherwise the module
            // scope.
            val parent = hosts.representative(group)?.let { ensureNetworkGroup(out, graph, hosts, it, scope) } ?: scope
            out[id] = InfraGroup(
                id = id, role = "network", label = "${node.service.name} · ${node.block.name}",
                parent = parent, service = node.service.name, provider = node.service.provider,
                file = node.block.file, line = node.block.line, endLine = node.block.endLine, iconKey = node.service.alias,
            )
            return id
        }
    }
}
