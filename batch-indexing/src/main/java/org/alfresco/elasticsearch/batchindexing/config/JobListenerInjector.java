/*
 * Hooks the cache-invalidation listener into the job bean named reindexByDateJob as Spring
 * finishes initializing beans, so that job gets the listener's execution callbacks without
 * declaring it. Every other bean passes through untouched.
 */
package org.alfresco.elasticsearch.batchindexing.config;

import org.alfresco.elasticsearch.batchindexing.listeners.CacheInvalidationListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.job.AbstractJob;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.stereotype.Component;

/**
 * Registers {@link CacheInvalidationListener} on the {@code reindexByDateJob} bean at
 * post-processing time. This avoids modifying the existing job configuration.
 */
@Component
public class JobListenerInjector implements BeanPostProcessor
{
    private static final String TARGET_JOB_BEAN_NAME = "reindexByDateJob";
    private static final Logger LOGGER = LoggerFactory.getLogger(JobListenerInjector.class);

    private final CacheInvalidationListener cacheInvalidationListener;

    public JobListenerInjector(CacheInvalidationListener cacheInvalidationListener)
    {
        this.cacheInvalidationListener = cacheInvalidationListener;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName)
    {
        // Name and type must both match: a bean named reindexByDateJob that is not an AbstractJob
        // gets no listener and no log line.
        if (TARGET_JOB_BEAN_NAME.equals(beanName) && bean instanceof AbstractJob job)
        {
            job.registerJobExecutionListener(cacheInvalidationListener);
            LOGGER.info("Registered CacheInvalidationListener on job bean '{}'", beanName);
        }
        // The same instance is returned, so registration changes the job itself rather than
        // wrapping it.
        return bean;
    }
}
