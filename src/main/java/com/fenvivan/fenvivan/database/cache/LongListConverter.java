/*
 * Room type converter that stores a List<Long> column as a JSON string using one shared Gson and
 * reads it back.
 */
package com.fenvivan.fenvivan.database.cache;

import androidx.room.TypeConverter;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.fenvivan.fenvivan.utils.AppUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class LongListConverter {
    private static final Gson gson = new Gson();

    @TypeConverter
    public static String toJson(List<Long> list) {
        return AppUtils.trimOrEmpty(gson.toJson(list));
    }

    /**
     * The JSON is parsed twice. A null column or the JSON text "null" gives a new empty list, so
     * entities never receive a null list.
     */
    @TypeConverter
    public static List<Long> fromJson(String json) {
        Type type = new TypeToken<List<Long>>() {}.getType();

        if (gson.fromJson(json, type) == null) {
            return new ArrayList<>();
        }

        return gson.fromJson(json, type);
    }
}
