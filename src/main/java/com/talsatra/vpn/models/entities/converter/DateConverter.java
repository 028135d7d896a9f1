/*
 * Room type converters that store a Date as its epoch-millisecond Long and restore it, keeping
 * null as null.
 */
package com.talsatra.vpn.models.entities.converter;

import androidx.room.TypeConverter;

import java.util.Date;

public class DateConverter {
    @TypeConverter
    public static Date toDate(Long timestamp) {
        // The null check comes first because passing a null Long to the Date constructor would
        // fail on unboxing.
        return timestamp == null ? null : new Date(timestamp);
    }

    @TypeConverter
    public static Long fromDate(Date date) {
        return date == null ? null : date.getTime();
    }
}
