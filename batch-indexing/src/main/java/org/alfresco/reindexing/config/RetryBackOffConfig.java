package org.alfresco.reindexing.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.util.backoff.ExponentialBackOff;

/**
 * The back-off between retries of a failed chunk: {@code alfresco.reindex.retryInitialIntervalMs},
 * doubling, at most {@code alfresco.reindex.retryLimit} retries.
 */
@Configuration
public class RetryBackOffConfig
{
    @Bean
    public ExponentialBackOff exponentialBackOff(final ReindexingCoreProperties reindexingProperties)
    {
        final ExponentialBackOff backOff = new ExponentialBackOff(reindexingProperties.getRetryInitialIntervalMs(), 2.0);
        backOff.setMaxAttempts(reindexingProperties.getRetryLimit());
        return backOff;
    }
}
