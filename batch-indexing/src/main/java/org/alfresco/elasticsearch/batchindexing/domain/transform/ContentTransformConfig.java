package org.alfresco.elasticsearch.batchindexing.domain.transform;

import org.alfresco.elasticsearch.batchindexing.config.AcsProperties;
import org.alfresco.elasticsearch.batchindexing.config.RepositoryProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.reactive.function.client.WebClient;

@Configuration
@EnableConfigurationProperties({ContentTransformProperties.class, AcsProperties.class, RepositoryProperties.class})
public class ContentTransformConfig
{
    private final ContentTransformProperties properties;
    private final AcsProperties acsProperties;
    private final RepositoryProperties repositoryProperties;

    public ContentTransformConfig(ContentTransformProperties properties,
                                  AcsProperties acsProperties,
                                  RepositoryProperties repositoryProperties)
    {
        this.properties = properties;
        this.acsProperties = acsProperties;
        this.repositoryProperties = repositoryProperties;
    }

    // maxResponseSizeMb is turned into bytes for the codec buffer: 10 gives 10 * 1024 * 1024 =
    // 10,485,760. Larger responses fail decoding and end up as an empty result in the client.
    @Bean
    public ContentTransformClient contentTransformClient()
    {
        // AcsEndpointResolver resolves the base URL and content path in one place; the resolved
        // path is written back to the properties so ContentTransformClient uses it.
        AcsEndpointResolver.AcsEndpoint endpoint = AcsEndpointResolver.resolve(
                acsProperties.getUrl(), repositoryProperties.getUrl(), properties.getUrlPath());
        // The client reads the path from the properties on every call, so writing the resolved
        // path back into the shared properties bean is what puts the default into effect.
        properties.setUrlPath(endpoint.urlPath());

        // A trailing slash on the base URL is dropped so the path is not preceded by a double slash.
        WebClient acsWebClient = WebClient.builder()
                .baseUrl(normalizeBaseUrl(endpoint.baseUrl()))
                .codecs(configurer -> configurer.defaultCodecs()
                        .maxInMemorySize(properties.getMaxResponseSizeMb() * 1024 * 1024))
                .build();

        return new ContentTransformClient(properties, acsWebClient);
    }

    /** Drops a single trailing slash so the base URL doesn't yield a double slash before the path. */
    static String normalizeBaseUrl(String url)
    {
        return (url != null && url.endsWith("/")) ? url.substring(0, url.length() - 1) : url;
    }
}
