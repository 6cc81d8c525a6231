package app.schema;

import com.altatix.diagram.DiagramRequest;
import com.altatix.diagram.DiagramScene;

/**
 * Renders one {@link DiagramScene} for a {@link DiagramRequest}.
 */
public interface DiagramRenderer {

  /** Paints {@code scene} for {@code req}. */
  void render(DiagramRequest req, DiagramScene scene);
}
