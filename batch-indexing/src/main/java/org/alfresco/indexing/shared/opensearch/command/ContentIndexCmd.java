package org.alfresco.indexing.shared.opensearch.command;

/**
 * The text content of one node document and its version.
 *
 * @param uuid the node uuid, which is the document id
 * @param modifiedAt the content version, epoch milliseconds; a stored version that is not older wins
 * @param text the extracted text
 */
public record ContentIndexCmd(String uuid, long modifiedAt, String text)
{
    /**
     * A command that the port applies with its versioned text script.
     */
    public static ContentIndexCmd withTextScript(String uuid, long modifiedAt, String text)
    {
        return new ContentIndexCmd(uuid, modifiedAt, text);
    }
}
