package org.alfresco.reindexing.config;

import java.util.HashMap;
import java.util.Map;

import org.alfresco.elasticsearch.db.connector.PrefixUriMapper;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The prefix of each namespace URI, from the map {@code alfresco.reindex.namespacePrefixes}.
 */
@Configuration
public class PrefixNamespaceConfig
{
    /**
     * Returns null for a URI that has no prefix.
     */
    @Bean
    public PrefixUriMapper prefixUriMapper(final ReindexingCoreProperties reindexingProperties)
    {
        final Map<String, String> prefixByUri = new HashMap<>();
        reindexingProperties.getNamespacePrefixes().forEach((prefix, uri) -> prefixByUri.put(uri, prefix));
        return prefixByUri::get;
    }
}
