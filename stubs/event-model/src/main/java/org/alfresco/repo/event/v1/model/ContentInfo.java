/*
 * Stand-in for the content repository's event model: only the members that the batch indexing
 * program calls, written from its callers.
 */
package org.alfresco.repo.event.v1.model;

/** The content of a node: mimetype, size and encoding. */
public class ContentInfo
{
    private final String mimeType;
    private final Long sizeInBytes;
    private final String encoding;

    public ContentInfo(String mimeType, Long sizeInBytes, String encoding)
    {
        this.mimeType = mimeType;
        this.sizeInBytes = sizeInBytes;
        this.encoding = encoding;
    }

    public String getMimeType()
    {
        return mimeType;
    }

    public Long getSizeInBytes()
    {
        return sizeInBytes;
    }

    public String getEncoding()
    {
        return encoding;
    }

    @Override
    public String toString()
    {
        return "ContentInfo{mimeType=" + mimeType + ", sizeInBytes=" + sizeInBytes + ", encoding=" + encoding + '}';
    }
}
