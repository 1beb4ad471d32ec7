/*
 * Serves every GameLift API call on the JDK HTTP server. handle reads the x-amz-target header,
 * picks the Dispatcher registered under that name, passes it the UTF-8 request body and writes
 * back the returned string as a 200 response. Runtime failures become an ErrorOutput JSON body
 * with status 400 or 500 and are then rethrown, so the response is written before the exception
 * leaves handle. Both send paths add the same response headers, including a freshly generated
 * request id.
 */
package com.amazon.gamelift.handlers;

import com.amazon.gamelift.dispatchers.Dispatcher;
import com.amazon.gamelift.pojos.ErrorOutput;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.gamelift.model.GameSessionFullException;
import com.amazonaws.services.gamelift.model.InvalidGameSessionStatusException;
import com.amazonaws.services.gamelift.model.InvalidRequestException;
import com.amazonaws.services.gamelift.model.NotFoundException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.io.CharStreams;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class GameLiftHttpHandler implements HttpHandler {

    private final static Logger log = LoggerFactory.getLogger(GameLiftHttpHandler.class);

    /**
     * These are the only statuses this handler sends: 400 for unknown APIs and client-side
     * GameLift exceptions, 500 for every other runtime failure, and 200 on success.
     */
    private static final int HTTP_CLIENT_ERROR = 400;
    private static final int HTTP_SUCCESS = 200;
    private static final int HTTP_SERVER_ERROR = 500;
    /**
     * Response header that carries a random UUID generated separately for each response, not taken
     * from the request.
     */
    private static final String X_AMZN_REQUESTID = "x-amzn-requestid";
    private static final String CONTENT_TYPE = "application/x-amz-json-1.1";
    /**
     * Request header whose value selects the dispatcher, for example "GameLift.CreateGameSession".
     */
    @VisibleForTesting
    static final String X_AMZ_TARGET = "x-amz-target";
    private final Map<String, Dispatcher> gameLiftApiDispatchers;
    /**
     * Built once from the injected mapper and reused for every error body; it serialises only as
     * ErrorOutput.
     */
    private final ObjectWriter jsonErrorObjectWriter;

    @Inject
    public GameLiftHttpHandler(final Map<String, Dispatcher> gameLiftApiDispatchers,
                               final ObjectMapper jsonMapper) {
        this.gameLiftApiDispatchers = gameLiftApiDispatchers;
        this.jsonErrorObjectWriter = jsonMapper.writerFor(ErrorOutput.class);
    }

    @Override
    public void handle(final HttpExchange httpExchange) throws IOException {

        // Retrieve GameLift API being requested; a missing header is null, so it is answered as unknown
        final String requestedGameLiftApi = httpExchange.getRequestHeaders()
                .getFirst(X_AMZ_TARGET);

        log.info("API to use: {}" , requestedGameLiftApi);

        // Determine implementation specific to API
        final Dispatcher apiDispatcher = gameLiftApiDispatchers.get(requestedGameLiftApi);

        // A name that is not in the map, such as "GameLift.DeleteFleet", gets a 400 whose
        // exception name is ApiNotSupportedException.
        if (apiDispatcher == null) {
            final String errorResponse = String.format("API %s is not recognized by GameLift Local.",
                    requestedGameLiftApi);

            log.error(errorResponse);
            sendExceptionResponse(httpExchange, HTTP_CLIENT_ERROR, errorResponse, "ApiNotSupportedException");
            // By this point the error response has already been written and the body stream
            // closed.
            throw new RuntimeException(errorResponse);
        }

        // Invoke its implementation
        try {
            // The whole body is read into one string before dispatching. An IOException here is
            // not caught below, so it leaves handle without any error response.
            final String apiParameters = CharStreams.toString(new InputStreamReader(
                    httpExchange.getRequestBody(), StandardCharsets.UTF_8));
            // The dispatcher's return value is sent unchanged as the 200 body. Its runtime
            // exceptions, such as NotFoundException from GameSessionManager.getGameSession, go to
            // handleException.
            final String responseBody = apiDispatcher.enact(apiParameters);
            sendResponse(httpExchange, HTTP_SUCCESS, responseBody);
        } catch (RuntimeException e) {
            handleException(e, httpExchange);
        }
    }

    /**
     * Chooses the message text, maps the exception type to a status, writes the error response,
     * and then rethrows the same exception so the caller of handle still sees the failure.
     */
    private void handleException(RuntimeException e, HttpExchange httpExchange) throws IOException {
        final String errorMessage;

            // For AWS service exceptions, getErrorMessage gives the bare message instead of the
            // getMessage text, which also carries the service name, status code and request id.
            if (e instanceof AmazonServiceException) {
                errorMessage = ((AmazonServiceException) e).getErrorMessage();
            } else {
                errorMessage = e.getMessage();
            }

            log.error(errorMessage);

            // Send back error response
            int statusCode = HTTP_SERVER_ERROR;
            // For example, NotFoundException becomes 400, while FleetCapacityExceededException
            // from HostProcessManager and InternalServiceException from GameSessionManager stay at
            // 500.
            if (isClientError(e)) {
                statusCode = HTTP_CLIENT_ERROR;
            }

            // The simple class name becomes the exception name in the JSON body, for example
            // "GameSessionFullException".
            sendExceptionResponse(httpExchange, statusCode, errorMessage, e.getClass().getSimpleName());

            throw e;
    }

    /**
     * Only these four GameLift exception types, and their subclasses, count as caller errors.
     */
    private boolean isClientError(final RuntimeException e) {
        return (e instanceof NotFoundException
                || e instanceof InvalidRequestException
                || e instanceof InvalidGameSessionStatusException
                || e instanceof GameSessionFullException);
    }

    /**
     * The content length comes from the UTF-8 byte array rather than the string length, because
     * multi-byte characters make the two differ: "é" is one char but two bytes.
     */
    private void sendResponse(final HttpExchange httpExchange, final int statusCode, final String message)  throws IOException {
        httpExchange.getResponseHeaders().add("Content-Type", CONTENT_TYPE);
        httpExchange.getResponseHeaders().add(X_AMZN_REQUESTID, UUID.randomUUID().toString());
        httpExchange.getResponseHeaders().add("vary", "Accept-Encoding,User-Agent");
        httpExchange.getResponseHeaders().add("server", "Server");
        httpExchange.getResponseHeaders().add("connection", "keep-alive");
        final byte[] messageBytes = message.getBytes(StandardCharsets.UTF_8);
        // Headers have to be added before sendResponseHeaders commits them, and the length given
        // here has to match the number of bytes written below.
        httpExchange.sendResponseHeaders(statusCode, messageBytes.length);
        final OutputStream os = httpExchange.getResponseBody();
        os.write(messageBytes);
        // Closing the body stream finishes this exchange's response.
        os.close();
    }

    /**
     * Sends the same header set as sendResponse, but the body is the JSON form of an ErrorOutput
     * built from the message and the exception name.
     */
    private void sendExceptionResponse(final HttpExchange httpExchange, final int statusCode,
                                       final String message, final String exceptionName)  throws IOException {
        httpExchange.getResponseHeaders().add("Content-Type", CONTENT_TYPE);
        httpExchange.getResponseHeaders().add(X_AMZN_REQUESTID, UUID.randomUUID().toString());
        httpExchange.getResponseHeaders().add("vary", "Accept-Encoding,User-Agent");
        httpExchange.getResponseHeaders().add("server", "Server");
        httpExchange.getResponseHeaders().add("connection", "keep-alive");
        // Serialising can throw JsonProcessingException, which is an IOException; in that case it
        // leaves this method before sendResponseHeaders is reached.
        String errorJson = parseErrorToJSON(new ErrorOutput(message, exceptionName));
        final byte[] errorJsonBytes = errorJson.getBytes(StandardCharsets.UTF_8);

        httpExchange.sendResponseHeaders(statusCode, errorJsonBytes.length);
        final OutputStream os = httpExchange.getResponseBody();
        os.write(errorJsonBytes);
        os.close();
    }

    private String parseErrorToJSON(ErrorOutput error) throws JsonProcessingException {
        return jsonErrorObjectWriter.writeValueAsString(error);
    }
}
