/*
 * Binds the single `alfresco.acs.url` setting and flags its getter as a deprecated configuration
 * property, so configuration tooling can warn when the key is still set.
 */
package org.alfresco.elasticsearch.batchindexing.config;

import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.DeprecatedConfigurationProperty;

@ConfigurationProperties(prefix = "alfresco.acs")
@Deprecated(forRemoval = true, since = "5.8")
public class AcsProperties {
    @Setter
    private String url;

    @DeprecatedConfigurationProperty
    public String getUrl() {
        return url;
    }
}
