package org.alfresco.reindexing.config;

import org.springframework.batch.core.configuration.support.DefaultBatchConfiguration;
import org.springframework.context.annotation.Configuration;

/**
 * The Spring Batch infrastructure of a node that runs the jobs by itself: the job repository (kept
 * in memory, no database) and the job launcher.
 */
@Configuration
public class StandaloneReindexNodeRole extends DefaultBatchConfiguration
{
}
