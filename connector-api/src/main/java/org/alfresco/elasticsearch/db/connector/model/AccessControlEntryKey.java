/*
 * Mutable, serializable pair of a node id and an authority string. It defines no equals or
 * hashCode, so two instances with the same values still compare by identity.
 */
package org.alfresco.elasticsearch.db.connector.model;

import java.io.Serializable;

public class AccessControlEntryKey implements Serializable
{
    private Long      nodeId;

    private String    authority;

    public Long getNodeId()
    {
        return nodeId;
    }

    public void setNodeId(Long nodeId)
    {
        this.nodeId = nodeId;
    }

    public String getAuthority()
    {
        return authority;
    }

    public void setAuthority(String authority)
    {
        this.authority = authority;
    }
}
