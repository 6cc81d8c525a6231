/*
 * Runs one command-line command over a project folder. main builds a Program for the folder named
 * by the first argument. Program wires one workspace into the database, Go, Python, class-diagram
 * and infra parts and a registry client, and registers their caches in one SectionRegistry. run
 * picks the work from the command word and reads later arguments by position. Answers go to
 * standard output and errors are caught in main, which sets the exit code.
 */
package app.schema

import com.altatix.client.Json
import com.altatix.diagram.DiagramRequest
import com.altatix.diagram.DiagramScene
import com.altatix.diagram.classes.DefaultClassDiagramManager
import com.altatix.diagram.infra.DefaultInfraManager
import com.altatix.diagram.schema.DefaultDatabaseManager
import java.io.File
import java.nio.file.Path
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking

private const val USAGE = """usage: java -jar schema.jar FOLDER COMMAND [ARGS...]
commands:
  db-roots | db-diagram ROOT | db-root-of FILE | migration FILE
  tool read_schema [ARGS_JSON]
  go-roots | go-diagram ROOT
  py-roots | py-diagram ROOT | py-migrations ROOT
  classes PATH [FOCUS]
  infra-roots | infra-diagram ROOT | infra-root-of FILE
  registry-search QUERY [PROVIDER] [OFFSET] | registry-docs ADDRESS [VERSION] [INSTALLED]
  sequence ANSWER_FILE [ENTRY_ID]
  scene KIND SCENE_FILE"""

/** A wrong command or a missing argument. */
private class UsageException : RuntimeException()

/** The start: runs one command over the FOLDER and prints its answer; exits 2 on bad usage, 1 on a job's error. */
fun main(args: Array<String>) {
    val code = try {
        // A missing folder argument throws UsageException, so an empty command line prints usage
        // and exits 2. The folder is dropped before run, so the command word is index 0 of run's
        // list.
        runBlocking { Program(Path.of(args.getOrElse(0) { throw UsageException() })).run(args.drop(1)) }
        0
    } catch (_: UsageException) {
        System.err.println(USAGE)
        2
    } catch (e: ToolException) {
        // Tool failures print to standard output, not standard error, and the hint line appears
        // only when a hint is set.
        println(e.message)
        e.hint?.let { println("Hint: $it") }
        1
    } catch (e: RegistryException) {
        println("${e.status}: ${e.message}")
        1
    } catch (e: IllegalArgumentException) {
        println(e.message)
        1
    }
    /**
     * Flushing first makes sure everything printed is written out before exitProcess stops the
     * JVM.
     */
    System.out.flush()
    /**
     * On success main returns normally instead of calling exitProcess.
     */
    if (code != 0) exitProcess(code)
}

/** The program's parts over one folder, joined as the start creates them. */
private class Program(folder: Path) {
    val workspace = FolderWorkspace(folder)
    val database = DefaultDatabaseManager(workspace)
    val readSchema = ReadSchemaTool(database)
    val go = GoSchemaDiagrams(workspace)
    val python = PythonSchemaSource(workspace)
    val classes = DefaultClassDiagramManager(workspace)
    val infra = DefaultInfraManager(workspace)
    val registry = TerraformRegistry(ProgressTracker())
    /**
     * Each part adds its sections to this one registry as the Program is built, so the registry is
     * complete before run is called.
     */
    val sections = SectionRegistry().also {
        database.registerCaches(it)
        go.register(it)
        python.registerSection(it)
        classes.registerCaches(it)
        infra.register(it)
    }

    suspend fun run(args: List<String>) {
        // arg throws UsageException when a required argument is absent, while opt gives null. For
        // "classes src", arg(1) is "src" and opt(2) is null.
        fun arg(i: Int) = args.getOrNull(i) ?: throw UsageException()
        fun opt(i: Int) = args.getOrNull(i)
        when (args.firstOrNull()) {
            "db-roots" -> print(database.listDatabaseRoots())
            "db-diagram" -> print(database.getDatabaseDiagram(arg(1)))
            "db-root-of" -> print(database.findRootOf(arg(1)))
            "migration" -> print(database.getMigrationPicture(arg(1), workspace.readBytes(arg(1)).toString(Charsets.UTF_8)))
            "tool" -> {
                // Only the tool whose name matches readSchema.name is accepted; any other name is
                // a usage error.
                if (arg(1) != readSchema.name) throw UsageException()
                // With no arguments JSON given, the tool reads an empty object "{}".
                val output = readSchema.run(Json.mapper.readTree(opt(2) ?: "{}"), ToolContext())
                println(output.content)
                output.followup?.let { println(it) }
            }
            "go-roots" -> print(go.listDatabaseRoots())
            "go-diagram" -> print(go.getDatabaseDiagram(arg(1)))
            "py-roots" -> print(python.listDatabaseRoots())
            "py-diagram" -> print(python.getDatabaseDiagram(arg(1)))
            "py-migrations" -> print(python.getPythonMigrations(arg(1)))
            "classes" -> print(classes.getClassDiagram(arg(1), opt(2)))
            "infra-roots" -> print(infra.listInfraRoots())
            "infra-diagram" -> print(infra.getInfraDiagram(arg(1)))
            "infra-root-of" -> print(infra.findRootOf(arg(1)))
            "registry-search" -> print(registry.searchModules(arg(1), opt(2) ?: "", opt(3) ?: ""))
            "registry-docs" -> print(registry.fetchModuleManual(arg(1), opt(2) ?: "", opt(3) ?: ""))
            "sequence" -> print(
                SequenceDiagramBuilder.buildDiagram(FlowGraph.of(workspace), Json.mapper.readTree(File(arg(1))), opt(2)),
            )
            "scene" -> {
                // Following "scene KIND SCENE_FILE", arg(1) is the kind and arg(2) is the scene
                // file.
                val scene = Json.mapper.readValue(File(arg(2)), DiagramScene::class.java)
                SceneValidator.render(DiagramRequest(arg(1)), scene)
                // "ok" is printed only when render returns without throwing.
                println("ok")
            }
            else -> throw UsageException()
        }
    }

    /** Text answers print as they are; response objects print as JSON. */
    private fun print(answer: Any?) {
        // A String is printed unchanged, and any other value is written with the Json mapper, so a
        // list prints as a JSON array.
        println(if (answer is String) answer else Json.mapper.writeValueAsString(answer))
    }
}
