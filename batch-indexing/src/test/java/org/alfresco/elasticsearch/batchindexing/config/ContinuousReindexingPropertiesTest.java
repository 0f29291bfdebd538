/*
 * Checks that ContinuousReindexingProperties.validate accepts the defaults. It also checks that
 * validate throws an IllegalArgumentException naming the property for each rule broken one at a
 * time.
 */
package org.alfresco.elasticsearch.batchindexing.config;

import static org.assertj.core.api.Assertions.assertThatCode;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.time.Duration;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

class ContinuousReindexingPropertiesTest
{
    /**
     * Starts from fresh defaults each time, so each case breaks exactly one rule.
     */
    private static void assertRejected(Consumer<ContinuousReindexingProperties> change, String property)
    {
        ContinuousReindexingProperties properties = new ContinuousReindexingProperties();
        change.accept(properties);
        assertThatThrownBy(properties::validate).isInstanceOf(IllegalArgumentException.class).hasMessageContaining(property);
    }

    @Test
    void defaultsAreValidAndEachBrokenRuleIsRejected()
    {
        assertThatCode(new ContinuousReindexingProperties()::validate).doesNotThrowAnyException();
        // A maxWindow equal to the polling interval is rejected, as is a catch-up interval equal
        // to it.
        assertRejected(p -> p.setMaxWindow(p.getPollingInterval()), "maxWindow");
        assertRejected(p -> p.setCatchUpPollingInterval(p.getPollingInterval()), "catchUpPollingInterval");
        // A negative gap age, zero retry attempts and a negative retry delay are each rejected.
        assertRejected(p -> p.setMaxGapAge(Duration.ofSeconds(-1)), "maxGapAge");
        assertRejected(p -> p.setWatermarkRetryMaxAttempts(0), "watermarkRetryMaxAttempts");
        assertRejected(p -> p.setWatermarkRetryDelay(Duration.ofMillis(-1)), "watermarkRetryDelay");
        // A stuck threshold equal to the maximum polling interval is rejected.
        assertRejected(p -> p.setStuckThreshold(p.getMaxPollingInterval()), "stuckThreshold");
    }
}
