package org.alfresco.reindexing.processors;

/**
 * Thrown for a node whose type namespace has no prefix. A terminal one fails the step instead of
 * skipping the node.
 */
public class UnresolvedNamespaceException extends RuntimeException
{
    private final boolean terminal;

    public UnresolvedNamespaceException(String message, boolean terminal)
    {
        super(message);
        this.terminal = terminal;
    }

    public boolean isTerminal()
    {
        return terminal;
    }
}
