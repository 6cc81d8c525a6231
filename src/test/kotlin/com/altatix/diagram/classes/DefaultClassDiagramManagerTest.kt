/*
 * Tests DefaultClassDiagramManager over a temporary folder of Kotlin, Java and Python sources,
 * which manager() writes fresh for each test. relations reduces each relationship to "From kind
 * To", keeping only the class names after '#', so tests can compare sets of short strings. Full
 * ids of the form path#Name are checked where the file matters, as for the two classes named
 * Shape.
 */
package com.altatix.diagram.classes

import app.schema.FolderWorkspace
import com.altatix.client.response.ClassDiagram
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class DefaultClassDiagramManagerTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Parent folders are created first because the fixture paths are nested; trimIndent removes
     * the raw strings' common indentation, so the Python class bodies stay validly indented.
     */
    private fun write(path: String, text: String) {
        dir.resolve(path).parent.createDirectories()
        dir.resolve(path).writeText(text.trimIndent())
    }

    /** Kotlin shapes, a Kotlin and a Java class in another folder, and Python classes that reuse the name Shape. */
    private fun manager(): DefaultClassDiagramManager {
        write("src/shapes/Shapes.kt", """
            interface Shape {
                fun area(): Double
            }

            abstract class BaseShape(val label: String) : Shape {
                abstract fun scale(factor: Double): Shape
            }

            class Circle(private val radius: Double) : BaseShape("circle") {
                override fun area(): Double = radius * radius
                override fun scale(factor: Double): Shape = Circle(radius * factor)
            }

            open class Square(val side: Double) : Shape {
                override fun area(): Double {
                    return side * side
                }
            }
        """)
        write("src/shapes/Canvas.kt", """
            class Canvas(private val background: Shape) {
                fun add(shape: Shape) {}
            }
        """)
        write("src/extra/Rounded.kt", """
            class RoundedSquare(side: Double) : Square(side)
        """)
        write("src/extra/Triangle.java", """
            public class Triangle implements Shape {
                public Triangle(double base) {
                }

                public double area() {
                    return 1.0;
                }
            }
        """)
        write("src/py/zoo.py", """
            class Shape:
                pass


            class Blob(Shape):
                def __init__(self, keeper: "Keeper"):
                    self.keeper = keeper


            class Keeper:
                pass
        """)
        return DefaultClassDiagramManager(FolderWorkspace(dir))
    }

    private fun relations(diagram: ClassDiagram) =
        diagram.relationships.map { "${it.from.substringAfter('#')} ${it.kind} ${it.to.substringAfter('#')}" }.toSet()

    @Test
    fun `classes of a folder give boxes, members, relations and patterns`() = runBlocking {
        // Circle names Shape only in scale's return type, and it is expected as "uses"; Canvas
        // keeps a Shape in a constructor property, and it is expected as "has".
        val diagram = manager().getClassDiagram("src", null)!!
        assertEquals(
            setOf(
                "BaseShape implements Shape", "Circle extends BaseShape", "Circle uses Shape",
                "Square implements Shape", "Canvas has Shape", "RoundedSquare extends Square",
                "Triangle implements Shape", "Blob extends Shape", "Blob has Keeper",
            ),
            relations(diagram),
        )
        // The Java and Kotlin refs to Shape reach the Kotlin interface, the Python one its own class.
        assertEquals(
            setOf("src/shapes/Shapes.kt#Shape"),
            diagram.relationships.filter { it.from.endsWith("Triangle") || it.from.endsWith("Canvas") }.map { it.to }.toSet(),
        )
        val boxes = diagram.classes.associateBy { it.id }
        // There are ten boxes: the four in Shapes.kt, Canvas, RoundedSquare, Triangle and the
        // three Python classes. The two Shapes count separately because their ids differ.
        assertEquals(10, boxes.size)
        // Shape and BaseShape are expected first, and an interface method without a body is listed
        // as abstract.
        assertEquals(listOf("interface", "abstract"), diagram.classes.take(2).map { it.kind })
        assertEquals(
            listOf("abstract area(): Double"),
            boxes.getValue("src/shapes/Shapes.kt#Shape").members.map { "${it.kind} ${it.signature}" },
        )
        // A Java signature keeps parameter types and names, and a constructor is a member kind of
        // its own.
        assertEquals(
            listOf("constructor Triangle(double base)", "method area()"),
            boxes.getValue("src/extra/Triangle.java#Triangle").members.map { "${it.kind} ${it.signature}" },
        )
        assertEquals(listOf("Strategy"), diagram.patterns.map { it.name })
        // Pattern roles are keyed by full class id.
        assertEquals("Context", diagram.patterns[0].roles["src/shapes/Canvas.kt#Canvas"])
        // sources counts all five fixture files.
        assertEquals(5, diagram.sources)
    }

    @Test
    fun `a focused class keeps what it reaches, and an unknown one gives null`() = runBlocking {
        val manager = manager()
        // Focusing on Square keeps its supertype and its subclass, three classes from two files,
        // and the diagram takes Square's file as its title.
        val diagram = manager.getClassDiagram("src", "src/shapes/Shapes.kt#Square")!!
        assertEquals("src/shapes/Shapes.kt", diagram.title)
        assertEquals(setOf("Square implements Shape", "RoundedSquare extends Square"), relations(diagram))
        assertEquals(3, diagram.classes.size)
        assertEquals(2, diagram.sources)
        // An id with no class behind it gives null rather than an empty diagram.
        assertNull(manager.getClassDiagram("src", "src/shapes/Shapes.kt#Nope"))
    }

    @Test
    fun `a supertype outside the path becomes an external box`() = runBlocking {
        // Leading and trailing slashes are accepted. Square and Shape lie outside src/extra, so
        // they appear as external boxes that keep their real ids.
        val diagram = manager().getClassDiagram("/src/extra/", null)!!
        assertEquals(setOf("RoundedSquare extends Square", "Triangle implements Shape"), relations(diagram))
        assertEquals(
            setOf("src/shapes/Shapes.kt#Shape", "src/shapes/Shapes.kt#Square"),
            diagram.classes.filter { it.external }.map { it.id }.toSet(),
        )
    }
}
