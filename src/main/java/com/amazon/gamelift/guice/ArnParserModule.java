/*
 * Guice module whose only binding is a provider method that hands out a new ArnParser on each
 * injection.
 */
package com.amazon.gamelift.guice;

import com.amazonaws.gamescale.arn.ArnParser;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;

public class ArnParserModule extends AbstractModule {
    @Override
    protected void configure() {
    }
    @Provides
    public ArnParser arnParser() {
        return new ArnParser();
    }
}
