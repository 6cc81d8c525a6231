package app.schema;

import com.altatix.client.response.ClassDiagram;

import kotlin.coroutines.Continuation;

/**
 * Supplies the {@link ClassDiagram} of a folder, or around one focused class.
 */
public interface ClassDiagramSource {

  /** Fetches the class diagram of the code files under a path, or around the class {@code focus} when given. */
  Object getClassDiagram(String path, String focus, Continuation<? super ClassDiagram> continuation);
}
