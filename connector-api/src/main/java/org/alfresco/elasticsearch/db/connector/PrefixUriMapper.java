/*
 * Turns a namespace URI into the text that goes before ':' in rendered qualified names.
 */
package org.alfresco.elasticsearch.db.connector;

public interface PrefixUriMapper
{
    public String getUriMapping(final String uri);
}
