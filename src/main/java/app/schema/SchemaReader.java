package app.schema;

import java.util.List;

import kotlin.coroutines.Continuation;

/**
 * Supplies schema names and the schema source behind them.
 */
public interface SchemaReader {

  /** Lists every schema name the reader knows about. */
  Object listSchemaNames(Continuation<? super List<String>> continuation);

  /** Fetches the raw schema source for one name. */
  Object readSchema(String name, Continuation<? super String> continuation);

  /** A revision key for the given files (their sizes and modification times); null without a root. */
  Object resolveRevision(List<String> names, Continuation<? super String> continuation);
}
