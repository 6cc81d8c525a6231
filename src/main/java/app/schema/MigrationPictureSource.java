package app.schema;

import com.altatix.client.migration.MigrationPicture;
import com.altatix.client.response.DatabaseDiagram;
import com.altatix.client.response.DatabaseRoot;

import java.util.List;

import kotlin.coroutines.Continuation;

/**
 * Supplies the database diagram data and the {@link MigrationPicture} of a root.
 */
public interface MigrationPictureSource {

  /** Lists every database root the service currently exposes. */
  Object listDatabaseRoots(Continuation<? super List<DatabaseRoot>> continuation);

  /** The structured database layout parsed from one root. */
  Object getDatabaseDiagram(String name, Continuation<? super DatabaseDiagram> continuation);

  /** The database root that one file belongs to. */
  Object findRootOf(String path, Continuation<? super String> continuation);

  /** The migration picture of one migration file; yields nothing unless overridden. */
  default Object getMigrationPicture(String path, String sql, Continuation<? super MigrationPicture> continuation) {
    // Implementations that don't override this fall through to the static helper and so get no
    // picture.
    return migrationPictureOf(this, path, sql, continuation);
  }

  static Object migrationPictureOf(MigrationPictureSource self, String path, String sql,
                                   Continuation<? super MigrationPicture> continuation) {
    // Null is not the coroutine suspension marker, so the call completes at once with a null
    // picture and the continuation is never resumed.
    return null;
  }
}
