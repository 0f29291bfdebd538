/*
 * Serializable, mutable key for one stored property value of a node. It holds the node id, a list
 * index, the locale as both an id and a string, and the property's qualified name as uri plus
 * local name. It defines no equals or hashCode.
 */
package org.alfresco.elasticsearch.db.connector.model;

import java.io.Serializable;

public class PropertyKey implements Serializable
{
    private Long    nodeId;
    private Integer listIndex;
    private Long    localeId;
    private String  localeStr;
    private String  localName;
    private String  uri;

    public Long getLocaleId()
    {
        return localeId;
    }

    public void setLocaleId(Long localeId)
    {
        this.localeId = localeId;
    }

    /**
     * NodeProperty.isLocalized compares this value with ".default". For string values, anything
     * else, null included, counts as localized.
     */
    public String getLocaleStr()
    {
        return localeStr;
    }

    public void setLocaleStr(String locale)
    {
        this.localeStr = locale;
    }

    public Integer getListIndex()
    {
        return listIndex;
    }

    public void setListIndex(Integer listIndex)
    {
        this.listIndex = listIndex;
    }

    public Long getNodeId()
    {
        return nodeId;
    }

    public void setNodeId(Long nodeId)
    {
        this.nodeId = nodeId;
    }

    public String getLocalName()
    {
        return localName;
    }

    public void setLocalName(String localName)
    {
        this.localName = localName;
    }

    public String getUri()
    {
        return uri;
    }

    public void setUri(String uri)
    {
        this.uri = uri;
    }
}
