package org.alfresco.elasticsearch.batchindexing.config;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * Configuration properties for the one-shot reindex dead-letter queue (DLQ) index.
 *
 * <p>Items that fail permanently in a one-shot reindex run are kept in the {@link #indexName}
 * index so that a later DLQ recovery run can read them back and retry them.
 */
@Configuration
@ConfigurationProperties(prefix = "alfresco.reindex.dead-letter")
@Getter
@Setter
@ToString
public class DeadLetterProperties
{
    /** Whether to create/use the dead-letter queue. */
    private boolean enabled = true;

    /** Name of the index holding permanently failed items. */
    private String indexName = "alfresco-reindex-dead-letter";
}
