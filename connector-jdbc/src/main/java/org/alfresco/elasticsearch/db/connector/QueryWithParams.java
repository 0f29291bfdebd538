/*
 * Pairs SQL text with its named parameters; both must be non-null, and the parameters are copied
 * into an immutable map.
 */
package org.alfresco.elasticsearch.db.connector;

import java.util.Map;
import java.util.Objects;

record QueryWithParams(String query, Map<String, Object> params) {
    public QueryWithParams(String query) {
        this(query, Map.of());
    }

    public QueryWithParams {
        query = Objects.requireNonNull(query);
        // Map.copyOf also rejects null keys and values.
        params = Map.copyOf(Objects.requireNonNull(params));
    }
}
