package app.schema;

import com.altatix.diagram.schema.FileSchema;

/**
 * Loads the {@link FileSchema} to render.
 */
public interface FileSchemaLoader {

  /** Returns the schema to render. */
  FileSchema loadSchema(String path, String text);
}
