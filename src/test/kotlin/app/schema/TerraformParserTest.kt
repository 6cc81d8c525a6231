/*
 * Parses one Terraform resource block and checks the references TerraformParser finds in it. Each
 * reference records its kind, type and name, the attribute and innermost key that hold it, and any
 * output or field path after it.
 */
package app.schema

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class TerraformParserTest {
    @Test
    fun `references name their target, the attribute and key that hold them, and skip expression machinery`() {
        // Each attribute tries one reference form: an index [0], a data source with no name, path,
        // each, a var with a field, a local, a module output, a nested block and a map entry.
        val blocks = TerraformParser.parseBlocks(
            "main.tf",
            """
                resource "aws_lambda_function" "f" {
                  role        = aws_iam_role.r[0].arn
                  image_uri   = data.aws_ecr_image.i.uri
                  layers      = [data.aws_x]
                  filename    = path.module
                  description = each.value
                  timeout     = var.config.timeout
                  memory_size = local.sizes
                  kms_key_arn = module.keys.arn
                  vpc_config {
                    subnet_ids = [aws_subnet.a.id]
                  }
                  environment {
                    variables = {
                      QUEUE = aws_sqs_queue.q.url
                    }
                  }
                }
            """.trimIndent(),
        )
        // var, local and module references have no type, so they render as .config, .sizes and
        // .keys.
        val refs = blocks.single().refs
            .map { "${it.attribute}/${it.inner}/${it.key} ${it.kind} ${it.type}.${it.name} ${it.output} ${it.field}" }
        // layers, filename and description yield no reference: data.aws_x lacks a name, and
        // path.module and each.value are not counted.
        assertEquals(
            setOf(
                "role/role/null resource aws_iam_role.r null null",
                "image_uri/image_uri/null data aws_ecr_image.i null null",
                "timeout/timeout/null var .config null timeout",
                "memory_size/memory_size/null local .sizes null null",
                "kms_key_arn/kms_key_arn/null module .keys arn null",
                "vpc_config/subnet_ids/null resource aws_subnet.a null null",
                "environment/QUEUE/QUEUE resource aws_sqs_queue.q null null",
            ),
            refs.toSet(),
        )
        // The size check catches duplicates that the set comparison would merge.
        assertEquals(7, refs.size)
    }
}
