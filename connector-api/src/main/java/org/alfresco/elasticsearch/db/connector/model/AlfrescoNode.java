/*
 * Mutable holder for one node's metadata, filled either by Jackson or through setters. Each
 * collection field starts as an empty immutable set, so callers can iterate without null checks
 * until a setter replaces it. extractPrimaryParentAssociation takes a looked-up set of primary
 * parents and stores its single entry. hasBeenMarkedAsDeleted checks the node type against
 * QName.NODE_DELETED_MARKER.
 */
package org.alfresco.elasticsearch.db.connector.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.time.ZonedDateTime;
import java.util.Set;

/**
 * Unknown JSON properties are skipped instead of failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AlfrescoNode
{
    private Long            id;

    private Long            typeQnameId;

    private String          nodeRef;

    private Long            aclId;

    private String          modifier;

    private ZonedDateTime   createdAt;

    private ZonedDateTime   modifiedAt;

    /**
     * This is a primitive, so an unset timestamp reads as 0 rather than null.
     */
    private long            timestamp;

    private String          creator;

    private ZonedDateTime   accessed;

    private QName           type;

    /**
     * Set.of() is immutable, so adding to a default set throws UnsupportedOperationException.
     * Replace the whole set through its setter instead.
     */
    private Set<NodeProperty> nodeProperties           = Set.of();

    /**
     * This stays null unless set directly or by extractPrimaryParentAssociation receiving exactly
     * one entry.
     */
    private ChildAssocMetaData primaryParentAssociation;

    private Set<ChildAssocMetaData> secondaryParentAssociations = Set.of();

    private Set<QName>      aspects                  = Set.of();

    private Set<ContentMetadata> contentData = Set.of();

    private Set<AccessControlEntry> accessControlList = Set.of();

    public Long getId()
    {
        return id;
    }

    public void setId(Long id)
    {
        this.id = id;
    }

    public Set<NodeProperty> getNodeProperties()
    {
        return nodeProperties;
    }

    public void setNodeProperties(Set<NodeProperty> nodeProperties)
    {
        this.nodeProperties = nodeProperties;
    }

    public String getNodeRef()
    {
        return nodeRef;
    }

    public void setNodeRef(String nodeRef)
    {
        this.nodeRef = nodeRef;
    }

    public Long getTypeQnameId()
    {
        return typeQnameId;
    }

    public void setTypeQnameId(Long typeQnameId)
    {
        this.typeQnameId = typeQnameId;
    }

    public String getCreator()
    {
        return creator;
    }

    public void setCreator(String creator)
    {
        this.creator = creator;
    }

    public String getModifier()
    {
        return modifier;
    }

    public void setModifier(String modifier)
    {
        this.modifier = modifier;
    }

    public ZonedDateTime getCreatedAt()
    {
        return createdAt;
    }

    public void setCreatedAt(ZonedDateTime createdAt)
    {
        this.createdAt = createdAt;
    }

    public ZonedDateTime getModifiedAt()
    {
        return modifiedAt;
    }

    public void setModifiedAt(ZonedDateTime modifiedAt)
    {
        this.modifiedAt = modifiedAt;
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    public void setTimestamp(long timestamp)
    {
        this.timestamp = timestamp;
    }

    public Set<QName> getAspects()
    {
        return aspects;
    }

    public void setAspects(Set<QName> aspects)
    {
        this.aspects = aspects;
    }

    public Set<ContentMetadata> getContentData()
    {
        return contentData;
    }

    public void setContentData(Set<ContentMetadata> contentData)
    {
        this.contentData = contentData;
    }

    public QName getType()
    {
        return type;
    }

    public void setType(QName type)
    {
        this.type = type;
    }

    public ZonedDateTime getAccessed()
    {
        return accessed;
    }

    public void setAccessed(ZonedDateTime accessed)
    {
        this.accessed = accessed;
    }

    public Long getAclId()
    {
        return aclId;
    }

    public ChildAssocMetaData getPrimaryParentAssociation()
    {
        return primaryParentAssociation;
    }

    public void setPrimaryParentAssociation(ChildAssocMetaData primaryParentAssociation)
    {
        this.primaryParentAssociation = primaryParentAssociation;
    }

    /**
     * The precondition is at most one entry. Two or more throw IllegalArgumentException before any
     * state changes. An empty set leaves the current value untouched and does not clear it. A null
     * argument fails with NullPointerException.
     */
    public void extractPrimaryParentAssociation(Set<ChildAssocMetaData> primaryParentAssociations)
    {
        if (primaryParentAssociations.size() > 1)
        {
            throw new IllegalArgumentException(
                        "There may only be a single primary parent for any node, but found: " + primaryParentAssociations);
        }

        // The size check above leaves at most one element, so findFirst is deterministic here
        // despite the unordered set.
        primaryParentAssociations.stream().findFirst().ifPresent(this::setPrimaryParentAssociation);
    }

    public Set<ChildAssocMetaData> getSecondaryParentAssociations()
    {
        return secondaryParentAssociations;
    }

    public void setSecondaryParentAssociations(Set<ChildAssocMetaData> secondaryParentAssociations)
    {
        this.secondaryParentAssociations = secondaryParentAssociations;
    }

    public void setAclId(Long aclId)
    {
        this.aclId = aclId;
    }

    public Set<AccessControlEntry> getAccessControlList()
    {
        return accessControlList;
    }

    public void setAccessControlList(Set<AccessControlEntry> accessControlList)
    {
        this.accessControlList = accessControlList;
    }

    /**
     * Returns false for a null type. It returns true only when both the URI and the local name
     * equal the marker's.
     */
    public boolean hasBeenMarkedAsDeleted()
    {
        return (type != null && (QName.NODE_DELETED_MARKER.getUri().equals(type.getUri()) &&
                                  QName.NODE_DELETED_MARKER.getLocalName().equals(type.getLocalName())));
    }

    /**
     * aclId, typeQnameId, the parent associations and the access control list are left out of this
     * text.
     */
    @Override
    public String toString()
    {
        return "AlfrescoNode{" +
                "id=" + id +
                ", nodeRef='" + nodeRef + '\'' +
                ", timestamp=" + timestamp +
                ", creator='" + creator + '\'' +
                ", modifier='" + modifier + '\'' +
                ", createdAt=" + createdAt +
                ", modifiedAt=" + modifiedAt +
                ", accessed=" + accessed +
                ", type=" + type +
                ", nodeProperties=" + nodeProperties +
                ", aspects=" + aspects +
                ", contentData=" + contentData +
                '}';
    }
}
