package org.alfresco.elasticsearch.batchindexing.config;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * The repository's base URL including its context path, such as http://localhost:8080/alfresco.
 */
@ConfigurationProperties(prefix = "alfresco.repository")
@Getter
@Setter
public class RepositoryProperties {
    private String url;
}
