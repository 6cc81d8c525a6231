package app.schema;

import com.altatix.client.response.InfraDiagram;
import com.altatix.client.response.InfraRoot;

import java.util.List;

import kotlin.coroutines.Continuation;

/**
 * Supplies the {@link InfraRoot}s and the {@link InfraDiagram} of a named root.
 */
public interface InfraDiagramSource {

  /** Lists every infrastructure root the service currently exposes. */
  Object listInfraRoots(Continuation<? super List<InfraRoot>> continuation);

  /** The structured infrastructure layout parsed from one root. */
  Object getInfraDiagram(String name, Continuation<? super InfraDiagram> continuation);

  /** The infrastructure root that one file belongs to. */
  Object findRootOf(String path, Continuation<? super String> continuation);
}
