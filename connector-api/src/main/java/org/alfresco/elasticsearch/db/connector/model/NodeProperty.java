/*
 * Pairs a property key with its value.
 */
package org.alfresco.elasticsearch.db.connector.model;

public class NodeProperty
{
    private static final String DEFAULT_LOCALE_STR = ".default";

    private PropertyKey propertyKey;

    private PropertyValue propertyValue;

    public PropertyKey getPropertyKey()
    {
        return propertyKey;
    }

    public void setPropertyKey(PropertyKey propertyKey)
    {
        this.propertyKey = propertyKey;
    }

    public PropertyValue getPropertyValue()
    {
        return propertyValue;
    }

    public void setPropertyValue(PropertyValue propertyValue)
    {
        this.propertyValue = propertyValue;
    }

    public boolean isLocalized()
    {
        // True only when the key's locale string is not ".default" and the value's type code
        // equals STRING's code 6. A null locale string counts as non-default. A null key or value
        // throws NullPointerException.
        return !DEFAULT_LOCALE_STR.equals(propertyKey.getLocaleStr()) &&
               propertyValue.getActualType() == PropertyValueType.STRING.getOrd();
    }
}
