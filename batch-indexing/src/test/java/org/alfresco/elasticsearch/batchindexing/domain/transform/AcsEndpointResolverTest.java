/*
 * Checks how AcsEndpointResolver.resolve turns three optional settings into a base URL and a
 * text-content path. Each call is one configuration, traced to the endpoint it must produce, and
 * the last call shows the setting pair that is refused.
 */
package org.alfresco.elasticsearch.batchindexing.domain.transform;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import org.alfresco.elasticsearch.batchindexing.domain.transform.AcsEndpointResolver.AcsEndpoint;
import org.junit.jupiter.api.Test;

class AcsEndpointResolverTest
{
    @Test
    void eachConfigurationResolvesToItsBaseAndPath()
    {
        assertThat(AcsEndpointResolver.resolve(null, "http://repo:8081/alfresco", null))
                .isEqualTo(new AcsEndpoint("http://repo:8081/alfresco", "/service/api/solr/textContent"));
        // A blank second argument counts as unset, so the first argument becomes the base and the
        // path gains the "/alfresco" prefix.
        assertThat(AcsEndpointResolver.resolve("http://acs:8080", " ", null))
                .isEqualTo(new AcsEndpoint("http://acs:8080", "/alfresco/service/api/solr/textContent"));
        // With only the third argument set, it is used as the path as given, on the default
        // localhost base.
        assertThat(AcsEndpointResolver.resolve(null, null, "/custom"))
                .isEqualTo(new AcsEndpoint("http://localhost:8080", "/custom"));
        assertThat(AcsEndpointResolver.resolve(null, null, null))
                .isEqualTo(new AcsEndpoint("http://localhost:8080/alfresco", "/service/api/solr/textContent"));
        // Giving both the first and the second argument is a conflict and throws instead of
        // picking one.
        assertThatThrownBy(() -> AcsEndpointResolver.resolve("http://acs:8080", "http://repo/alfresco", "/p"))
                .isInstanceOf(IllegalStateException.class);
    }
}
