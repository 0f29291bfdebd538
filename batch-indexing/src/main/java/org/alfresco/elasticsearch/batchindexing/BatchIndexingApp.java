/*
 * Starts a Spring Boot servlet application that brings together the reindex job, datasource and
 * metadata configuration, and logs its settings once the context is up. Spring supplies both
 * property objects through the constructor. Spring Boot then calls run after the context has
 * refreshed. Run only logs; it launches no job itself.
 */
package org.alfresco.elasticsearch.batchindexing;

import org.alfresco.elasticsearch.batchindexing.config.ContinuousReindexingProperties;
import org.alfresco.reindexing.config.DataSourcesConfig;
import org.alfresco.reindexing.config.ElasticsearchDatasourceBatchConfig;
import org.alfresco.reindexing.config.ElasticsearchReindexByDateJobConfig;
import org.alfresco.reindexing.config.ElasticsearchReindexByIdJobConfig;
import org.alfresco.reindexing.config.MetadataRepositoryConfig;
import org.alfresco.reindexing.config.PrefixNamespaceConfig;
import org.alfresco.reindexing.config.ReindexingCoreProperties;
import org.alfresco.reindexing.config.RetryBackOffConfig;
import org.alfresco.reindexing.config.StandaloneReindexNodeRole;
import org.alfresco.reindexing.writers.RepositoryDescriptorItemWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.jdbc.autoconfigure.DataSourceAutoConfiguration;
import org.springframework.context.annotation.Import;

/**
 * Elasticsearch-mode batch reindexing application.
 *
 * <p>Imports the configuration for two reindex jobs:
 * <ul>
 *   <li>{@code reindexByDateJob} — re-indexes nodes within an epoch-millisecond time window.</li>
 *   <li>{@code reindexByIdsJob} — re-indexes explicit lists of Alfresco dbIds.</li>
 * </ul>
 *
 * <p>On startup the application logs the reindexing settings and the continuous mode settings.
 */
@SpringBootApplication(
    scanBasePackages = "org.alfresco.elasticsearch.batchindexing",
    exclude = {
        // DataSource auto-configuration is excluded; datasources are wired by
        // DataSourcesConfig/ElasticsearchDatasourceBatchConfig, which are imported explicitly below.
        DataSourceAutoConfiguration.class
    }
)
@EnableConfigurationProperties({ ReindexingCoreProperties.class })
@Import({
    // These classes sit outside the scanned org.alfresco.elasticsearch.batchindexing package, so
    // component scanning would not register them and they must be listed here to be loaded.
    StandaloneReindexNodeRole.class,
    ElasticsearchReindexByDateJobConfig.class,
    ElasticsearchReindexByIdJobConfig.class,
    PrefixNamespaceConfig.class,
    RetryBackOffConfig.class,
    // Datasource configuration
    DataSourcesConfig.class,
    ElasticsearchDatasourceBatchConfig.class,
    // Alfresco metadata repository configuration
    MetadataRepositoryConfig.class,
    RepositoryDescriptorItemWriter.class
})
public class BatchIndexingApp implements ApplicationRunner
{
    private static final Logger LOGGER = LoggerFactory.getLogger(BatchIndexingApp.class);

    private final ReindexingCoreProperties reindexingProperties;
    // This type is not registered by the EnableConfigurationProperties annotation above, so a bean
    // of it must come from the scanned package or constructing this application fails.
    private final ContinuousReindexingProperties continuousReindexingProperties;

    public BatchIndexingApp(
            ReindexingCoreProperties reindexingProperties,
            ContinuousReindexingProperties continuousReindexingProperties)
    {
        this.reindexingProperties = reindexingProperties;
        this.continuousReindexingProperties = continuousReindexingProperties;
    }

    public static void main(String[] args)
    {
        // The web type is set explicitly, so Spring Boot starts an embedded servlet context
        // instead of choosing a web type from the classpath.
        new SpringApplicationBuilder(BatchIndexingApp.class).web(WebApplicationType.SERVLET).run(args);
    }

    // Called once by Spring Boot after the context has refreshed and before the run call in main
    // returns; it performs no reindexing work.
    @Override
    public void run(ApplicationArguments args)
    {
        // The logged text comes from each property object's toString, so what appears here depends
        // on how those classes format themselves.
        LOGGER.info("Settings: {}", reindexingProperties);
        LOGGER.info("Continuous mode settings: {}", continuousReindexingProperties);
    }
}
