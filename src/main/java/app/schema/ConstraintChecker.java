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
  List<PyModule> filterNodes(List<PyModule> modules);

  /**
   * Collects the binding entries of a {@link ReferenceResolver}.
   */
  Set<ReferenceResolver.ApiBinding> extractEntries(ReferenceResolver resolver);

  /**
   * Collects the names the given modules define.
   */
  Set<String> collectNames(List<PyModule> modules);

  /**
   * Decides whether one module passes the constraints for a set of names.
   */
  boolean isAllowed(PyModule module, SyntaxNode node, Set<String> allowed);

  /**
   * Decides whether one module passes the constraints for one target name.
   */
  boolean isAllowedFor(PyModule module, SyntaxNode node, String name);

  /**
   * Decides whether a call in one module builds a standalone table.
   */
  boolean isTableCall(PyModule module, SyntaxNode node);

  /**
   * Normalizes a name before it is matched.
   */
  String normalizeName(String name);
}
