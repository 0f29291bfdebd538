package org.alfresco.elasticsearch.db.connector.model;

import java.util.Objects;

/**
 * A qualified name: the namespace URI and the local name, with the database id of its alf_qname row.
 */
public class QName
{
    /**
     * The type that the repository gives to a node that has been deleted.
     */
    public static final QName NODE_DELETED_MARKER = new QName(null, "http://www.alfresco.org/model/system/1.0", "deleted");

    private Long   id;

    private String uri;

    private String localName;

    public QName()
    {
    }

    public QName(Long id, String uri, String localName)
    {
        this.id = id;
        this.uri = uri;
        this.localName = localName;
    }

    public Long getId()
    {
        return id;
    }

    public void setId(Long id)
    {
        this.id = id;
    }

    public String getUri()
    {
        return uri;
    }

    public void setUri(String uri)
    {
        this.uri = uri;
    }

    public String getLocalName()
    {
        return localName;
    }

    public void setLocalName(String localName)
    {
        this.localName = localName;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }
        QName qName = (QName) o;
        return Objects.equals(id, qName.id) && Objects.equals(uri, qName.uri) && Objects.equals(localName, qName.localName);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(id, uri, localName);
    }

    @Override
    public String toString()
    {
        return "{" + uri + "}" + localName;
    }
}
