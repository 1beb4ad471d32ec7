/*
 * Wires the HTTP layer together. configure binds ObjectMapper to JsonObjectMapperProvider and ties
 * each generic BusinessValidator type to its concrete validator. dispatcherProvider then takes
 * those bindings plus the two session managers and builds one singleton map from x-amz-target
 * header value to Dispatcher. GameLiftHttpHandler looks up that map on each request, so the keys
 * here are the exact API names a client has to send.
 */
package com.amazon.gamelift.guice;

import com.amazon.gamelift.dispatchers.CreateGameSessionDispatcher;
import com.amazon.gamelift.dispatchers.CreatePlayerSessionDispatcher;
import com.amazon.gamelift.dispatchers.CreatePlayerSessionsDispatcher;
import com.amazon.gamelift.dispatchers.DescribeGameSessionsDispatcher;
import com.amazon.gamelift.dispatchers.DescribePlayerSessionsDispatcher;
import com.amazon.gamelift.dispatchers.Dispatcher;
import com.amazon.gamelift.dispatchers.SearchGameSessionsDispatcher;
import com.amazon.gamelift.managers.GameSessionManager;
import com.amazon.gamelift.managers.PlayerSessionManager;
import com.amazon.gamelift.pojos.CreatePlayerSessionsInput;
import com.amazon.gamelift.pojos.DescribeGameSessionsInput;
import com.amazon.gamelift.pojos.DescribePlayerSessionsInput;
import com.amazon.gamelift.pojos.GameSession;
import com.amazon.gamelift.pojos.PlayerSession;
import com.amazon.gamelift.validators.BusinessValidator;
import com.amazon.gamelift.validators.CreateGameSessionBusinessValidator;
import com.amazon.gamelift.validators.CreatePlayerSessionBusinessValidator;
import com.amazon.gamelift.validators.CreatePlayerSessionsBusinessValidator;
import com.amazon.gamelift.validators.DescribeGameSessionsBusinessValidator;
import com.amazon.gamelift.validators.DescribePlayerSessionsBusinessValidator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.TypeLiteral;

import java.util.Map;

import javax.inject.Singleton;

public class GameLiftHttpHandlerModule extends AbstractModule {
    @Override
    protected void configure() {
        // The binding has no scope, so the provider's get runs for each injection point and the
        // dispatcher map and GameLiftHttpHandler each receive their own ObjectMapper.
        bind(ObjectMapper.class).toProvider(JsonObjectMapperProvider.class);
        // The anonymous TypeLiteral subclasses keep the generic argument, so
        // BusinessValidator<GameSession> and BusinessValidator<PlayerSession> are distinct keys; a
        // plain class literal would collapse them into one raw BusinessValidator key.
        bind(new TypeLiteral<BusinessValidator<GameSession>>() {}).to(CreateGameSessionBusinessValidator.class);
        bind(new TypeLiteral<BusinessValidator<DescribeGameSessionsInput>>() {}).to(DescribeGameSessionsBusinessValidator.class);
        bind(new TypeLiteral<BusinessValidator<DescribePlayerSessionsInput>>() {}).to(DescribePlayerSessionsBusinessValidator.class);
        bind(new TypeLiteral<BusinessValidator<PlayerSession>>() {}).to(CreatePlayerSessionBusinessValidator.class);
        bind(new TypeLiteral<BusinessValidator<CreatePlayerSessionsInput>>() {}).to(CreatePlayerSessionsBusinessValidator.class);
    }

    /**
     * Singleton scope means the map and every dispatcher in it are built once, so the managers,
     * mapper and validators captured here are shared by all requests.
     */
    @Provides
    @Singleton
    public Map<String, Dispatcher> dispatcherProvider(
            GameSessionManager gameSessionManager,
            PlayerSessionManager playerSessionManager,
            ObjectMapper jsonMapper,
            BusinessValidator<GameSession> createGameSessionValidator,
            BusinessValidator<DescribeGameSessionsInput> describeGameSessionBusinessValidator,
            BusinessValidator<DescribePlayerSessionsInput> describePlayerSessionBusinessValidator,
            BusinessValidator<PlayerSession> createPlayerSessionBusinessValidator,
            BusinessValidator<CreatePlayerSessionsInput> createPlayerSessionsBusinessValidator) {
        // ImmutableMap.Builder rejects duplicate keys when build runs, so two entries with the
        // same target name fail as soon as the map is first provided, and the map cannot be
        // changed afterwards. The SearchGameSessions dispatcher is the only one built with no
        // dependencies.
        return new ImmutableMap.Builder<String, Dispatcher>()
                .put("GameLift.CreateGameSession",
                        new CreateGameSessionDispatcher(gameSessionManager, jsonMapper, createGameSessionValidator))
                .put("GameLift.DescribeGameSessions",
                        new DescribeGameSessionsDispatcher(gameSessionManager, jsonMapper, describeGameSessionBusinessValidator))
                .put("GameLift.SearchGameSessions",
                        new SearchGameSessionsDispatcher())
                .put("GameLift.CreatePlayerSession",
                        new CreatePlayerSessionDispatcher(playerSessionManager, jsonMapper, createPlayerSessionBusinessValidator))
                .put("GameLift.CreatePlayerSessions",
                        new CreatePlayerSessionsDispatcher(playerSessionManager, jsonMapper, createPlayerSessionsBusinessValidator))
                .put("GameLift.DescribePlayerSessions",
                        new DescribePlayerSessionsDispatcher(playerSessionManager, jsonMapper, describePlayerSessionBusinessValidator))
                .build();
    }
}
