package app.schema;

import java.util.List;

/**
 * Decides which names an implementation acts on.
 */
public interface NameFilter {

  /**
   * Tests one name; filterNames applies the filter to a whole list.
   */
  boolean accepts(String name);

  /**
   * The returned list holds the names this filter lets through.
   */
  List<String> filterNames(List<String> names);
}
