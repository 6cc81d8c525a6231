package app.schema

import com.altatix.client.response.ClassBox
import com.altatix.client.response.ClassPattern
import com.altatix.client.response.ClassRelation

/**
 * Recognizes object-oriented patterns in the class diagram: Factory Method,
 * Abstract Factory, Decorator and Strategy.
 *
 * Every candidate is rooted at an abstract class or interface that has at
 * least one child through an "extends" or "implements" relation.
 */
object PatternDetector {

    /**
     * Builds the lookup maps once, then runs three passes over the same hierarchy roots and
     * appends to one list. A root can yield both a factory pattern and a Decorator, but the
     * Strategy pass skips any root already reported as a Decorator. Empty boxes or relations give
     * an empty list.
     */
    fun detectPatterns(
        boxes: List<ClassBox>,
        relations: List<ClassRelation>
    ): List<ClassPattern> {
        // If two boxes share an id, associateBy keeps the later one.
        val boxById = boxes.associateBy(ClassBox::id)
        val inheritance = relations.filter { it.kind == "extends" || it.kind == "implements" }
        // Keyed by the parent side ("to") of each inheritance relation. groupBy keeps encounter
        // order, so a repeated relation lists the same child twice.
        val childrenOf = inheritance.groupBy({ it.to }, { it.from })
        // Sets here, because the factory pass only asks whether a created class has some
        // qualifying parent, so repeats would add nothing.
        val parentsOf = inheritance.groupBy({ it.from }, { it.to }).mapValues { (_, v) -> v.toSet() }
        // Holds every relation kind, inheritance included, which is why later filters check the
        // kind again.
        val relationsOf = relations.groupBy(ClassRelation::from)

        // A hierarchy's root: an abstract kind with at least one child.
        fun isHierarchyRoot(box: ClassBox): Boolean {
            return ClassKindDetector.isAbstractKind(box.kind) && childrenOf[box.id].orEmpty().isNotEmpty()
        }

        // Keeps the order of boxes, so patterns of each kind appear in diagram order.
        val hierarchyRoots = boxes.filter(::isHierarchyRoot)

        // Ids with no box, such as a relation target that is absent from boxes, are shown as the
        // raw id.
        fun displayName(id: String): String =
            boxById[id]?.name ?: id

        val patterns = ArrayList<ClassPattern>()

        // Factory Method / Abstract Factory
        for (hierarchyRoot in hierarchyRoots) {
            // A child id with no box is dropped, because the let yields null and null == true is
            // false.
            val concreteChildren = childrenOf[hierarchyRoot.id].orEmpty().filter { childId ->
                boxById[childId]?.let { !ClassKindDetector.isAbstractKind(it.kind) } == true
            }
            if (concreteChildren.size < 2) continue

            // What the root refers to through anything other than inheritance.
            val namedByRoot = relationsOf[hierarchyRoot.id].orEmpty()
                .filter { it.kind != "extends" && it.kind != "implements" }
                .map { it.to }
                .toSet()

            // Per concrete child: the classes it creates whose parent the root names.
            val createdBy = HashMap<String, Set<String>>()
            for (childId in concreteChildren) {
                createdBy[childId] = relationsOf[childId].orEmpty()
                    .filter { it.kind == TYPE_CREATES }
                    .map { it.to }
                    .filter { createdId ->
                        parentsOf[createdId].orEmpty().any { parentId ->
                            parentId in namedByRoot && parentId != hierarchyRoot.id
                        }
                    }
                    .toSet()
            }
            // One concrete child that creates no product class rejects the whole root.
            if (createdBy.values.any { it.isEmpty() }) continue

            // Products are the parents of created classes that the root refers to, excluding the
            // root itself. Example: Dialog has Button; WinDialog and WebDialog create WinButton
            // and WebButton, both implementing Button, giving products {Button} and so Factory
            // Method. If they also create checkboxes whose parent Checkbox is named by Dialog,
            // products has two entries and the pattern becomes Abstract Factory.
            val products = createdBy.values.flatten().flatMap { createdId ->
                parentsOf[createdId].orEmpty().filter { parentId ->
                    parentId in namedByRoot && parentId != hierarchyRoot.id
                }
            }.toSet()
            val abstractFactory = products.size >= 2

            // Insertion order fixes the role order. Plain assignment lets a later loop overwrite
            // an earlier role.
            val roles = LinkedHashMap<String, String>()
            roles[hierarchyRoot.id] = if (abstractFactory) "Abstract factory" else "Creator"
            for (childId in concreteChildren) {
                roles[childId] = if (abstractFactory) "Concrete factory" else "Concrete creator"
            }
            for (productId in products) {
                roles[productId] = if (abstractFactory) "Abstract product" else "Product"
            }
            for (createdId in createdBy.values.flatten()) {
                // putIfAbsent keeps an earlier role, so a created class that is also a product or
                // a concrete child is not relabelled.
                roles.putIfAbsent(createdId, "Concrete product")
            }

            // Each product gets the article "a" whatever its name, joined with "and".
            val productText = products.joinToString(" and ") { productId -> "a " + displayName(productId) }
            patterns.add(
                ClassPattern(
                    if (abstractFactory) "Abstract Factory" else "Factory Method",
                    roles,
                    buildString {
                        append(displayName(hierarchyRoot.id))
                        append(" is implemented by ")
                        append(concreteChildren.joinToString(", ") { childId -> displayName(childId) })
                        append("; each creates ")
                        append(productText)
                        append(", which ")
                        append(displayName(hierarchyRoot.id))
                        append(" names.")
                    }
                )
            )
        }

        // Decorator
        val decoratedRoots = HashSet<String>()
        for (hierarchyRoot in hierarchyRoots) {
            // Unlike the factory pass, abstract children are included here.
            val children = childrenOf[hierarchyRoot.id].orEmpty()
            // Children that also hold an instance of the root.
            val decorators = children.filter { childId ->
                relationsOf[childId].orEmpty().any { relation ->
                    relation.kind == "has" && relation.to == hierarchyRoot.id
                }
            }
            // Subtracting a set removes every occurrence, so a duplicated decorator id cannot also
            // show up as a component.
            val components = children - decorators.toSet()
            // Needs at least one wrapping child and at least one child that does not wrap.
            if (decorators.isNotEmpty() && components.isNotEmpty()) {
                decoratedRoots.add(hierarchyRoot.id)
                val roles = LinkedHashMap<String, String>()
                roles[hierarchyRoot.id] = "Component"
                for (decoratorId in decorators) {
                    roles[decoratorId] = "Decorator"
                    // Only direct subclasses of a decorator become concrete decorators; deeper
                    // descendants get no role.
                    for (subId in childrenOf[decoratorId].orEmpty()) {
                        roles[subId] = "Concrete decorator"
                    }
                }
                for (componentId in components) {
                    // A component already labelled as a concrete decorator, because it also
                    // extends a decorator, keeps that role.
                    roles.putIfAbsent(componentId, "Concrete component")
                }
                patterns.add(
                    ClassPattern(
                        "Decorator",
                        roles,
                        buildString {
                            append(decorators.joinToString(", ") { decoratorId -> displayName(decoratorId) })
                            append(" implements ")
                            append(displayName(hierarchyRoot.id))
                            append(" and holds a ")
                            append(displayName(hierarchyRoot.id))
                            append(" to wrap, beside ")
                            append(components.joinToString(", ") { componentId -> displayName(componentId) })
                            append(".")
                        }
                    )
                )
            }
        }

        // Strategy
        val strategyRoots = hierarchyRoots.filter { box ->
            ClassKindDetector.isInterface(box.kind) && box.id !in decoratedRoots
        }
        // Only interface-kind roots reach this loop, so an abstract class never forms a Strategy.
        for (strategyRoot in strategyRoots) {
            val implementers = childrenOf[strategyRoot.id].orEmpty()
            // The count is taken from the child list, so a repeated implements relation counts
            // twice.
            if (implementers.size < 2) continue

            // Outside classes that hold the strategy.
            val contexts = relations.filter { relation ->
                relation.kind == "has" && relation.to == strategyRoot.id &&
                    relation.from !in implementers && relation.from != strategyRoot.id
            }.map { it.from }.distinct()
            // A context must be a class outside the hierarchy; a "has" from an implementer or from
            // the interface itself does not count.
            if (contexts.isEmpty()) continue

            val roles = LinkedHashMap<String, String>()
            roles[strategyRoot.id] = "Strategy"
            for (implementerId in implementers) {
                roles[implementerId] = "Concrete strategy"
            }
            for (contextId in contexts) {
                roles[contextId] = "Context"
            }
            patterns.add(
                ClassPattern(
                    "Strategy",
                    roles,
                    buildString {
                        append(contexts.joinToString(", ") { contextId -> displayName(contextId) })
                        append(" holds a ")
                        append(displayName(strategyRoot.id))
                        append(", which ")
                        append(implementers.joinToString(", ") { implementerId -> displayName(implementerId) })
                        append(" implement in turn.")
                    }
                )
            )
        }

        // Order is all factory patterns first, then Decorators, then Strategies.
        return patterns
    }

    /**
     * Relation kind that marks instantiation. Only the factory pass reads it; the other kinds are
     * inline literals.
     */
    private const val TYPE_CREATES = "creates"
}
