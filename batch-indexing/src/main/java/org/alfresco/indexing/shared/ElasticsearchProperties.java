package org.alfresco.indexing.shared;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Where the search engine is and which index holds the node documents.
 */
@ConfigurationProperties(prefix = "alfresco.elasticsearch")
@Getter
@Setter
@ToString
public class ElasticsearchProperties
{
    private String url = "http://localhost:9200";

    private String indexName = "alfresco";
}
