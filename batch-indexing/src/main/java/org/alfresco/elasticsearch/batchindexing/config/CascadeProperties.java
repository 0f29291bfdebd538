/*
 * Holds the cascade switches bound under `alfresco.reindex.continuous.cascade`. Both switches
 * default to true.
 */
package org.alfresco.elasticsearch.batchindexing.config;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConfigurationProperties(prefix = "alfresco.reindex.continuous.cascade")
@Getter
@Setter
@ToString
public class CascadeProperties {

    /**
     * When this is false, the composite `writer` omits the collector, but the cascade beans are
     * still created.
     */
    private boolean enabled = true;

    /**
     * Whether the cascade operations request an index refresh.
     */
    private boolean refresh = true;
}
