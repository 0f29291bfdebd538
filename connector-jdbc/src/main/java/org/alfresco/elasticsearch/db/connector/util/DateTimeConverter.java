package org.alfresco.elasticsearch.db.connector.util;

import java.time.ZonedDateTime;

/**
 * Converts the ISO-8601 text of the audit_* columns, such as "2024-01-15T10:20:30.123Z", to a
 * ZonedDateTime. Null stays null.
 */
public class DateTimeConverter
{
    public ZonedDateTime convertToEntityAttribute(String dbData)
    {
        return dbData == null ? null : ZonedDateTime.parse(dbData);
    }
}
