package app.schema;

import com.altatix.client.response.DatabaseDiagram;
import com.altatix.client.response.DatabaseRoot;
import com.altatix.client.response.PythonMigrations;

import java.util.List;

import kotlin.coroutines.Continuation;

/**
 * Supplies the {@link DatabaseRoot}s, the {@link DatabaseDiagram} and the
 * {@link PythonMigrations} of a named root.
 */
public interface MigrationDiagramSource {

  /** Lists every database root the service currently exposes. */
  Object listDatabaseRoots(Continuation<? super List<DatabaseRoot>> continuation);

  /** The structured database layout parsed from one root. */
  Object getDatabaseDiagram(String name, Continuation<? super DatabaseDiagram> continuation);

  /** The Python migration files of one root. */
  Object getPythonMigrations(String name, Continuation<? super PythonMigrations> continuation);
}
