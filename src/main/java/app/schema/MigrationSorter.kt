/*
 * Orders migration nodes so that each one follows every node named in its parents or dependsOn. It
 * uses Kahn's topological sort, and the priority queue breaks ties by history, then file, then id.
 * Missing dependencies are reported instead of failing. Nodes that never reach indegree zero, such
 * as cycle members, are appended after the sorted part.
 */
package app.schema

import com.altatix.diagram.schema.python.migration.MigrationNode
import java.util.PriorityQueue

object MigrationSorter {

    class SortResult(
        val orderedNodes: List<MigrationNode>,
        val dependents: Map<String, List<String>>,
        /** "A → B" entries pointing at missing nodes */
        val unresolvedEdges: List<String>,
        /** Nodes left over after the topological pass (sorted by file) */
        val leftoverIds: List<String>
    )

    fun sortNodes(nodes: List<MigrationNode>): SortResult {
        val nodeMap = LinkedHashMap<String, MigrationNode>().apply {
            // Duplicate ids keep the first node, and later ones are dropped entirely.
            nodes.forEach { putIfAbsent(it.id, it) }
        }

        val indegree = HashMap<String, Int>()
        val dependents = HashMap<String, MutableList<String>>()
        val unresolved = mutableListOf<String>()

        // Track dependents by parent id.
        val dependentsByParent = LinkedHashMap<String, MutableList<String>>()

        // Build graph
        for (n in nodeMap.values) {
            // A dependency named in both lists counts once, which matches its single dependents
            // entry.
            val deps = (n.parents + n.dependsOn).distinct()
            for (dep in deps) {
                if (!nodeMap.containsKey(dep)) {
                    unresolved += "${n.id} → $dep"
                    continue
                }
                // A node with no entry has indegree zero. A node that lists itself gets 1 here and
                // ends among the leftovers.
                indegree.merge(n.id, 1) { a, b -> a + b }
                dependents.getOrPut(dep) { mutableListOf() }.add(n.id)
            }

            // Record parents separately (ignore dependsOn).
            val parents = n.parents.filter { nodeMap.containsKey(it) }
            parents.forEach { parent ->
                dependentsByParent.getOrPut(parent) { mutableListOf() }.add(n.id)
            }
        }

        // Priority queue by (history, file, id)
        val pq = PriorityQueue<MigrationNode>(
            compareBy({ it.history }, { it.file }, { it.id })
        )
        nodeMap.values
            .filter { (indegree[it.id] ?: 0) == 0 }
            .forEach { pq.add(it) }

        // Pop-min and relax edges
        val ordered = ArrayList<MigrationNode>(nodeMap.size)
        while (pq.isNotEmpty()) {
            val cur = pq.poll()
            ordered += cur
            // Example: B has parents [A], and C has dependsOn [A, X] with X absent. C → X is
            // unresolved, B and C start at 1, and popping A drops both to 0, so both are queued.
            dependents[cur.id]?.forEach { next ->
                indegree.merge(next, -1) { a, b -> a + b }?.let { v ->
                    if (v == 0) pq.add(nodeMap.getValue(next))
                }
            }
        }

        // Append leftovers (cycles) in deterministic order
        val consumed = ordered.asSequence().map { it.id }.toHashSet()
        /**
         * The stable sort keeps input order among leftovers that share a file.
         */
        val leftovers = nodeMap.values
            .filter { it.id !in consumed }
            .sortedWith(compareBy { it.file })
        val finalOrder = ordered + leftovers

        return SortResult(
            orderedNodes = finalOrder,
            dependents = dependentsByParent,
            unresolvedEdges = unresolved,
            leftoverIds = leftovers.map { it.id }
        )
    }
}
