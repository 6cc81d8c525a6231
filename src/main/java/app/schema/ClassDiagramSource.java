package app.schema;

import com.altatix.client.response.ClassDiagram;

import kotlin.coroutines.Continuation;

/**
 * Supplies the {@link ClassDiagram} for a named class.
 */
public interface ClassDiagramSource {

  /** Fetches the class diagram of one class within a root. */
  Object getClassDiagram(String root, String className, Continuation<? super ClassDiagram> continuation);
}
