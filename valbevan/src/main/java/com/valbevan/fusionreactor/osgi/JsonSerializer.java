package com.valbevan.fusionreactor.osgi;

import com.google.gson.Gson;

/**
 * The agent's JSON reader, on Gson: fields are matched by name and enums by constant name.
 */
public class JsonSerializer implements IJsonSerializer {

    private final Gson gson = new Gson();

    @Override
    public Object deserialize(String data, Type type, Class<?> clazz) {
        return gson.fromJson(data, clazz);
    }
}
