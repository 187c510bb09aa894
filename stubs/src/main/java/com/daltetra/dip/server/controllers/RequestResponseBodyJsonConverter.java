// Stand-in for the platform's HTTP message converter: request and response bodies as JSON with the program's Gson.
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.utils.JSON;
import com.google.gson.Gson;

import java.lang.reflect.Type;

import org.springframework.http.MediaType;
import org.springframework.http.converter.json.GsonHttpMessageConverter;

/**
 * Reads and writes JSON bodies with the Gson of JSON (its adapters and polymorphic types
 * included). Plain strings are left to the string converter, so a @RequestBody String gets the
 * raw body.
 */
public class RequestResponseBodyJsonConverter extends GsonHttpMessageConverter {

    @Override
    public Gson getGson() {
        return JSON.getGson();
    }

    @Override
    protected boolean supports(Class<?> clazz) {
        return clazz != String.class;
    }

    @Override
    public boolean canRead(Type type, Class<?> contextClass, MediaType mediaType) {
        return type != String.class && super.canRead(type, contextClass, mediaType);
    }

    @Override
    public boolean canWrite(Type type, Class<?> clazz, MediaType mediaType) {
        return clazz != String.class && super.canWrite(type, clazz, mediaType);
    }
}
