/*
 * Checks a diagram scene against its request through the renderer interface, throwing
 * IllegalArgumentException at the first failed rule and otherwise returning without output.
 */
package app.schema

import com.altatix.diagram.DiagramRequest
import com.altatix.diagram.DiagramScene

object SceneValidator : DiagramRenderer {
    override fun render(request: DiagramRequest, scene: DiagramScene) {
        require(scene.kind == request.kind && scene.version == 1) {"Unsupported or mismatched scene"}
        val ids = scene.nodes.map { it.id }
        require(ids.toSet().size == scene.nodes.size) {"Duplicate node ids"}
        val edgeIds = scene.edges.map { it.id }
        require(edgeIds.distinct().size == scene.edges.size) {"Duplicate edge ids"}
        val resolvableIds = ids.toSet()
        // An edge naming any id absent from the node list fails, so targets that cannot be
        // resolved still need their own node entry.
        require(scene.edges.all { it.from in resolvableIds && it.to in resolvableIds }) {"Edges must name existing nodes, including explicit unresolved nodes"}
    }
}
