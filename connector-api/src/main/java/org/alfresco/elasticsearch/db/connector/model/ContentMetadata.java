/*
 * Serializable metadata for one content item: its id, size, raw encoding string and raw mimetype
 * string. getEncoding normalizes the raw encoding.
 */
package org.alfresco.elasticsearch.db.connector.model;

import java.io.Serializable;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Locale;

public class ContentMetadata implements Serializable
{
    private Long id;

    private Long contentSize;

    private String encodingStr;

    private String mimetypeStr;

    public Long getId()
    {
        return id;
    }

    public void setId(Long id)
    {
        this.id = id;
    }

    /**
     * contentSize is a boxed Long that unboxes here, so calling this before setContentSize throws
     * NullPointerException.
     */
    public long getContentSize()
    {
        return contentSize;
    }

    public void setContentSize(long contentSize)
    {
        this.contentSize = contentSize;
    }

    public String getEncodingStr()
    {
        return encodingStr;
    }

    /**
     * Supported charsets come back under their Java canonical name, so "utf8" becomes "UTF-8".
     * Unsupported names come back upper-cased in the root locale, so "x-foo" becomes "X-FOO".
     */
    public String getEncoding()
    {
        String name = getEncodingStr();
        if (name == null)
        {
            return null;
        }
        try
        {
            // return the canonical name
            return Charset.forName(name).name();
        }
        catch (final UnsupportedCharsetException e)
        {
            return name.toUpperCase(Locale.ROOT);
        }
    }

    public void setEncodingStr(String encoding)
    {
        this.encodingStr = encoding;
    }

    public String getMimetypeStr()
    {
        return mimetypeStr;
    }

    public void setMimetypeStr(String mimetype)
    {
        this.mimetypeStr = mimetype;
    }
}
