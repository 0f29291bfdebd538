/*
 * Immutable pair of a tag's UUID and name. The constructor throws NullPointerException if either
 * is null, so the getters never return null. It defines no equals or hashCode.
 */
package org.alfresco.elasticsearch.db.connector.model;

import java.util.Objects;

public class TagData
{
    private final String tagUUID;
    private final String tagName;

    public TagData(String tagUUID, String tagName)
    {
        this.tagUUID = Objects.requireNonNull(tagUUID);
        this.tagName = Objects.requireNonNull(tagName);
    }

    public String getTagUUID()
    {
        return tagUUID;
    }

    public String getTagName()
    {
        return tagName;
    }

    @Override
    public String toString()
    {
        return "TagData{" +
                "tagUUID='" + tagUUID + '\'' +
                ", tagName='" + tagName + '\'' +
                '}';
    }
}
