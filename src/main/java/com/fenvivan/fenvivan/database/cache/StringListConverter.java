/*
 * Room type converter that stores a List<String> column as a JSON string using one shared Gson and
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

public class StringListConverter {
    private static final Gson gson = new Gson();

    @TypeConverter
    public static String toJson(List<String> list) {
        return AppUtils.trimOrEmpty(gson.toJson(list));
    }

    /**
     * The JSON is parsed twice. A null input or the JSON text "null" yields a new empty ArrayList
     * instead of null, so callers can iterate without a null check.
     */
    @TypeConverter
    public static List<String> fromJson(String json) {
        final Type listType = new TypeToken<List<String>>() {}.getType();

        if (gson.fromJson(json, listType) == null) {
            return new ArrayList<>();
        }

        return gson.fromJson(json, listType);
    }
}
