package org.alfresco.reindexing.config;

import org.alfresco.elasticsearch.db.connector.config.DatabaseConfig;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * The metadata repository of the connector: database specific, transactional and cached.
 */
@Configuration
@Import(DatabaseConfig.class)
public class MetadataRepositoryConfig
{
}
