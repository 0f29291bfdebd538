package org.alfresco.elasticsearch.batchindexing.domain.transform;

import java.time.Duration;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "alfresco.content.transform")
@Getter
@Setter
@ToString
public class ContentTransformProperties
{
    /**
     * URL path for the content transform endpoint. When unset, {@link AcsEndpointResolver} picks the default.
     * This endpoint is secured with a shared secret header (see sharedSecret).
     */
    private String urlPath;

    /**
     * This applies to each attempt, so with retries the total wait can reach several times this
     * value.
     */
    private Duration timeout = Duration.ofSeconds(20);

    /** Shared secret for authentication. */
    @ToString.Exclude
    private String sharedSecret;

    /** Max response size in MB for WebClient buffer (default 10MB). */
    private int maxResponseSizeMb = 10;

    /** Maximum number of retry attempts for failed requests (default 2). */
    private int retryMaxAttempts = 2;

    /** Fixed delay between retry attempts (default 1 second). */
    private Duration retryDelay = Duration.ofSeconds(1);
}
