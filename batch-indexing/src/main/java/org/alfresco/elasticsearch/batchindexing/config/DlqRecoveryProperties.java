package org.alfresco.elasticsearch.batchindexing.config;

import jakarta.annotation.PostConstruct;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * Tuning for the DLQ recovery mode of the one-shot reindex.
 */
@Configuration
@ConfigurationProperties(prefix = "alfresco.reindex.recovery.dlq")
@Getter
@Setter
@ToString
public class DlqRecoveryProperties
{
    /** Whether successfully recovered items are deleted from the dead-letter store. */
    private boolean deleteOnSuccess = true;

    /** Max dead-letter records to drain in one recovery run; must be positive. */
    private int maxItems = 10_000;

    /**
     * Runs once the properties are bound, so a zero or negative maxItems stops the application
     * context from starting instead of reaching a recovery run.
     */
    @PostConstruct
    public void validate()
    {
        if (maxItems <= 0)
        {
            throw new IllegalArgumentException("alfresco.reindex.recovery.dlq.maxItems must be > 0 but was " + maxItems);
        }
    }
}
