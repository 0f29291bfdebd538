/*
 * Exposes one ReindexingMetrics bean around the application's Micrometer registry, so every
 * listener records into the same meters.
 */
package org.alfresco.metrics;

import io.micrometer.core.instrument.MeterRegistry;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class MetricsBeansConfig
{
    @Bean
    public ReindexingMetrics reindexingMetrics(final MeterRegistry meterRegistry)
    {
        return new ReindexingMetrics(meterRegistry);
    }
}
