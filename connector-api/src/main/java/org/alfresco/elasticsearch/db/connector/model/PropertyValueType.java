/*
 * Maps the stored integer type codes of property values to enum constants. The code is held in
 * ord, separate from the Java ordinal.
 */
package org.alfresco.elasticsearch.db.connector.model;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

public enum PropertyValueType
{
    NULL(0),
    BOOLEAN(1),
    INTEGER(2),
    LONG(3),
    FLOAT(4),
    DOUBLE(5),
    STRING(6),
    DATE(7),
    /**
     * Code 8 has no constant, so getPropertyValueType(8) returns null, as does any unknown code.
     */
    SERIALIZABLE(9),
    MLTEXT(10),
    CONTENT(11),
    NODEREF(12),
    CHILD_ASSOC_REF(13),
    ASSOC_REF(14),
    QNAME(15),
    PATH(16),
    LOCALE(17),
    VERSION_NUMBER(18),
    COLLECTION(19),
    PERIOD(20),
    CONTENT_DATA_ID(21),
    SEALED_OBJECT(22);

    private int ord;

    PropertyValueType(int ord)
    {
        this.ord = ord;
    }

    public int getOrd()
    {
        return ord;
    }

    /**
     * Built once when the class initializes. Collectors.toMap would throw IllegalStateException if
     * two constants shared a code.
     */
    static Map<Integer, PropertyValueType> valueTypesByOrdinalNumber =
            Arrays.stream(PropertyValueType.values()).collect(Collectors.toMap(PropertyValueType::getOrd, e -> e));

    public static PropertyValueType getPropertyValueType(int ord)
    {
        return valueTypesByOrdinalNumber.get(ord);
    }
}
