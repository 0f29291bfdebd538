package org.alfresco.elasticsearch.db.connector.model;

import java.io.Serializable;

/**
 * The value columns of one alf_node_properties row. The persisted type says which column holds the
 * value; the actual type is the property's declared type (a date, for example, is persisted as a
 * string).
 */
public class PropertyValue implements Serializable
{
    private int     actualType;
    private int     persistedType;
    private boolean booleanValue;
    private long    longValue;
    private float   floatValue;
    private double  doubleValue;
    private String  stringValue;
    private byte[]  serializableValue;

    /**
     * The value held in the column that the persisted type selects, or null for the NULL type and
     * for types without a column.
     */
    public Serializable getValue()
    {
        PropertyValueType type = PropertyValueType.getPropertyValueType(persistedType);
        if (type == null)
        {
            return null;
        }
        return switch (type)
        {
            case BOOLEAN -> booleanValue;
            case INTEGER, LONG -> longValue;
            case FLOAT -> floatValue;
            case DOUBLE -> doubleValue;
            case STRING -> stringValue;
            case SERIALIZABLE -> serializableValue;
            default -> null;
        };
    }

    public int getActualType()
    {
        return actualType;
    }

    public void setActualType(int actualType)
    {
        this.actualType = actualType;
    }

    public int getPersistedType()
    {
        return persistedType;
    }

    public void setPersistedType(int persistedType)
    {
        this.persistedType = persistedType;
    }

    public boolean getBooleanValue()
    {
        return booleanValue;
    }

    public void setBooleanValue(boolean booleanValue)
    {
        this.booleanValue = booleanValue;
    }

    public long getLongValue()
    {
        return longValue;
    }

    public void setLongValue(long longValue)
    {
        this.longValue = longValue;
    }

    public float getFloatValue()
    {
        return floatValue;
    }

    public void setFloatValue(float floatValue)
    {
        this.floatValue = floatValue;
    }

    public double getDoubleValue()
    {
        return doubleValue;
    }

    public void setDoubleValue(double doubleValue)
    {
        this.doubleValue = doubleValue;
    }

    public String getStringValue()
    {
        return stringValue;
    }

    public void setStringValue(String stringValue)
    {
        this.stringValue = stringValue;
    }

    public byte[] getSerializableValue()
    {
        return serializableValue;
    }

    public void setSerializableValue(byte[] serializableValue)
    {
        this.serializableValue = serializableValue;
    }

    @Override
    public String toString()
    {
        return "PropertyValue{actualType=" + actualType + ", persistedType=" + persistedType + ", value=" + getValue() + '}';
    }
}
