package app.schema;

import java.util.List;
import java.util.Set;

/**
 * Decides which parsed Python modules may be drawn.
 */
public interface ConstraintChecker {

  /** The {@code framework} the constraints key on. */
  String getFramework();

  /**
   * Filters the parsed modules down to those the constraints allow.
   */
  List<PyModule> filterNodes(List<PyModule> nodes);

  /**
   * Collects the binding entries of a {@link ReferenceResolver}.
   */
  Set<ReferenceResolver.ApiBinding> extractEntries(ReferenceResolver entries);

  /**
   * Collects the names the given modules define.
   */
  Set<String> collectNames(List<PyModule> modules);

  /**
   * Decides whether one module passes the constraints for a set of names.
   */
  boolean isAllowed(PyModule pyModule, SyntaxNode api, Set<String> apiNode);

  /**
   * Decides whether one module passes the constraints for one target name.
   */
  boolean isAllowedFor(PyModule pyModule, SyntaxNode api, String targetName);

  /**
   * Decides whether one module is readable in the given context.
   */
  boolean isReadable(PyModule pyModule, SyntaxNode api);

  /**
   * Normalizes a name before it is matched.
   */
  String normalizeName(String name);
}
