/*
 * Builds a temporary folder with three Python project roots and checks what PythonSchemaSource
 * reports for them. It checks three things: the file, table and migration counts per root with the
 * frameworks found, the table diagram of one root, and the ordered migration histories with their
 * operations. Every test calls source() to write the same fixture through file() and then reads it
 * through a FolderWorkspace, so the expected values depend on the exact text and placement of the
 * files written there. The summary() extension flattens a diagram into strings that can be
 * compared.
 */
package app.schema

import com.altatix.client.response.DatabaseDiagram
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class PythonSchemaSourceTest {
    /**
     * JUnit gives each test a fresh empty directory and removes it afterwards, so every test
     * starts from the same fixture written by source().
     */
    @TempDir
    lateinit var dir: Path

    /**
     * Writes text at a relative path under the temp folder. Missing parent folders are created
     * first because writeText does not create them. trimIndent strips the indentation of the raw
     * strings below, and one trailing newline is added.
     */
    private fun file(path: String, text: String) {
        val target = dir.resolve(path)
        target.parent.createDirectories()
        target.writeText(text.trimIndent() + "\n")
    }

    /** Three roots: SQLAlchemy, SQLModel and Alembic in api, Flask-SQLAlchemy in web, Django in shop. */
    private fun source(): PythonSchemaSource {
        // Left empty, like manage.py below; nothing in these marker files describes a table.
        file("api/pyproject.toml", "")
        // api ends up with five .py files, yet the roots test expects files=4, so one is not
        // counted; this one declares Base but no table.
        file("api/app/db.py", "from sqlalchemy.orm import declarative_base\n\nBase = declarative_base()")
        // Plain SQLAlchemy models with an explicit __tablename__. The diagram expects users and
        // posts, with String(255) kept as the column type and ForeignKey("users.id") drawn as the
        // edge posts.author_id -> users.
        file("api/app/models.py", """
            from sqlalchemy import Column, ForeignKey, Integer, String
            from .db import Base

            class User(Base):
                __tablename__ = "users"
                id = Column(Integer, primary_key=True)
                email = Column(String(255), nullable=False)

            class Post(Base):
                __tablename__ = "posts"
                id = Column(Integer, primary_key=True)
                author_id = Column(Integer, ForeignKey("users.id"))
        """)
        // SQLModel classes with table=True and no __tablename__. The diagram expects the
        // lowercased class names team and hero, int taken from Optional[int] as the type, and
        // foreign_key="team.id" drawn as the edge hero.team_id -> team.
        file("api/app/heroes.py", """
            from typing import Optional
            from sqlmodel import Field, SQLModel

            class Team(SQLModel, table=True):
                id: Optional[int] = Field(default=None, primary_key=True)

            class Hero(SQLModel, table=True):
                id: Optional[int] = Field(default=None, primary_key=True)
                team_id: Optional[int] = Field(default=None, foreign_key="team.id")
        """)
        // Written before a1, so the expected order a1, b2 is not the order of creation.
        // down_revision a1 is expected as its parent, and with no docstring its label falls to the
        // file stem b2_posts.
        file("api/migrations/versions/b2_posts.py", """
            from alembic import op
            import sqlalchemy as sa

            revision = "b2"
            down_revision = "a1"

            def upgrade():
                op.create_table("posts", sa.Column("id", sa.Integer()), sa.Column("author_id", sa.Integer(), sa.ForeignKey("users.id")))
        """)
        // The ${...} pieces put a triple-quoted docstring inside the Kotlin raw string. The
        // migrations test expects 'create users' as the label, no parents from down_revision None,
        // and drop_column described as Drops column users.legacy.
        file("api/migrations/versions/a1_users.py", """
            ${"\"\"\""}create users${"\"\"\""}
            from alembic import op

            revision = "a1"
            down_revision = None

            def upgrade():
                op.drop_column("users", "legacy")
        """)
        // web is expected with Flask-SQLAlchemy and files=1 even though it gets two .py files:
        // ext.py only creates the SQLAlchemy object, while models.py holds the one table.
        file("web/requirements.txt", "flask")
        file("web/app/ext.py", "from flask_sqlalchemy import SQLAlchemy\n\ndb = SQLAlchemy()")
        // A db.Model subclass with no __tablename__; the diagram expects CamelCase PetToy turned
        // into pet_toy.
        file("web/app/models.py", """
            from .ext import db

            class PetToy(db.Model):
                id = db.Column(db.Integer, primary_key=True)
        """)
        file("shop/manage.py", "")
        // Django models: the diagram expects app-prefixed names orders_customer and orders_order,
        // and the customer ForeignKey stored as column customer_id.
        file("shop/orders/models.py", """
            from django.db import models

            class Customer(models.Model):
                name = models.CharField(max_length=100)

            class Order(models.Model):
                customer = models.ForeignKey(Customer, on_delete=models.CASCADE)
        """)
        // Written before 0001, like the Alembic pair. Its dependencies entry is expected as the
        // parent orders.0001_initial, the id being the app label joined to the file stem.
        file("shop/orders/migrations/0002_order.py", """
            from django.db import migrations, models

            class Migration(migrations.Migration):
                dependencies = [("orders", "0001_initial")]
                operations = [
                    migrations.CreateModel(name="Order", fields=[("customer", models.ForeignKey("orders.Customer", on_delete=models.CASCADE))]),
                ]
        """)
        // Empty dependencies make this the first migration; its CreateModel and AddField are
        // expected as two operations joined by '; '.
        file("shop/orders/migrations/0001_initial.py", """
            from django.db import migrations, models

            class Migration(migrations.Migration):
                dependencies = []
                operations = [
                    migrations.CreateModel(name="Customer", fields=[("name", models.CharField(max_length=100))]),
                    migrations.AddField(model_name="customer", name="vip", field=models.BooleanField(default=False)),
                ]
        """)
        // The source reads the folder through a FolderWorkspace over the temp directory, so every
        // file above must be written before this line.
        return PythonSchemaSource(FolderWorkspace(dir))
    }

    /**
     * Renders each table as id(name:type, adding pk on primary keys), then each edge as
     * table.column -> target. single() throws if an edge has more or fewer than one column, so the
     * test fails on such an edge rather than hiding it.
     */
    private fun DatabaseDiagram.summary(): List<String> =
        tables.map { t -> "${t.id}(${t.columns.joinToString { c -> "${c.name}:${c.type}${if (c.primaryKey) " pk" else ""}" }})" } +
            edges.map { "${it.from}.${it.columns.single()} -> ${it.to}" }

    @Test
    fun `py-roots lists each project root with its counts and frameworks`() = runBlocking {
        // Roots are expected in name order: api, shop, web.
        val roots = source().listDatabaseRoots()
        // For api the counts are 4 tables (users, posts, team, hero) and 2 migrations, with
        // SQLAlchemy, SQLModel and Alembic all detected in the one root.
        assertEquals(
            listOf(
                "api files=4 tables=4 migrations=2 [SQLAlchemy, SQLModel, Alembic]",
                "shop files=3 tables=2 migrations=2 [Django]",
                "web files=1 tables=1 migrations=0 [Flask-SQLAlchemy]",
            ),
            roots.map { "${it.dir} files=${it.fileCount} tables=${it.tables} migrations=${it.migrations} ${it.frameworks}" },
        )
    }

    @Test
    fun `py-diagram gives the tables, columns and keys of a root`() = runBlocking {
        val source = source()
        // Tables users, posts, team and hero come first, then the two edges. posts appears once
        // even though both models.py and the b2 migration create it.
        assertEquals(
            listOf(
                "users(id:Integer pk, email:String(255))",
                "posts(id:Integer pk, author_id:Integer)",
                "team(id:int pk)",
                "hero(id:int pk, team_id:int)",
                "posts.author_id -> users",
                "hero.team_id -> team",
            ),
            source.getDatabaseDiagram("/api/")!!.summary(),
        )
        // A root may be named with or without slashes: /api/ above and web here both resolve.
        assertEquals(listOf("pet_toy(id:Integer pk)"), source.getDatabaseDiagram("web")!!.summary())
        // Neither Django model declares a key, yet each table is expected with id:AutoField pk,
        // and the foreign key's type stays ForeignKey.
        assertEquals(
            listOf(
                "orders_customer(id:AutoField pk, name:CharField)",
                "orders_order(id:AutoField pk, customer_id:ForeignKey)",
                "orders_order.customer_id -> orders_customer",
            ),
            source.getDatabaseDiagram("shop")!!.summary(),
        )
    }

    @Test
    fun `py-migrations gives each history in order with its operations and heads`() = runBlocking {
        val source = source()
        // !! fails the test with an exception if the root yields no migration result.
        val api = source.getPythonMigrations("api")!!
        // Each history is headed by tool, folder and heads, where b2 is the one revision no other
        // migration lists as parent. Its migrations follow, numbered from 1 in parent order.
        assertEquals(
            listOf(
                "alembic api/migrations/versions heads=[b2]",
                "1 a1 'create users' parents=[] Drops column users.legacy",
                "2 b2 'b2_posts' parents=[a1] Creates table posts: id (Integer), author_id (Integer → users.id)",
            ),
            api.histories.flatMap { h ->
                listOf("${h.tool} ${h.history} heads=${h.heads}") + h.migrations.map { m ->
                    "${m.number} ${m.id} '${m.label}' parents=${m.parents} ${m.operations.joinToString { it.description }}"
                }
            },
        )
        // For Django the history is named by the app label orders, and each id joins that label to
        // the file stem.
        val shop = source.getPythonMigrations("shop")!!
        assertEquals(
            listOf(
                "django orders heads=[orders.0002_order]",
                "1 orders.0001_initial parents=[] Creates model Customer: name (CharField); Adds field customer.vip (BooleanField(default=False))",
                "2 orders.0002_order parents=[orders.0001_initial] Creates model Order: customer (ForeignKey → orders.Customer)",
            ),
            shop.histories.flatMap { h ->
                listOf("${h.tool} ${h.history} heads=${h.heads}") + h.migrations.map { m ->
                    "${m.number} ${m.id} parents=${m.parents} ${m.operations.joinToString("; ") { it.description }}"
                }
            },
        )
        // Both roots are expected to parse without any warning.
        assertEquals(emptyList<String>(), api.warnings + shop.warnings)
    }
}
