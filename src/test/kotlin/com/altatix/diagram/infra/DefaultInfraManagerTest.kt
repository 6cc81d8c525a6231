/*
 * Tests DefaultInfraManager on a Terraform project written to a temporary folder. The project is a
 * root in live with six resources, a data source, a local module, and a registry module whose copy
 * sits under live/.terraform/modules. project() writes it, with or without modules.json, the file
 * that maps module keys to installed folders and versions. The checks cover which folders count as
 * roots and how resources nest into module, VPC and subnet groups. They also cover which
 * references become edges, how a file maps back to its root, and re-reading an edited file.
 */
package com.altatix.diagram.infra

import app.schema.FolderWorkspace
import com.altatix.client.response.RegistryModuleRef
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class DefaultInfraManagerTest {
    private fun Path.write(path: String, text: String) {
        resolve(path).parent.createDirectories()
        resolve(path).writeText(text.trimIndent())
    }

    /** A root in live/ calling a local module in modules/app and an installed registry module. */
    private fun project(dir: Path, modulesJson: Boolean = true): DefaultInfraManager {
        // locals.subnets lists both subnets, so aws_db_subnet_group.db reaches a and b only
        // through local.subnets.
        dir.write("live/main.tf", """
            locals {
              subnets = [aws_subnet.a.id, aws_subnet.b.id]
            }
            resource "aws_vpc" "main" {
              cidr_block = "10.0.0.0/16"
            }
            resource "aws_subnet" "a" {
              vpc_id = aws_vpc.main.id
            }
            resource "aws_subnet" "b" {
              vpc_id = aws_vpc.main.id
            }
            data "aws_ami" "ubuntu" {
              most_recent = true
            }
            resource "aws_instance" "web" {
              ami           = data.aws_ami.ubuntu.id
              instance_type = "t3.micro"
              subnet_id     = aws_subnet.a.id
            }
            resource "aws_db_subnet_group" "db" {
              subnet_ids = local.subnets
            }
            resource "aws_db_instance" "db" {
              engine               = "postgres"
              db_subnet_group_name = aws_db_subnet_group.db.name
            }
            module "app" {
              source      = "../modules/app"
              instance_id = aws_instance.web.id
            }
            module "s3" {
              source  = "terraform-aws-modules/s3-bucket/aws"
              version = "~> 4.0"
            }
        """)
        dir.write("live/variables.tf", """
            variable "region" {
              default = "eu-west-1"
            }
        """)
        dir.write("modules/app/main.tf", """
            variable "instance_id" {}
            resource "aws_eip" "ip" {
              instance = var.instance_id
            }
        """)
        dir.write("live/.terraform/modules/s3/main.tf", """
            resource "aws_s3_bucket" "this" {
              bucket = "logs"
            }
        """)
        if (modulesJson) {
            // Each Key matches a module name in main.tf, and each Dir is relative to live, so the
            // s3 key leads to .terraform/modules/s3 and installed version 4.1.2.
            dir.write("live/.terraform/modules/modules.json", """
                {"Modules": [
                  {"Key": "", "Source": "", "Dir": "."},
                  {"Key": "app", "Source": "../modules/app", "Dir": "../modules/app"},
                  {"Key": "s3", "Source": "registry.terraform.io/terraform-aws-modules/s3-bucket/aws",
                   "Version": "4.1.2", "Dir": ".terraform/modules/s3"}
                ]}
            """)
        }
        return DefaultInfraManager(FolderWorkspace(dir))
    }

    @Test
    fun `infra-roots lists the root with its counts and providers, not the modules it calls`(@TempDir dir: Path) =
        runBlocking {
            val roots = project(dir).listInfraRoots()
            // modules/app and the installed s3 copy are both called from live, so live is the only
            // root.
            assertEquals(listOf("live"), roots.map { it.dir })
            // 6 resources of live, the app module's eip and the installed s3 bucket; the data source is not counted.
            assertEquals(2, roots[0].files)
            // The count is 6 resources in live, plus 1 in the app module and 1 in the s3 copy,
            // making 8.
            assertEquals(8, roots[0].resources)
            assertEquals(listOf("aws"), roots[0].providers)
        }

    @Test
    fun `infra-diagram draws nodes in module and network groups with their edges`(@TempDir dir: Path) = runBlocking {
        // Slashes around the path are accepted.
        val diagram = project(dir).getInfraDiagram("/live/")!!
        val parents = diagram.nodes.associate { it.id to it.parent }
        // A resource sits in the group of the network resource it refers to: web has subnet_id
        // aws_subnet.a, so its parent is subnet a's group, and ids of root groups carry the root|
        // prefix.
        assertEquals("root|aws_subnet.a", parents["aws_instance.web"])
        // The subnet group reaches both subnets through local.subnets; it is placed under the
        // first one, a, and its link to b is expected as an edge.
        assertEquals("root|aws_subnet.a", parents["aws_db_subnet_group.db"])
        // Subnet b contains nothing, so it has no group of its own and sits directly in the VPC
        // group.
        assertEquals("root|aws_vpc.main", parents["aws_subnet.b"])
        // The db instance refers only to the subnet group, not to a VPC or subnet, so it stays at
        // top level.
        assertEquals(null, parents["aws_db_instance.db"])
        // Resources of a called module get the prefix module.<name>. and sit in that module's
        // group.
        assertEquals("module.app", parents["module.app.aws_eip.ip"])
        assertEquals("module.s3", parents["module.s3.aws_s3_bucket.this"])
        val groups = diagram.groups.associate { it.id to it.parent }
        assertEquals(
            mapOf("module.app" to null, "module.s3" to null, "root|aws_vpc.main" to null,
                "root|aws_subnet.a" to "root|aws_vpc.main"),
            groups,
        )
        // The expected ref combines the source and constraint from main.tf with the version that
        // modules.json records as installed.
        assertEquals(
            RegistryModuleRef("terraform-aws-modules/s3-bucket/aws", "~> 4.0", "4.1.2"),
            diagram.groups.first { it.id == "module.s3" }.registry,
        )
        // References that place a node in a group, such as vpc_id and subnet_id, show only as
        // nesting. The eip edge crosses into the module through the instance_id input.
        val edges = diagram.edges.map { "${it.from} -> ${it.to} (${it.label})" }.toSet()
        assertEquals(
            setOf(
                "aws_instance.web -> data.aws_ami.ubuntu (ami)",
                "aws_db_subnet_group.db -> aws_subnet.b (subnet_ids)",
                "aws_db_instance.db -> aws_db_subnet_group.db (db_subnet_group_name)",
                "module.app.aws_eip.ip -> aws_instance.web (instance)",
            ),
            edges,
        )
        assertTrue(diagram.notes.any { it.startsWith("1 registry module is drawn") })
        // A folder holding an installed module copy is not a root, so it gives no diagram.
        assertNull(project(dir).getInfraDiagram("live/.terraform/modules/s3"))
    }

    @Test
    fun `infra-root-of maps a file of a called module to the root that calls it`(@TempDir dir: Path) = runBlocking {
        val manager = project(dir)
        // A file of a called module maps to the root that calls it; a file in a registry copy or
        // in an unknown folder gives null.
        assertEquals("live", manager.findRootOf("modules/app/main.tf"))
        assertEquals("live", manager.findRootOf("/live/variables.tf"))
        assertNull(manager.findRootOf("live/.terraform/modules/s3/main.tf"))
        assertNull(manager.findRootOf("nowhere/main.tf"))
    }

    @Test
    fun `without modules json a registry module is one opaque node with no installed version`(@TempDir dir: Path) =
        runBlocking {
            val diagram = project(dir, modulesJson = false).getInfraDiagram("live")!!
            // Without modules.json, s3 is drawn as one node of kind module with no installed
            // version and no resources inside it.
            val s3 = diagram.nodes.single { it.id == "module.s3" }
            assertEquals("module", s3.kind)
            assertEquals(RegistryModuleRef("terraform-aws-modules/s3-bucket/aws", "~> 4.0", null), s3.registry)
            assertTrue(diagram.nodes.none { it.id.startsWith("module.s3.") })
            // The local module is still found from its relative source.
            assertTrue(diagram.nodes.any { it.id == "module.app.aws_eip.ip" })
            assertTrue(diagram.notes.any { it.startsWith("1 module comes from a registry") })
        }

    @Test
    fun `an edited file is parsed again`(@TempDir dir: Path) = runBlocking {
        val manager = project(dir)
        assertEquals(8, manager.listInfraRoots()[0].resources)
        // The same manager is asked again after this write, so the result of the first call must
        // not be reused. One eip becomes two, and 8 becomes 9.
        dir.write("modules/app/main.tf", """
            resource "aws_eip" "ip" {}
            resource "aws_eip" "ip2" {}
        """)
        assertEquals(9, manager.listInfraRoots()[0].resources)
    }
}
