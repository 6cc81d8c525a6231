/*
 * Tests the Python schema readers. SqlAlchemyReader, with and without FlaskSqlAlchemyDetector, and
 * DjangoSchemaConverter turn parsed modules into ModelTables, resolving bases, mixins and
 * relations across modules. PythonSchemaSource reads an Alembic versions folder into a history
 * with branch, merge and head marks and warnings. Table checks go through a one-line summary per
 * table.
 */
package app.schema

import com.altatix.diagram.schema.python.model.ModelTable
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class PythonReadersTest {
    /**
     * Every module must parse, so a parse failure fails the test here rather than dropping a file.
     */
    private fun modules(vararg files: Pair<String, String>): List<PyModule> =
        files.map { (path, text) -> PyModule.parse(path, text.trimIndent())!! }

    /**
     * Gives "name(col, col)", then " column->target" for each reference. Targets print through
     * ModelTarget's data class toString, for example Table(name=users).
     */
    private fun List<ModelTable>.summary(): List<String> = map { t ->
        "${t.name}(${t.columns.joinToString { it.name }})" +
            t.references.joinToString("") { " ${it.column}->${it.target}" }
    }

    @Test
    fun `SQLAlchemy bases are resolved through imports, mixins give columns and the table name`() {
        // Only pkg/db's Base, a DeclarativeBase subclass, is a model base. Thing subclasses the
        // plain other/base Base and gives no table despite its __tablename__. Stamped adds created
        // after the own columns, and its declared_attr lowercases the class name to usertag.
        // owner_id is stored under its first string argument, owner, and "public.users.id"
        // resolves to table users.
        val tables = SqlAlchemyReader().buildModelTables(
            modules(
                "pkg/db.py" to "from sqlalchemy.orm import DeclarativeBase\n\nclass Base(DeclarativeBase):\n    pass",
                "other/base.py" to "class Base:\n    pass",
                "pkg/mixins.py" to """
                    from sqlalchemy import Column, DateTime
                    from sqlalchemy.orm import declared_attr

                    class Stamped:
                        created = Column(DateTime)

                        @declared_attr
                        def __tablename__(cls):
                            return cls.__name__.lower()
                """,
                "pkg/models.py" to """
                    from sqlalchemy import Column, ForeignKey, Integer
                    from .db import Base
                    from .mixins import Stamped

                    class UserTag(Stamped, Base):
                        id = Column(Integer, primary_key=True)
                        owner_id = Column("owner", Integer, ForeignKey("public.users.id"))
                """,
                "other/things.py" to """
                    from sqlalchemy import Column, Integer
                    from other.base import Base

                    class Thing(Base):
                        __tablename__ = "things"
                        id = Column(Integer, primary_key=True)
                """,
                // A same-named class from another module, imported under an alias, is the base.
                "pkg/extra.py" to """
                    from sqlalchemy import Column, String
                    from pkg.models import UserTag as BaseTag

                    class UserTag(BaseTag):
                        __tablename__ = "user_tags"
                        label = Column(String)
                """,
            ),
        )
        // extra's UserTag extends pkg.models.UserTag through the alias BaseTag. It is expected to
        // give table user_tags with label and the mixin's created.
        assertEquals(listOf("usertag(id, owner, created) owner->Table(name=users)", "user_tags(label, created)"), tables.summary())
    }

    @Test
    fun `Flask-SQLAlchemy models are found through a db re-exported by another module`() {
        // db is made in app/ext and re-exported through a relative import in app/core/__init__,
        // and models.py imports it from app.core. APIKey gives the snake-case table api_key, and
        // "user.id" targets table user.
        val tables = SqlAlchemyReader(FlaskSqlAlchemyDetector()).buildModelTables(
            modules(
                "app/ext.py" to "from flask_sqlalchemy import SQLAlchemy\n\ndb = SQLAlchemy()",
                "app/core/__init__.py" to "from ..ext import db",
                "app/models.py" to """
                    from app.core import db

                    class APIKey(db.Model):
                        id = db.Column(db.Integer, primary_key=True)
                        user_id = db.Column(db.Integer, db.ForeignKey("user.id"), nullable=False)
                """,
            ),
        )
        assertEquals(listOf("api_key(id, user_id) user_id->Table(name=user)"), tables.summary())
    }

    @Test
    fun `Django relations become key columns, join tables and parent links`() {
        // Table names are app label plus lowercase class, and app labels come from the folder
        // (accounts, shop). The AbstractUser subclass gives only id. The abstract Base gives no
        // table but hands created_by to Place after Place's own fields. settings.AUTH_USER_MODEL
        // resolves to Member, and "self" resolves to Place, while db_column renames the key. The
        // plain many-to-many gives a join table with from_ and to_ keys, but the one with
        // `through` gives none. Shop, a subclass of a concrete model, gets a place_ptr_id key to
        // its parent.
        val tables = DjangoSchemaConverter().buildModelTables(
            modules(
                "accounts/models.py" to """
                    from django.contrib.auth.models import AbstractUser

                    class Member(AbstractUser):
                        pass
                """,
                "shop/models/catalog.py" to """
                    from django.conf import settings
                    from django.db import models

                    class Base(models.Model):
                        created_by = models.ForeignKey(settings.AUTH_USER_MODEL, on_delete=models.CASCADE)

                        class Meta:
                            abstract = True

                    class Place(Base):
                        parent = models.ForeignKey("self", null=True, on_delete=models.CASCADE, db_column="parent_ref")
                        friends = models.ManyToManyField("Place")
                        tags = models.ManyToManyField("blog.Tag", through="blog.Tagging")

                    class Shop(Place):
                        name = models.CharField(max_length=50)
                """,
            ),
        )
        assertEquals(
            listOf(
                "accounts_member(id)",
                "shop_place(id, parent_ref, created_by_id)" +
                    " parent_ref->Class(name=Place, app=shop) created_by_id->Class(name=Member, app=accounts)",
                "shop_place_friends(id, from_place_id, to_place_id)" +
                    " from_place_id->Class(name=Place, app=shop) to_place_id->Class(name=Place, app=null)",
                "shop_shop(place_ptr_id, name) place_ptr_id->Class(name=Place, app=shop)",
            ),
            tables.summary(),
        )
        // Only the join table Django would create is marked implicit.
        assertEquals(listOf(false, false, true, false), tables.map { it.implicit })
    }

    @Test
    fun `Alembic revisions follow down_revision, not file names, with branches, merges and heads`(@TempDir dir: Path) = runBlocking {
        // Writes a revision file that declares only its revision id and down_revision, the text of
        // which is a Python literal: None, a string or a tuple.
        fun revision(file: String, id: String, down: String) {
            val target = dir.resolve("db/alembic/versions/$file")
            target.parent.createDirectories()
            target.writeText("from alembic import op\n\nrevision = \"$id\"\ndown_revision = $down\n")
        }
        dir.resolve("db").createDirectories()
        // An empty alembic.ini under db, next to the alembic/versions folder the revisions go in.
        dir.resolve("db/alembic.ini").writeText("")
        // File names run opposite to the history: a is the root, b, c and d follow a, m merges b
        // and c, and e follows a revision that does not exist.
        revision("1_merge.py", "m", "(\"b\", \"c\")")
        revision("2_c.py", "c", "\"a\"")
        revision("3_b.py", "b", "\"a\"")
        revision("4_a.py", "a", "None")
        revision("5_d.py", "d", "\"a\"")
        revision("6_e.py", "e", "\"gone\"")
        val migrations = PythonSchemaSource(FolderWorkspace(dir)).getPythonMigrations("db")!!
        val history = migrations.histories.single()
        // History starts at a, which has three children and so is a branch point. m, with two
        // parents, is a merge. m, d and e are heads because no revision follows them. e appears
        // even though its parent is missing.
        assertEquals(
            listOf("a branch", "c", "b", "m merge head", "d head", "e head"),
            history.migrations.map { m ->
                listOfNotNull(m.id, "branch".takeIf { m.branchPoint }, "merge".takeIf { m.merge }, "head".takeIf { m.head })
                    .joinToString(" ")
            },
        )
        assertEquals(listOf("m", "d", "e"), history.heads)
        // The missing parent `gone` does not fail the read; it shows up as a warning naming e and
        // gone.
        assertEquals(listOf("Waits for migrations not in this folder (another app's, Django's own): e → gone."), migrations.warnings)
    }
}
