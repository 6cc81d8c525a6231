package app.schema;

import com.altatix.diagram.schema.python.migration.MigrationNode;

import java.util.List;

/**
 * Builds {@link MigrationNode}s from parsed Python modules.
 */
public interface MigrationNodeBuilder {

  /** Builds the renderable migration nodes from parsed Python modules. */
  List<MigrationNode> buildMigrationNodes(List<PyModule> modules);
}
