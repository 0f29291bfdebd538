package org.alfresco.elasticsearch.batchindexing.domain.transform;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves where the ACS repository content endpoint is reachable, preferring
 * the {@code alfresco.repository.url} base and keeping the deprecated {@code alfresco.acs.url}
 * configuration working.
 *
 * <p>The new {@code alfresco.repository.url} is the complete ACS base including the context path
 * (e.g. {@code http://localhost:8080/alfresco}); only the {@code /service/api/solr/textContent}
 * suffix is appended to it. The deprecated {@code alfresco.acs.url} is host-only and uses the
 * {@code /alfresco/service/api/solr/textContent} path.
 *
 * <p>Resolution order:
 * <ol>
 *   <li>both the deprecated {@code acsUrl} and the new {@code repositoryUrl} set → fail fast with a
 *       clear message;</li>
 *   <li>only {@code acsUrl} set (legacy) → use it as-is with the given path or the legacy default path
 *       {@code /alfresco/service/api/solr/textContent}, and log a deprecation warning;</li>
 *   <li>only {@code repositoryUrl} set → use the given path or the default path
 *       {@code /service/api/solr/textContent};</li>
 *   <li>only the legacy path override set (no base URL) → host-only ACS URL plus the given path,
 *       with a deprecation warning;</li>
 *   <li>nothing set → defaults ({@code http://localhost:8080/alfresco} base + default path).</li>
 * </ol>
 */
public final class AcsEndpointResolver
{
    /** Default: full ACS base including the repository context path. */
    static final String DEFAULT_REPOSITORY_URL = "http://localhost:8080/alfresco";

    /** Legacy host-only default (deprecated {@code alfresco.acs.url}). */
    static final String LEGACY_ACS_URL = "http://localhost:8080";

    /** Legacy default path used with the host-only base URL. */
    static final String LEGACY_URL_PATH = "/alfresco/service/api/solr/textContent";

    /** Default path appended to the repository base URL. */
    static final String DEFAULT_URL_PATH = "/service/api/solr/textContent";

    private static final Logger LOGGER = LoggerFactory.getLogger(AcsEndpointResolver.class);

    private AcsEndpointResolver()
    {
        // utility class
    }

    /**
     * Resolves the ACS base URL and content path from the raw (possibly absent) configuration values.
     *
     * @param acsUrl        deprecated {@code alfresco.acs.url}; may be {@code null}/blank
     * @param repositoryUrl new {@code alfresco.repository.url} (includes context path); may be {@code null}/blank
     * @param urlPath       deprecated {@code alfresco.content.transform.urlPath} override; may be {@code null}/blank
     * @return the resolved base URL and content path
     * @throws IllegalStateException if both the deprecated {@code acsUrl} and the new
     *                               {@code repositoryUrl} are configured
     */
    public static AcsEndpoint resolve(String acsUrl, String repositoryUrl, String urlPath)
    {
        boolean acsSet = isSet(acsUrl);
        boolean repositorySet = isSet(repositoryUrl);
        boolean urlPathSet = isSet(urlPath);

        // Checked before anything else, so a conflicting pair fails even when urlPath is also set;
        // neither URL wins silently.
        if (acsSet && repositorySet)
        {
            throw new IllegalStateException(
                    "Both the deprecated alfresco.acs.url and the new alfresco.repository.url are configured, "
                            + "so the ACS base URL is ambiguous. Remove alfresco.acs.url and keep "
                            + "alfresco.repository.url (the ACS base URL including the context path, "
                            + "for example " + DEFAULT_REPOSITORY_URL + ").");
        }

        if (acsSet)
        {
            warnDeprecated();
            return new AcsEndpoint(acsUrl, urlPathSet ? urlPath : LEGACY_URL_PATH);
        }

        if (repositorySet)
        {
            return new AcsEndpoint(repositoryUrl, urlPathSet ? urlPath : DEFAULT_URL_PATH);
        }

        // A path override with no base URL is paired with the host-only legacy base rather than
        // DEFAULT_REPOSITORY_URL, matching the legacy form where the path carries the context
        // path.
        if (urlPathSet)
        {
            warnDeprecated();
            return new AcsEndpoint(LEGACY_ACS_URL, urlPath);
        }

        return new AcsEndpoint(DEFAULT_REPOSITORY_URL, DEFAULT_URL_PATH);
    }

    private static void warnDeprecated()
    {
        LOGGER.warn("alfresco.acs.url and alfresco.content.transform.urlPath are deprecated. "
                + "Set alfresco.repository.url to the ACS base URL including the context path "
                + "(for example {}); the fixed service path is appended automatically.", DEFAULT_REPOSITORY_URL);
    }

    /**
     * Blank strings count as unset, the same as null, so an empty property falls through to the
     * next rule.
     */
    private static boolean isSet(String value)
    {
        return value != null && !value.isBlank();
    }

    /**
     * Resolved ACS base URL and content path.
     *
     * @param baseUrl scheme+host[:port][/context]
     * @param urlPath path appended to {@code baseUrl} for the ACS content call
     */
    public record AcsEndpoint(String baseUrl, String urlPath)
    {
    }
}
