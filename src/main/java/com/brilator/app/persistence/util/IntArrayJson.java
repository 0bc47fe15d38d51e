/*
 * Converts int arrays to and from JSON array text with a fresh Gson per call, e.g. {1, 2, 3} to
 * "[1,2,3]" and back.
 */
package com.brilator.app.persistence.util;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class IntArrayJson {

    public static int[] parseIntArray(String json) {
        Type type = new TypeToken<int[]>() {
        }.getType();
        return new Gson().fromJson(json, type);
    }

    public static String toJsonString(int[] data) {
        return new Gson().toJson(data);
    }
}
