package app.schema

import com.altatix.client.response.ClassBox
import com.altatix.client.response.ClassDiagram
import com.altatix.client.response.ClassMember
import com.altatix.client.response.ClassRelation
import com.altatix.client.response.TypeLink
import com.altatix.sourceparser.parse.ParsedSource
import com.altatix.sourceparser.parse.ParsedSymbol
import com.altatix.sourceparser.typeref.ParsedTypeRef

/**
 * Assembles per-source parse data into a [ClassDiagram]: one class box per
 * class-like symbol, a member list from its callables and an edge for every
 * detectable relation. With a focus class the diagram keeps that class, its
 * direct connections and everything reachable from it over extends/implements
 * edges; without one, oversized graphs are cut down to the most connected
 * internal classes plus the external classes they point to.
 */
class ClassDiagramBuilder(
    private val sources: List<ParsedSource>,
    links: List<TypeLink>,
    private val boxesById: Map<String, ClassBox>,
) {
    /** Lookup from `from|line|name` to the resolved target id, taken from the type links that have one. */
    private val targetIdByLink = links
        .filter { it.toId != null }
        .associate { "${it.from}|${it.line}|${it.name}" to it.toId!! }

    /**
     * Build the class diagram for the sources.
     *
     * @param title diagram title
     * @param focus optional class to zoom on; null renders the whole graph, pruned by [limit] when oversized
     * @param limit maximum internal class boxes to keep when no known focus class is given
     * @param depth passed through to the diagram
     */
    fun build(title: String, focus: String? = null, limit: Int = 80, depth: Int = 0): ClassDiagram {
        val classSymbols = sources
            .flatMap { source -> source.symbols.filter { !it.callable && it.kind in ClassKindDetector.CLASS_KEYWORDS } }
        val classBoxes = mutableMapOf<String, ClassBox>()
        for (symbol in classSymbols) {
            val source = sources.first { it.path == symbol.path }
            classBoxes[symbol.id] = toClassBox(symbol, source)
        }

        val rel = mutableListOf<ClassRelation>()
        for (source in sources) {
            val classesInFile = source.symbols.filter { !it.callable && it.kind in ClassKindDetector.CLASS_KEYWORDS }
            val ownRefs = source.ownTypeRefs.map { it to true }
            val allRefs = source.typeRefs.map { it to false } + ownRefs
            for ((ref, isOwnRef) in allRefs) {
                val kindName = verbFor(ref.kind) ?: continue
                val owner = smallestEnclosing(classesInFile, ref.line) ?: continue

                // Refs from ownTypeRefs are matched by name against classes in this file; the
                // other refs only resolve through a type link recorded for the same path, line and
                // name.
                val tid = if (isOwnRef) {
                    resolveTargetId(classesInFile, owner, ref)
                } else {
                    targetIdByLink["${source.path}|${ref.line}|${ref.name}"]
                }
                // Unresolved refs and refs from a class to itself produce no edge.
                if (tid == null || tid == owner.id) continue

                // Targets outside this build are only drawn for "extends" edges; other relations
                // to them are dropped. An added external box then also counts toward the size
                // check in selectClasses.
                var target = classBoxes[tid]
                if (target == null) {
                    val external = boxesById[tid]
                    if (external != null && kindName == "extends") {
                        classBoxes.putIfAbsent(external.id, external)
                        target = external
                    }
                }
                if (target == null) continue

                var verb = kindName
                // A class extending an interface is shown as implementing it. An interface
                // extending an interface stays "extends".
                if (verb == "extends" && ClassKindDetector.isInterface(target.kind) &&
                    !ClassKindDetector.isInterface(classBoxes.getValue(owner.id).kind)
                ) {
                    verb = "implements"
                }
                rel.add(ClassRelation(from = owner.id, to = target.id, kind = verb, file = source.path, line = ref.line))
            }
        }

        // First occurrence wins, so the kept line is the earliest ref of that kind.
        val unique = rel.distinctBy { "${it.from}|${it.to}|${it.kind}" }
        // Reduce to one edge per ordered pair: the kind earliest in ClassKindDetector.RELATION_WORDS
        // wins, then the lowest line. A kind missing from the order gets index -1 and sorts first.
        val relationships = unique.groupBy { it.from to it.to }.values
            .map { seq -> seq.minWith(compareBy({ ClassKindDetector.RELATION_WORDS.indexOf(it.kind) }, { it.line })) }

        val keep = selectClasses(classBoxes, relationships, focus, limit)
        val classes = classBoxes.values
            .filter { it.id in keep }
            .sortedWith(
                compareBy(
                    { !ClassKindDetector.isLeadingKind(it.kind) },
                    { it.external },
                    { it.file },
                    { it.line },
                )
            )

        // Number of internal boxes pruned away. Any non-null focus reports 0, even one not found
        // among the boxes.
        val skipped = if (focus != null) {
            0
        } else {
            classBoxes.values.count { !it.external } - classes.count { !it.external }
        }

        return ClassDiagram(
            title = title,
            focus = focus,
            classes = classes,
            relationships = relationships.filter { it.from in keep && it.to in keep },
            patterns = PatternDetector.detectPatterns(classes, unique.filter { it.from in keep && it.to in keep }),
            sources = sources.size,
            skipped = skipped,
            depth = depth,
        )
    }

    private fun selectClasses(classBoxes: Map<String, ClassBox>, relationships: List<ClassRelation>, focus: String?, limit: Int): Set<String> {
        // An unknown focus falls through to the size-based pruning below.
        if (focus != null && classBoxes.containsKey(focus)) {
            val set = mutableSetOf(focus)
            for (r in relationships) {
                if (r.from == focus) set.add(r.to)
                if (r.to == focus) set.add(r.from)
            }
            // Walk extends/implements edges outward from the focused class until
            // no new class is reached; `visited` stops cycles.
            val visited = mutableSetOf(focus)
            var current = setOf(focus)
            while (current.isNotEmpty()) {
                val next = relationships
                    .filter {
                        it.from in current && (it.kind == "extends" || it.kind == "implements") && it.to !in visited
                    }
                    .map { it.to }
                    .toSet()
                visited.addAll(next)
                set.addAll(next)
                current = next
            }
            return set
        }
        // The size includes external boxes, while the limit below applies only to internal ones.
        if (classBoxes.size <= limit) return classBoxes.keys

        val degree = mutableMapOf<String, Int>()
        for (r in relationships) {
            // Degree counts reduced edges at both ends. With A->B and C->B, B has degree 2.
            degree[r.from] = (degree[r.from] ?: 0) + 1
            degree[r.to] = (degree[r.to] ?: 0) + 1
        }
        val sorted = classBoxes.values
            .filter { !it.external }
            .sortedWith(compareBy({ -(degree[it.id] ?: 0) }, { it.file }, { it.line }))
        // Equal degrees are ordered by file, then line, so the cut is deterministic.
        val internals = sorted.take(limit).map { it.id }.toSet()
        val externals = relationships
            .filter { it.from in internals && classBoxes[it.to]?.external == true }
            .map { it.to }
        return internals + externals
    }

    /**
     * A unique name match wins. Otherwise take a candidate nested in the owner, or sharing the
     * owner's enclosing class. Returns null when neither applies.
     */
    private fun resolveTargetId(classesInFile: List<ParsedSymbol>, owner: ParsedSymbol, ref: ParsedTypeRef): String? {
        val candidates = classesInFile.filter { it.name == ref.name }
        if (candidates.size == 1) return candidates[0].id
        return candidates.firstOrNull { it.owner == owner.name || it.owner == owner.owner }?.id
    }

    private fun toClassBox(symbol: ParsedSymbol, source: ParsedSource): ClassBox {
        val kind = ClassKindDetector.inferKind(symbol.kind, symbol.signature)
        val members = source.symbols
            .filter {
                // Go methods are declared outside the type body, so only the owner name is checked
                // there.
                it.callable && it.owner == symbol.name && (
                    (symbol.startLine <= it.startLine && it.startLine <= symbol.endLine) ||
                        symbol.language == "go"
                )
            }
            .sortedWith(compareBy({ it.kind != "constructor" }, { it.startLine }))
            .map { member ->
                val abstractMember = ClassKindDetector.isInterface(kind) || member.signature.split(' ').contains("abstract")
                ClassMember(
                    id = member.name,
                    signature = SignatureParser.cleanSignature(member.signature, member.name),
                    visibility = SignatureParser.visibilityPrefix(member.signature, member.name, member.language),
                    kind = if (member.kind == "constructor") "constructor"
                    else if (abstractMember) "abstract" else "method",
                    line = member.startLine,
                )
            }
        // For a type nested in another class, qualify the displayed name
        // with the name of the enclosing class.
        val parentSymbol = source.symbols.find {
            // Only one level of nesting is added to the name.
            !it.callable && it.name == symbol.owner &&
                it.startLine <= symbol.startLine && symbol.startLine <= it.endLine &&
                it.id != symbol.id
        }
        val displayName = if (parentSymbol != null) "${parentSymbol.name}.${symbol.name}" else symbol.name
        return ClassBox(
            id = symbol.id,
            name = displayName,
            kind = kind,
            language = symbol.language,
            file = symbol.path,
            line = symbol.startLine,
            endLine = symbol.endLine,
            signature = symbol.signature,
            members = members,
        )
    }

    /**
     * The narrowest span gives the innermost nested class. On equal spans the earlier symbol wins.
     */
    private fun smallestEnclosing(symbols: List<ParsedSymbol>, line: Int): ParsedSymbol? {
        return symbols
            .filter { line <= it.endLine && it.startLine <= line }
            .minByOrNull { it.endLine - it.startLine }
    }

    companion object {
        /**
         * Ref kinds not listed here return null and produce no edge.
         */
        fun verbFor(kind: String): String? = when (kind) {
            "supertype" -> "extends"
            "property" -> "has"
            "construct" -> "creates"
            "parameter", "return", "variable", "access", "generic" -> "uses"
            else -> null
        }
    }
}
