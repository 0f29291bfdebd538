/*
 * Binds the continuous-mode settings and checks, after binding, that they are consistent with each
 * other. If any check fails, an `IllegalArgumentException` is thrown from `validate` and bean
 * creation stops. Every default satisfies every rule.
 */
package org.alfresco.elasticsearch.batchindexing.config;

import jakarta.annotation.PostConstruct;

import java.time.Duration;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@ConfigurationProperties(prefix = "alfresco.reindex.continuous")
@Configuration
@Getter
@Setter
@ToString
public class ContinuousReindexingProperties {

    private Duration pollingInterval = Duration.ofSeconds(30);

    private Duration maxPollingInterval = Duration.ofMinutes(5);

    private Duration catchUpPollingInterval = Duration.ofSeconds(1);

    private Duration overlap = Duration.ofMinutes(10);

    private String watermarkIndexName = "alfresco-reindex-state";

    private Duration maxWindow = Duration.ofMinutes(30);

    private Duration maxGapAge = Duration.ofHours(24);

    private int watermarkRetryMaxAttempts = 3;

    private Duration watermarkRetryDelay = Duration.ofSeconds(2);

    /**
     * Must exceed `maxPollingInterval`. With the defaults this is 10 minutes against 5.
     */
    private Duration stuckThreshold = Duration.ofMinutes(10);

    private boolean autoStart = true;

    private boolean autoCreateStateIndex = true;

    private boolean requireAlfrescoIndex = false;

    private boolean bootstrapFromAlfrescoIndex = true;

    private boolean seedFromEarliest = false;

    /**
     * Cross-validate the configured durations and retry attempts.
     * Runs after property binding so a misconfigured deployment fails on startup.
     */
    @PostConstruct
    public void validate() {
        // Equal values are rejected as well, since `<= 0` covers equality. With the defaults, 30
        // minutes compared with 30 seconds is positive, so the check passes. A `maxWindow` of 30s
        // would fail.
        if (maxWindow.compareTo(pollingInterval) <= 0) {
            throw new IllegalArgumentException(String.format(
                    "alfresco.reindex.continuous.maxWindow (%s) must be greater than " +
                    "alfresco.reindex.continuous.pollingInterval (%s), otherwise the job can never catch up.",
                    maxWindow, pollingInterval));
        }
        // With the defaults, 1s compared with 30s is negative, so the check passes. Setting
        // `catchUpPollingInterval` to 30s equals the polling interval and is rejected.
        if (catchUpPollingInterval.compareTo(pollingInterval) >= 0) {
            throw new IllegalArgumentException(String.format(
                    "alfresco.reindex.continuous.catchUpPollingInterval (%s) must be less than " +
                    "alfresco.reindex.continuous.pollingInterval (%s), otherwise catch-up mode offers no benefit.",
                    catchUpPollingInterval, pollingInterval));
        }
        // Zero passes; only negative durations are rejected.
        if (maxGapAge.isNegative()) {
            throw new IllegalArgumentException(String.format(
                    "alfresco.reindex.continuous.maxGapAge must be >= 0 but was %s", maxGapAge));
        }
        // At least one attempt is required. A value of 0 is rejected.
        if (watermarkRetryMaxAttempts < 1) {
            throw new IllegalArgumentException(String.format(
                    "alfresco.reindex.continuous.watermarkRetryMaxAttempts must be >= 1 but was %d",
                    watermarkRetryMaxAttempts));
        }
        if (watermarkRetryDelay.isNegative()) {
            throw new IllegalArgumentException(String.format(
                    "alfresco.reindex.continuous.watermarkRetryDelay must be >= 0 but was %s",
                    watermarkRetryDelay));
        }
        // As with `maxWindow`, an equal value fails. A `stuckThreshold` of 5m with a 5m
        // `maxPollingInterval` is rejected.
        if (stuckThreshold.compareTo(maxPollingInterval) <= 0) {
            throw new IllegalArgumentException(String.format(
                    "alfresco.reindex.continuous.stuckThreshold (%s) must be greater than " +
                    "alfresco.reindex.continuous.maxPollingInterval (%s), otherwise a legitimate backoff " +
                    "after failures will trigger a spurious DOWN on the liveness probe.",
                    stuckThreshold, maxPollingInterval));
        }
    }
}
