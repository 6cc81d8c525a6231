package app.schema;

import com.altatix.client.response.DatabaseDiagram;
import com.altatix.client.response.DatabaseRoot;

import java.util.List;

import kotlin.coroutines.Continuation;

/**
 * Supplies the {@link DatabaseRoot}s and the {@link DatabaseDiagram} of a named root.
 */
public interface DatabaseDiagramSource {

  /** Lists every database root the service currently exposes. */
  Object listDatabaseRoots(Continuation<? super List<DatabaseRoot>> continuation);

  /** The structured database layout parsed from one root. */
  Object getDatabaseDiagram(String name, Continuation<? super DatabaseDiagram> continuation);
}
