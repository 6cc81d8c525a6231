package app.schema;

import java.util.List;
import java.util.Map;

import kotlin.coroutines.Continuation;

/**
 * Supplies the grouped items of a schema and the content of each item.
 */
public interface ValueProvider {

  /** Lists the level-1 groups, each mapped to its level-2 item names. */
  Object listSchemaGroups(Continuation<? super Map<String, ? extends List<String>>> continuation);

  /** Fetches the schema content for one item. */
  Object fetchValue(String path, Continuation<? super String> continuation);

  /** A revision key of the items' contents; yields nothing unless overridden. */
  default Object fetchRevision(Continuation<? super String> continuation) {
    // Implementations that don't override this get the helper's null result.
    return revisionOf(this, continuation);
  }

  static Object revisionOf(ValueProvider self, Continuation<? super String> continuation) {
    // Completes at once with null; the continuation is never resumed.
    return null;
  }
}
