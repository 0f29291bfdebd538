package org.alfresco.elasticsearch.batchindexing.domain.transform;

import java.util.concurrent.TimeoutException;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatusCode;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.function.client.WebClientResponseException;

import reactor.util.retry.Retry;

/**
 * Direct client for the Alfresco Content Services (ACS) content transform endpoint
 * (secured with shared secret).
 */
@AllArgsConstructor
@Slf4j
public class ContentTransformClient
{
    private final ContentTransformProperties properties;
    private final WebClient acsWebClient;

    /**
     * Transforms content by fetching text directly from ACS.
     *
     * @param dbId The database ID (long)
     * @return ContentTransformResult with transformed text on success, a failure for HTTP 4xx responses,
     *         or an empty result on other errors/no text
     */
    public ContentTransformResult transformContent(Long dbId)
    {
        try
        {
            log.debug("Starting direct transformation for node id: {}", dbId);

            String transformedText = fetchContentFromAcs(dbId);

            // block() returns null when the Mono completes without a value, for example when the
            // response has no body.
            if (transformedText == null)
            {
                log.warn("Empty response from ACS for node id: {}", dbId);
                return ContentTransformResult.empty();
            }

            if (log.isDebugEnabled())
            {
                log.debug("Successfully transformed content for node id: {}, text length: {}",
                        dbId, transformedText.length());
            }

            return ContentTransformResult.ofText(transformedText);
        }
        catch (WebClientResponseException e)
        {
            HttpStatusCode status = e.getStatusCode();
            String body = e.getResponseBodyAsString();
            if (status.is4xxClientError())
            {
                log.warn("Content transform unavailable for node id: {} (HTTP {})", dbId, status);
                // A blank error body falls back to the exception message, so failureReason is
                // never blank.
                String failureReason = (body == null || body.isBlank()) ? e.getMessage() : body;
                return ContentTransformResult.ofFailure(
                        new ContentTransformFailure("TRANSFORM_HTTP_" + status.value(), failureReason));
            }
            log.error("Content transform failed for node id: {} (HTTP {}): {}", dbId, status, body);
            return ContentTransformResult.empty();
        }
        catch (Exception e)
        {
            log.error("Content transform failed for node id: {}", dbId, e);
            return ContentTransformResult.empty();
        }
    }

    /**
     * Fetches content directly from ACS endpoint with shared secret authentication and retry logic.
     *
     * @param dbId The database ID to fetch content for (long)
     * @return The transformed text
     */
    private String fetchContentFromAcs(Long dbId)
    {
        // The path is resolved against the WebClient base URL. Because timeout() comes before
        // retryWhen(), each attempt gets its own timeout. Only 503 and timeouts are retried, so
        // other 4xx responses fail at once. With the defaults that is up to 3 calls of 20s plus
        // two 1s delays, about 62s in the worst case. Once retries run out, Reactor raises a
        // retry-exhausted exception rather than the 503, and the generic catch turns it into an
        // empty result.
        return acsWebClient.get()
                .uri(uriBuilder -> uriBuilder
                        .path(properties.getUrlPath())
                        .queryParam("nodeId", dbId)
                        .build())
                .header("X-Alfresco-Search-Secret", properties.getSharedSecret())
                .retrieve()
                .bodyToMono(String.class)
                .timeout(properties.getTimeout())
                .retryWhen(Retry.fixedDelay(properties.getRetryMaxAttempts(), properties.getRetryDelay())
                        .filter(throwable ->
                                throwable instanceof WebClientResponseException.ServiceUnavailable ||
                                        throwable instanceof TimeoutException))
                .block();
    }
}
