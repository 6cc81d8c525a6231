package app.schema;

import com.altatix.diagram.schema.python.model.ModelTable;

import java.util.List;

/**
 * Builds {@link ModelTable}s from parsed Python modules.
 */
public interface ModelTableBuilder {
  /**
   * Builds the model tables from all the given modules together.
   */
  List<ModelTable> buildModelTables(List<PyModule> modules);
}
