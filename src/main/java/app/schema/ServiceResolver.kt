/*
 * Maps Terraform resource types and module source strings to diagram Service values using ordered,
 * per-provider regex rule tables. resolve splits a type at its first underscore into a provider
 * prefix and a remainder. It then picks that provider's table and takes the first rule whose
 * pattern matches the whole remainder. resolveSource reads a module source and returns a generic
 * module node for Google or Azure registry sources. Otherwise it scans an ordered keyword map for
 * an AWS service and feeds the mapped type back through resolve. All tables are built once when
 * the object is first used and are never modified, so calls share no changing state.
 */
package app.schema

import com.altatix.diagram.infra.Service

/**
 * Pure mapping from a Terraform resource type (`aws_db_instance`) to the service node that
 * represents it on the architecture diagram.
 *
 *  - **network foundation resources** (VPC / VNet and subnet) are tagged [Service.networkOnly].
 *  - every matched resource gets a friendly [Service.name] and a [Service.category]
 *    (edge, compute, database, ...).
 *
 * Types that match no rule of their provider get a name derived from the type.
 */
object ServiceResolver {

    /**
     * One row of a rule table: a compiled pattern for the text after the provider prefix, plus the
     * fields copied onto the resulting Service. Rows come only from the three builders below,
     * which set minor and networkOnly to false/false, true/false or false/true, so no rule has
     * both flags set.
     */
    private class ServiceRule(
        val pattern: Regex,
        val name: String,
        val category: String,
        val minor: Boolean,
        val networkOnly: Boolean,
        val alias: String?,
    )

    /**
     * Keeps the argument order, which is the match priority. resolve takes the first rule that
     * matches, so a narrow rule must come before any wider rule that also covers its types.
     */
    private fun rules(vararg rules: ServiceRule): List<ServiceRule> = rules.toList()

    /**
     * Builds a full-node rule. The pattern text is wrapped as ^(?:pattern)$ so that each
     * alternative of an "a|b|c" pattern is anchored as a whole. For example, "lb|alb|elb" matches
     * "alb" but not "albx".
     */
    private fun resourceRule(
        pattern: String,
        name: String,
        category: String,
        alias: String? = null,
    ): ServiceRule = ServiceRule(
        pattern = Regex("^(?:$pattern)$"),
        name = name,
        category = category,
        minor = false,
        networkOnly = false,
        alias = alias,
    )

    /**
     * Same as resourceRule but with minor set. In the tables these rows usually follow the
     * full-node rule of the same service as its wider catch-all, such as "s3_bucket" followed by
     * "s3_bucket_.*".
     */
    private fun minorRule(
        pattern: String,
        name: String,
        category: String,
        alias: String? = null,
    ): ServiceRule = ServiceRule(
        pattern = Regex("^(?:$pattern)$"),
        name = name,
        category = category,
        minor = true,
        networkOnly = false,
        alias = alias,
    )

    /**
     * Network foundation rule: the category is fixed to "network" and networkOnly is set, while
     * minor stays false. Each of the three cloud tables lists these rows first.
     */
    private fun networkResourceRule(
        pattern: String,
        name: String,
        alias: String? = null,
    ): ServiceRule = ServiceRule(
        pattern = Regex("^(?:$pattern)$"),
        name = name,
        category = "network",
        minor = false,
        networkOnly = true,
        alias = alias,
    )

    /**
     * AWS table, matched against the text after "aws_". Order decides overlaps.
     * "autoscaling_group" hits the EC2 full-node row before the minor "autoscaling_.*" row, and
     * "cloudwatch_log_group" hits CloudWatch Logs before "cloudwatch_.*". Swapping such pairs
     * would turn those resources into minor config nodes. A type that matches no row, such as
     * "aws_ses_domain_identity", falls through to the derived-name branch in resolve.
     */
    private val awsRules = rules(
        // Network foundation.
        networkResourceRule("vpc", "VPC", alias = "awsvpc"),
        networkResourceRule("subnet", "Subnet"),
        minorRule("security_group_rule|vpc_security_group_(?:ingress|egress)_rule|network_acl.*|route(?:_table.*)?|main_route_table_association|vpc_endpoint_.*|default_.*", "Network rule", "network"),

        // Network and edge.
        resourceRule("security_group", "Security group", "network"),
        resourceRule("nat_gateway", "NAT gateway", "network"),
        resourceRule("internet_gateway|egress_only_internet_gateway", "Internet gateway", "network"),
        resourceRule("eip", "Elastic IP", "network"),
        resourceRule("vpc_endpoint", "VPC endpoint", "network", alias = "awsprivatelink"),
        resourceRule("vpc_peering_connection.*|ec2_transit_gateway.*", "Transit", "network", alias = "awstransitgateway"),
        resourceRule("lb|alb|elb", "Load balancer", "network", alias = "awselb"),
        minorRule("lb_listener.*|alb_listener.*|lb_target_group_attachment|lb_listener_rule", "Listener", "network", alias = "awselb"),
        resourceRule("lb_target_group|alb_target_group", "Target group", "network", alias = "awselb"),
        resourceRule("route53_zone", "Route 53 zone", "network", alias = "awsroute53"),
        minorRule("route53_record", "DNS record", "network", alias = "awsroute53"),
        resourceRule("cloudfront_distribution", "CloudFront", "edge", alias = "awscloudfront"),
        resourceRule("wafv2_web_acl|waf_.*", "WAF", "security", alias = "awswaf"),
        resourceRule("acm_certificate", "Certificate", "security", alias = "awsacm"),
        minorRule("acm_certificate_validation", "Certificate validation", "security", alias = "awsacm"),
        resourceRule("api_gateway_rest_api|apigatewayv2_api", "API Gateway", "integration", alias = "awsapigateway"),
        minorRule("api_gateway_(?!rest_api).*|apigatewayv2_(?!api\$).*", "API Gateway route", "integration", alias = "awsapigateway"),

        // Compute.
        resourceRule("lambda_function", "Lambda", "compute", alias = "awslambda"),
        minorRule("lambda_permission|lambda_alias|lambda_event_source_mapping|lambda_layer_version|lambda_function_url", "Lambda config", "compute", alias = "awslambda"),
        resourceRule("instance|launch_template|autoscaling_group", "EC2", "compute", alias = "awsec2"),
        minorRule("autoscaling_.*|key_pair|ami.*", "EC2 config", "compute", alias = "awsec2"),
        resourceRule("ecs_cluster", "ECS cluster", "container", alias = "awsecs"),
        resourceRule("ecs_service", "ECS service", "container", alias = "awsecs"),
        resourceRule("ecs_task_definition", "ECS task", "container", alias = "awsecs"),
        resourceRule("eks_cluster", "EKS", "container", alias = "awseks"),
        resourceRule("eks_node_group|eks_fargate_profile", "EKS nodes", "container", alias = "awseks"),
        minorRule("eks_addon|eks_access_.*|eks_pod_identity_association", "EKS config", "container", alias = "awseks"),
        resourceRule("ecr_repository", "ECR", "container", alias = "awsecr"),
        minorRule("ecr_lifecycle_policy|ecr_repository_policy", "ECR policy", "container", alias = "awsecr"),
        resourceRule("apprunner_service", "App Runner", "compute", alias = "awsapprunner"),
        resourceRule("batch_.*", "Batch", "compute", alias = "awsbatch"),

        // Storage.
        resourceRule("s3_bucket", "S3", "storage", alias = "awss3"),
        minorRule("s3_bucket_.*|s3_object", "S3 config", "storage", alias = "awss3"),
        resourceRule("efs_file_system", "EFS", "storage", alias = "awsefs"),
        minorRule("efs_.*", "EFS config", "storage", alias = "awsefs"),

        // Data.
        resourceRule("dynamodb_table", "DynamoDB", "database", alias = "awsdynamodb"),
        minorRule("dynamodb_.*", "DynamoDB config", "database", alias = "awsdynamodb"),
        resourceRule("db_instance|rds_cluster|rds_cluster_instance", "RDS", "database", alias = "awsrds"),
        minorRule("db_subnet_group|db_parameter_group|rds_cluster_parameter_group|db_option_group", "RDS config", "database", alias = "awsrds"),
        resourceRule("elasticache_.*cluster|elasticache_replication_group|elasticache_serverless_cache", "ElastiCache", "database", alias = "awselasticache"),
        minorRule("elasticache_.*", "ElastiCache config", "database", alias = "awselasticache"),
        resourceRule("opensearch_domain|elasticsearch_domain", "OpenSearch", "analytics", alias = "awsopensearch"),
        resourceRule("redshift_cluster", "Redshift", "analytics", alias = "awsredshift"),
        resourceRule("docdb_cluster", "DocumentDB", "database", alias = "awsdocumentdb"),

        // Messaging and streaming.
        resourceRule("sqs_queue", "SQS", "integration", alias = "awssqs"),
        minorRule("sqs_.*", "SQS config", "integration", alias = "awssqs"),
        resourceRule("sns_topic", "SNS", "integration", alias = "awssns"),
        minorRule("sns_.*", "SNS config", "integration", alias = "awssns"),
        resourceRule("msk_cluster|msk_serverless_cluster", "MSK", "integration", alias = "awsmsk"),
        minorRule("msk_.*", "MSK config", "integration", alias = "awsmsk"),
        resourceRule("kinesis_stream", "Kinesis", "analytics", alias = "awskinesis"),
        resourceRule("kinesis_firehose_delivery_stream", "Firehose", "analytics", alias = "awsfirehose"),
        resourceRule("cloudwatch_event_rule|scheduler_schedule", "EventBridge", "integration", alias = "awseventbridge"),
        minorRule("cloudwatch_event_target", "EventBridge target", "integration", alias = "awseventbridge"),
        resourceRule("sfn_state_machine", "Step Functions", "integration", alias = "awsstepfunctions"),
        resourceRule("mq_broker", "Amazon MQ", "integration", alias = "awsmq"),

        // Observability, data platform, IoT, and security.
        resourceRule("cloudwatch_log_group", "CloudWatch Logs", "monitoring", alias = "awscloudwatch"),
        resourceRule("cloudwatch_metric_alarm|cloudwatch_dashboard", "CloudWatch", "monitoring", alias = "awscloudwatch"),
        minorRule("cloudwatch_.*", "CloudWatch config", "monitoring", alias = "awscloudwatch"),
        resourceRule("iot_topic_rule", "IoT rule", "iot", alias = "awsiotcore"),
        resourceRule("iot_thing.*|iot_policy|iot_certificate", "IoT Core", "iot", alias = "awsiotcore"),
        minorRule("iot_.*", "IoT config", "iot", alias = "awsiotcore"),
        resourceRule("glue_.*", "Glue", "analytics", alias = "awsglue"),
        resourceRule("athena_.*", "Athena", "analytics", alias = "awsathena"),
        resourceRule("cognito_user_pool", "Cognito", "security", alias = "awscognito"),
        minorRule("cognito_.*", "Cognito config", "security", alias = "awscognito"),
        resourceRule("kms_key", "KMS", "security", alias = "awskms"),
        minorRule("kms_alias", "KMS alias", "security", alias = "awskms"),
        resourceRule("secretsmanager_secret", "Secrets Manager", "security", alias = "awssecretsmanager"),
        minorRule("secretsmanager_.*", "Secret version", "security", alias = "awssecretsmanager"),
        resourceRule("ssm_parameter", "Parameter Store", "security", alias = "awssystemsmanager"),
        resourceRule("iam_role", "IAM role", "security", alias = "awsiam"),
        resourceRule("iam_user|iam_group", "IAM", "security", alias = "awsiam"),
        minorRule("iam_.*", "IAM policy", "security", alias = "awsiam"),
    )

    /**
     * Google table, matched against the text after "google_". The catch-all ".*_iam_.*" sits near
     * the end, so earlier service rows win for their own IAM types. "storage_bucket_iam_member"
     * matches "storage_.*" and becomes Storage config. "service_account_iam_member" misses the
     * exact "service_account" row and lands on IAM binding.
     */
    private val googleRules = rules(
        // Network foundation.
        networkResourceRule("compute_network", "VPC network", alias = "gcpvpc"),
        networkResourceRule("compute_subnetwork", "Subnet", alias = "gcpvpc"),
        minorRule("compute_firewall|compute_route|compute_router.*|compute_global_address|service_networking_connection", "Network rule", "network", alias = "gcpfirewall"),

        // Compute.
        resourceRule("compute_instance|compute_instance_template|compute_instance_group_manager", "Compute Engine", "compute", alias = "gcpcomputeengine"),
        resourceRule("cloud_run_service|cloud_run_v2_service|cloud_run_v2_job", "Cloud Run", "compute", alias = "gcpcloudrun"),
        minorRule("cloud_run_.*iam.*", "Cloud Run access", "security", alias = "gcpiam"),
        resourceRule("cloudfunctions2?_function", "Cloud Functions", "compute", alias = "gcpcloudfunctions"),
        resourceRule("app_engine_.*", "App Engine", "compute", alias = "gcpappengine"),
        resourceRule("container_cluster", "GKE", "container", alias = "gcpgke"),
        resourceRule("container_node_pool", "GKE nodes", "container", alias = "gcpgke"),
        resourceRule("artifact_registry_repository", "Artifact Registry", "container", alias = "gcpartifactregistry"),

        // Storage and data.
        resourceRule("storage_bucket", "Cloud Storage", "storage", alias = "gcpcloudstorage"),
        minorRule("storage_.*", "Storage config", "storage", alias = "gcpcloudstorage"),
        resourceRule("filestore_instance", "Filestore", "storage", alias = "gcpfilestore"),
        resourceRule("sql_database_instance", "Cloud SQL", "database", alias = "gcpcloudsql"),
        minorRule("sql_.*", "Cloud SQL config", "database", alias = "gcpcloudsql"),
        resourceRule("spanner_instance|spanner_database", "Spanner", "database", alias = "gcpspanner"),
        resourceRule("firestore_database|firestore_.*", "Firestore", "database", alias = "gcpfirestore"),
        resourceRule("bigtable_instance|bigtable_table", "Bigtable", "database", alias = "gcpbigtable"),
        resourceRule("redis_instance|memcache_instance", "Memorystore", "database", alias = "gcpmemorystore"),
        resourceRule("bigquery_dataset|bigquery_table", "BigQuery", "analytics", alias = "gcpbigquery"),
        minorRule("bigquery_.*", "BigQuery config", "analytics", alias = "gcpbigquery"),
        resourceRule("dataflow_.*", "Dataflow", "analytics", alias = "gcpdataflow"),
        resourceRule("dataproc_.*", "Dataproc", "analytics", alias = "gcpdataproc"),

        // Messaging, networking, security, and monitoring.
        resourceRule("pubsub_topic", "Pub/Sub topic", "integration", alias = "gcppubsub"),
        resourceRule("pubsub_subscription", "Pub/Sub subscription", "integration", alias = "gcppubsub"),
        minorRule("pubsub_.*", "Pub/Sub config", "integration", alias = "gcppubsub"),
        resourceRule("cloud_scheduler_job", "Cloud Scheduler", "integration", alias = "gcpcloudscheduler"),
        resourceRule("cloud_tasks_queue", "Cloud Tasks", "integration", alias = "gcpcloudtasks"),
        resourceRule("workflows_workflow", "Workflows", "integration", alias = "gcpworkflows"),
        resourceRule("compute_global_forwarding_rule|compute_forwarding_rule|compute_url_map|compute_backend_service|compute_target_https?_proxy", "Load balancing", "network", alias = "gcploadbalancing"),
        resourceRule("dns_managed_zone", "Cloud DNS", "network", alias = "gcpclouddns"),
        minorRule("dns_record_set", "DNS record", "network", alias = "gcpclouddns"),
        resourceRule("kms_crypto_key|kms_key_ring", "Cloud KMS", "security", alias = "gcpkms"),
        resourceRule("secret_manager_secret", "Secret Manager", "security", alias = "gcpsecretmanager"),
        minorRule("secret_manager_.*", "Secret version", "security", alias = "gcpsecretmanager"),
        resourceRule("service_account", "Service account", "security", alias = "gcpiam"),
        minorRule(".*_iam_.*|project_service|project_iam.*", "IAM binding", "security", alias = "gcpiam"),
        resourceRule("monitoring_.*|logging_.*", "Cloud Monitoring", "monitoring", alias = "gcpmonitoring"),
    )

    /**
     * Azure table, matched against the text after "azurerm_". Database types that miss their
     * engine rows fall to the shared "(?:mssql|postgresql|mysql)_.*" row.
     * "postgresql_flexible_server_database" does not end in "server", so it becomes Database
     * config with the azuresql alias, whereas "postgresql_flexible_server" stays PostgreSQL.
     */
    private val azureRules = rules(
        // Network foundation.
        networkResourceRule("virtual_network", "VNet", alias = "azurevnet"),
        networkResourceRule("subnet", "Subnet", alias = "azuresubnet"),
        minorRule("network_security_rule|subnet_.*association|route_table|route|network_interface.*", "Network rule", "network", alias = "azureroutetable"),

        // Network, edge, and security.
        resourceRule("network_security_group", "Network security group", "network", alias = "azurensg"),
        resourceRule("public_ip", "Public IP", "network", alias = "azurepublicip"),
        resourceRule("nat_gateway", "NAT gateway", "network", alias = "azurenat"),
        resourceRule("lb|application_gateway", "Load balancer", "network", alias = "azureloadbalancer"),
        resourceRule("frontdoor.*|cdn_frontdoor_profile", "Front Door", "edge", alias = "azurefrontdoor"),
        resourceRule("dns_zone|private_dns_zone", "DNS zone", "network", alias = "azuredns"),
        resourceRule("resource_group", "Resource group", "other", alias = "azureresourcegroup"),

        // Compute.
        resourceRule("linux_virtual_machine|windows_virtual_machine|virtual_machine|.*virtual_machine_scale_set", "Virtual machine", "compute", alias = "azurevm"),
        resourceRule("linux_function_app|windows_function_app|function_app", "Functions", "compute", alias = "azurefunctions"),
        resourceRule("linux_web_app|windows_web_app|app_service|static_web_app", "App Service", "compute", alias = "azureappservice"),
        resourceRule("service_plan|app_service_plan", "App Service plan", "compute", alias = "azureappserviceplan"),
        resourceRule("container_app", "Container Apps", "container", alias = "azurecontainerapps"),
        resourceRule("container_app_environment", "Container Apps env", "container", alias = "azurecontainerappsenv"),
        resourceRule("container_group", "Container Instances", "container", alias = "azurecontainerinstances"),
        resourceRule("kubernetes_cluster", "AKS", "container", alias = "azureaks"),
        resourceRule("kubernetes_cluster_node_pool", "AKS nodes", "container", alias = "azureaks"),
        resourceRule("container_registry", "Container Registry", "container", alias = "azurecontainerregistry"),

        // Storage and databases.
        resourceRule("storage_account", "Storage account", "storage", alias = "azurestorage"),
        minorRule("storage_.*", "Storage config", "storage", alias = "azurestorage"),
        resourceRule("cosmosdb_account", "Cosmos DB", "database", alias = "azurecosmosdb"),
        minorRule("cosmosdb_.*", "Cosmos DB config", "database", alias = "azurecosmosdb"),
        resourceRule("mssql_server|mssql_database|sql_server|sql_database", "SQL Database", "database", alias = "azuresql"),
        resourceRule("postgresql_.*server|postgresql_flexible_server", "PostgreSQL", "database", alias = "azurepostgresql"),
        resourceRule("mysql_.*server", "MySQL", "database", alias = "azuremysql"),
        resourceRule("redis_cache", "Cache for Redis", "database", alias = "azureredis"),
        minorRule("(?:mssql|postgresql|mysql)_.*", "Database config", "database", alias = "azuresql"),

        // Messaging and integration.
        resourceRule("servicebus_namespace", "Service Bus", "integration", alias = "azureservicebus"),
        resourceRule("servicebus_queue|servicebus_topic", "Service Bus queue", "integration", alias = "azureservicebus"),
        minorRule("servicebus_.*", "Service Bus config", "integration", alias = "azureservicebus"),
        resourceRule("eventhub_namespace|eventhub", "Event Hubs", "integration", alias = "azureeventhubs"),
        resourceRule("eventgrid_.*", "Event Grid", "integration", alias = "azureeventgrid"),
        resourceRule("logic_app_.*", "Logic Apps", "integration", alias = "azurelogicapps"),
        resourceRule("api_management", "API Management", "integration", alias = "azureapimanagement"),
        minorRule("api_management_.*", "API Management config", "integration", alias = "azureapimanagement"),

        // Security and observability.
        resourceRule("key_vault", "Key Vault", "security", alias = "azurekeyvault"),
        minorRule("key_vault_.*", "Key Vault entry", "security", alias = "azurekeyvault"),
        resourceRule("user_assigned_identity", "Managed identity", "security", alias = "azuremanagedidentity"),
        minorRule("role_assignment|role_definition", "Role assignment", "security", alias = "azureroles"),
        resourceRule("log_analytics_workspace|application_insights|monitor_.*", "Azure Monitor", "monitoring", alias = "azuremonitor"),
    )

    /**
     * Tables for other providers, looked up by the type prefix. A ".*" row matches every
     * remainder, including an empty one, so every random, null, time, tls, local and archive type
     * comes out minor. In datadog, the trailing ".*" turns anything the monitor and dashboard rows
     * miss into Datadog config. Kubernetes rows accept an optional "_v1" suffix, so
     * "kubernetes_deployment" and "kubernetes_deployment_v1" both resolve to Workload.
     */
    private val moduleRules: Map<String, List<ServiceRule>> = mapOf(
        "kubernetes" to rules(
            resourceRule("deployment(?:_v1)?|stateful_set(?:_v1)?|daemon_set(?:_v1)?|cron_job(?:_v1)?|job(?:_v1)?", "Workload", "container", alias = "kubernetes"),
            resourceRule("service(?:_v1)?", "K8s service", "network", alias = "kubernetes"),
            resourceRule("ingress(?:_v1)?", "Ingress", "network", alias = "kubernetes"),
            resourceRule("namespace(?:_v1)?", "Namespace", "container", alias = "kubernetes"),
            minorRule("config_map(?:_v1)?|secret(?:_v1)?|service_account(?:_v1)?|.*role.*|manifest|horizontal_pod_autoscaler.*|pod_disruption_budget.*|limit_range.*|resource_quota.*|network_policy.*", "K8s config", "container", alias = "kubernetes"),
        ),
        "helm" to rules(
            resourceRule("release", "Helm release", "container", alias = "helm"),
        ),
        "datadog" to rules(
            resourceRule("monitor|synthetics_test|slo.*|service_level_objective", "Datadog monitor", "monitoring", alias = "datadog"),
            resourceRule("dashboard.*", "Datadog dashboard", "monitoring", alias = "datadog"),
            minorRule(".*", "Datadog config", "monitoring", alias = "datadog"),
        ),
        "random" to rules(
            minorRule(".*", "Random value", "other"),
        ),
        "null" to rules(
            minorRule(".*", "Null resource", "other"),
        ),
        "time" to rules(
            minorRule(".*", "Time", "other"),
        ),
        "tls" to rules(
            minorRule(".*", "TLS", "security"),
        ),
        "local" to rules(
            minorRule(".*", "Local file", "other"),
        ),
        "archive" to rules(
            minorRule(".*", "Archive", "other"),
        ),
    )

    /**
     * Keywords searched for in module sources. Each maps to an AWS type suffix that resolveSource
     * passes to resolve with "aws_" prepended, and every value here matches a row of awsRules (for
     * example, "lb" gives Load balancer). The linked map keeps insertion order, which is the
     * search order: "./modules/aurora-postgres" reaches "aurora" before "postgres" and resolves to
     * rds_cluster. Keys are placed into a regex unescaped; they hold only letters, digits and
     * underscores.
     */
    private val aliasToResource = linkedMapOf(
        "vpc" to "vpc",
        "rds" to "db_instance",
        "aurora" to "rds_cluster",
        "postgres" to "db_instance",
        "mysql" to "db_instance",
        "redis" to "elasticache_replication_group",
        "elasticache" to "elasticache_replication_group",
        "eks" to "eks_cluster",
        "ecs" to "ecs_service",
        "lambda" to "lambda_function",
        "s3" to "s3_bucket",
        "sqs" to "sqs_queue",
        "sns" to "sns_topic",
        "msk" to "msk_cluster",
        "kafka" to "msk_cluster",
        "dynamodb" to "dynamodb_table",
        "alb" to "lb",
        "cloudfront" to "cloudfront_distribution",
        "apigateway" to "apigatewayv2_api",
        "api_gateway" to "apigatewayv2_api",
        "iam" to "iam_role",
        "kms" to "kms_key",
        "ecr" to "ecr_repository",
        "opensearch" to "opensearch_domain",
    )

    /**
     * Data sources go through the same tables but always come back minor. Trace: "aws_db_instance"
     * gives provider "aws" and remainder "db_instance", which yields RDS in the database category
     * with alias awsrds. With isDataSource true, the result is the same node with minor true.
     */
    fun resolve(type: String, isDataSource: Boolean = false): Service {
        // The prefix ends at the first underscore, so underscores inside the resource name
        // survive: "google_compute_network" splits into "google" and "compute_network". A type
        // with no underscore becomes the whole provider.
        val provider = type.substringBefore('_')
        // The explicit "" default makes the remainder empty when there is no underscore. For
        // example, "helm" gives provider "helm" and remainder "".
        val resourceName = type.substringAfter('_', "")
        // Only three providers have dedicated tables; every other prefix is looked up in
        // moduleRules. A prefix not listed there yields an empty list, which sends the type to the
        // fallback branch.
        val candidates = when (provider) {
            "aws" -> awsRules
            "google" -> googleRules
            "azurerm" -> azureRules
            else -> moduleRules[provider].orEmpty()
        }
        // First match wins, and each pattern must match the whole remainder, not just part of it.
        val rule = candidates.firstOrNull { it.pattern.matches(resourceName) }
        // For a matched rule, every field except provider comes from the rule; provider is the
        // type prefix.
        val base = if (rule != null) {
            Service(
                provider = provider,
                name = rule.name,
                category = rule.category,
                minor = rule.minor,
                networkOnly = rule.networkOnly,
                alias = rule.alias,
            )
        } else {
            // Title-cases each underscore-separated word: "ses_domain_identity" becomes "Ses
            // Domain Identity".
            val title = resourceName.split('_').joinToString(" ") { it.replaceFirstChar { c -> c.uppercase() } }
            // An empty remainder gives a blank title, so the raw type is used as the name: "helm"
            // stays "helm". Unmatched nodes get category "other", and their remaining fields take
            // the Service constructor's defaults.
            Service(provider = provider, name = title.ifBlank { type }, category = "other")
        }
        // Data sources are forced minor. A node that is already minor is returned as is, without a
        // copy. The fallback branch also passes through here, so an unmatched data source comes
        // back minor too.
        return if (isDataSource && !base.minor) base.copy(minor = true) else base
    }

    fun resolveSource(source: String): Service {
        // The query part after "?" is dropped only for the provider check. The keyword search
        // below runs on the full lowercased source, query included.
        val path = source.substringBefore("?")
        // Trailing slashes are trimmed first so that "…/eks/aws/" still yields "aws". In a
        // registry address such as "terraform-aws-modules/eks/aws", the last segment names the
        // provider.
        val lastPathSegment = path.trimEnd('/').substringAfterLast('/').lowercase()
        // Segments not listed here give "", meaning no provider is known from the address, as with
        // local paths such as "./modules/lambda".
        val registryProvider = when (lastPathSegment) {
            "aws" -> "aws"
            "google", "google-beta", "gcp" -> "google"
            "azurerm", "azure" -> "azurerm"
            else -> ""
        }
        // Google and Azure registry modules return a generic module node at once, because the
        // keyword map below only leads to AWS types. AWS and unknown sources continue to the
        // keyword search.
        if (registryProvider != "aws" && registryProvider != "") {
            return Service(provider = registryProvider, name = "Module", category = "other", alias = "terraform")
        }

        // Hyphens become underscores so that "api-gateway" can hit the "api_gateway" key and
        // hyphens act as separators. Each key must sit between the start or a "/", "_" or "." and
        // the end or one of those characters. So "terraform-aws-modules/eks/aws" finds "eks",
        // while "./modules/specs" does not match "ecs", because there it follows "p".
        val normalized = source.lowercase().replace('-', '_')
        // Look for a known AWS service keyword as a separate segment of the source.
        val found = aliasToResource.entries.firstOrNull { (key, _) ->
            Regex("(^|[/_.])$key([/_.]|$)").containsMatchIn(normalized)
        }?.value
        // Trace: "./modules/lambda" finds "lambda" after "/" at the end, so it resolves
        // "aws_lambda_function" to Lambda in the compute category. Without a keyword hit, the
        // provider is "aws" for AWS registry sources and "module" for everything else, both named
        // Module with the terraform alias.
        return found?.let { resolve("aws_$it") } ?: Service(provider = registryProvider.ifBlank { "module" }, name = "Module", category = "other", alias = "terraform")
    }
}
