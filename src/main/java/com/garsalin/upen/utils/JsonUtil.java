/*
 * One Gson instance, built at class load with a Date adapter, serves every call; the static
 * methods parse a single object or a typed list, or produce JSON, and log the input text when
 * parsing fails.
 */
package com.garsalin.upen.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Date;
import java.util.List;

/**
 * JSON names are the field names. Dates are epoch milliseconds both ways. Every failure gives
 * null.
 */
public class JsonUtil {

    private static final String TAG = JsonUtil.class.getSimpleName();
    /**
     * Holds no state; the static methods work without it.
     */
    private static final JsonUtil jsonUtil = new JsonUtil();
    private static final Gson gson = new GsonBuilder()
            .registerTypeAdapter(Date.class, new TypeAdapter<Date>() {
                @Override
                public void write(JsonWriter out, Date value) throws IOException {
                    out.value(value.getTime());
                }

                @Override
                public Date read(JsonReader in) throws IOException {
                    // nextLong throws on a date sent as text such as "2017-05-01", and parseJson
                    // then returns null for the whole object.
                    return new Date(in.nextLong());
                }
            }.nullSafe())
            .create();

    private JsonUtil() {
    }

    public static JsonUtil instance() {
        return jsonUtil;
    }

    public static <T> T parseJson(String json, Class<T> clazz) {
        try {
            // Gson also returns null for null or empty input, without an exception.
            return gson.fromJson(json, clazz);
        } catch (Exception e) {
            MyLog.e(TAG, "JSON解析失败：" + json, e);
            return null;
        }
    }

    public static <T> List<T> parseJsonArray(String json, Class<T> clazz) {
        try {
            // getParameterized builds List<clazz>, so the elements become clazz objects rather
            // than Gson's default maps.
            return gson.fromJson(json, TypeToken.getParameterized(List.class, clazz).getType());
        } catch (Exception e) {
            MyLog.e(TAG, "JSON解析失败：" + json, e);
            return null;
        }
    }

    public static String toJson(Object obj) {
        try {
            return gson.toJson(obj);
        } catch (Exception e) {
            MyLog.e(TAG, "JSON生成失败", e);
            return null;
        }
    }
}
