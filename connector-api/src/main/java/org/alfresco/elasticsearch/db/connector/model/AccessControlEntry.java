package org.alfresco.elasticsearch.db.connector.model;

import java.io.Serializable;

/**
 * One entry of a node's access control list: the node and authority it applies to, and whether it
 * allows or denies.
 */
public class AccessControlEntry implements Serializable
{
    private AccessControlEntryKey accessControlEntryKey;

    private boolean               allowed;

    public AccessControlEntryKey getAccessControlEntryKey()
    {
        return accessControlEntryKey;
    }

    public void setAccessControlEntryKey(AccessControlEntryKey accessControlEntryKey)
    {
        this.accessControlEntryKey = accessControlEntryKey;
    }

    public boolean isAllowed()
    {
        return allowed;
    }

    public void setAllowed(boolean allowed)
    {
        this.allowed = allowed;
    }
}
