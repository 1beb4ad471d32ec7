/*
 * Supplies the ObjectMapper bound in GameLiftHttpHandlerModule; get builds a fresh,
 * default-configured mapper on every call.
 */
package com.amazon.gamelift.guice;

import com.fasterxml.jackson.databind.ObjectMapper;

import javax.inject.Provider;
import javax.inject.Singleton;

@Singleton
public class JsonObjectMapperProvider implements Provider<ObjectMapper> {
    @Override
    public ObjectMapper get() {
        return new ObjectMapper();
    }
}
