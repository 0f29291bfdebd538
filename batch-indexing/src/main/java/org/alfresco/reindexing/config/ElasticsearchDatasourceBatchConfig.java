/*
 * Creates the single OpenSearchClient that the writers and the content port receive. It points at
 * alfresco.elasticsearch.url, which defaults to localhost on port 9200, and uses the Apache
 * HttpClient 5 transport with a Jackson JSON mapper.
 */
package org.alfresco.reindexing.config;

import java.net.URISyntaxException;

import org.alfresco.indexing.shared.ElasticsearchProperties;
import org.apache.hc.core5.http.HttpHost;
import org.opensearch.client.json.jackson.JacksonJsonpMapper;
import org.opensearch.client.opensearch.OpenSearchClient;
import org.opensearch.client.transport.httpclient5.ApacheHttpClient5TransportBuilder;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The search engine client, from {@link ElasticsearchProperties}.
 */
@Configuration
@EnableConfigurationProperties(ElasticsearchProperties.class)
public class ElasticsearchDatasourceBatchConfig
{
    @Bean
    public OpenSearchClient openSearchClient(final ElasticsearchProperties elasticsearchProperties)
            throws URISyntaxException
    {
        // HttpHost.create takes the scheme, host and port from the URL and throws
        // URISyntaxException on a malformed one, which fails bean creation at start-up.
        final HttpHost host = HttpHost.create(elasticsearchProperties.getUrl());
        final var transportBuilder = ApacheHttpClient5TransportBuilder.builder(host).setMapper(new JacksonJsonpMapper());
        return new OpenSearchClient(transportBuilder.build());
    }
}
