/*
 * Wraps one reactive WebClient and offers one call per HTTP verb. Each call sends a string body
 * with the caller's headers and decodes the response body into a requested type. Spring injects
 * the pool settings first, then customize() builds the client. Each call returns a lazy Mono, so
 * no request is sent until a caller subscribes, and all calls share one fixed-size reactor-netty
 * connection pool.
 */
package com.syratec.foundation.asyncwebclient;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpHeaders;
import org.springframework.http.client.reactive.ClientHttpConnector;
import org.springframework.http.client.reactive.ReactorClientHttpConnector;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.BodyInserters;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;
import reactor.netty.http.client.HttpClient;
import reactor.netty.resources.ConnectionProvider;

/**
 * Asynchronous HTTP client backed by a fixed reactor-netty connection pool.
 */
@Service
public class F9WebClient {
    private static final Logger LOG = LoggerFactory.getLogger(F9WebClient.class);

    /**
     * Null until customize() runs, then assigned once and shared by all five calls.
     */
    private WebClient webClient;

    /**
     * Passed to the pool as its acquire timeout in milliseconds. It bounds how long a request
     * waits for a free pooled connection, 60000 by default.
     */
    @Value("${http.connection.timeOut:60000}")
    int connectionTimeOut;

    /**
     * Maximum number of open connections in the pool, 200 by default. A request arriving when all
     * 200 are busy waits up to connectionTimeOut for one to free up.
     */
    @Value("${http.connection.maxTotal:200}")
    int connectionsMaxTotal;

    @PostConstruct
    public void customize() {
        LOG.debug("Creating new WebClient");
        HttpClient client =
                HttpClient.create(ConnectionProvider.fixed("asyncHttpPool", connectionsMaxTotal, connectionTimeOut));

        ClientHttpConnector reactorClient = new ReactorClientHttpConnector(client);
        webClient = WebClient.builder().clientConnector(reactorClient).build();

    }

    /**
     * All five calls follow the same pattern. exchange() yields the response whatever its status,
     * and flatMap hands its body to the decoder for klass, so an error status body is decoded like
     * a success one. An empty body gives an empty Mono.
     */
    public <T> Mono<T> invokeWebClientDeleteSvc(String url, Class<T> klass, String body, HttpHeaders headers) {
        try {
            // The cast exposes body(), which the spec returned by delete() does not declare. It
            // depends on the runtime object also implementing RequestBodySpec.
            return ((WebClient.RequestBodySpec) webClient
                    .delete()
                    .uri(url))
                    .body(BodyInserters.fromValue(body))
                    .headers(httpHeaders -> httpHeaders.putAll(headers))
                    .exchange()
                    .flatMap(clientResponse -> clientResponse.bodyToMono(klass));

        } catch (Exception ex) {
            // Only errors thrown while the request is being assembled reach this catch. Failures
            // during the exchange travel inside the returned Mono and are not logged here.
            LOG.error(String.format("Failed to invoke HTTP service:  DELETE %s", url), ex);
            throw ex;
        }
    }

    public <T> Mono<T> invokeWebClientGetSvc(String url, Class<T> klass, String body, HttpHeaders headers) {
        try {
            // Same cast as for DELETE, because get() also returns a spec without body().
            return ((WebClient.RequestBodySpec) webClient
                    .get()
                    .uri(url))
                    .body(BodyInserters.fromValue(body))
                    .headers(httpHeaders -> httpHeaders.putAll(headers))
                    .exchange()
                    .flatMap(clientResponse -> clientResponse.bodyToMono(klass));

        } catch (Exception ex) {
            LOG.error(String.format("Failed to invoke HTTP service:  GET %s", url), ex);
            throw ex;
        }
    }

    public <T> Mono<T> invokeWebClientPatchSvc(String url, Class<T> klass, String body, HttpHeaders headers) {
        try {
            return webClient
                    .patch()
                    .uri(url)
                    .body(BodyInserters.fromValue(body))
                    .headers(httpHeaders -> httpHeaders.putAll(headers))
                    .exchange()
                    .flatMap(clientResponse -> clientResponse.bodyToMono(klass));

        } catch (Exception ex) {
            LOG.error(String.format("Failed to invoke HTTP service:  PATCH %s", url), ex);
            throw ex;
        }
    }

    public <T> Mono<T> invokeWebClientPostSvc(String url, Class<T> klass, String body, HttpHeaders headers) {
        try {

            return webClient
                    .post()
                    .uri(url)
                    .body(BodyInserters.fromValue(body))
                    .headers(httpHeaders -> httpHeaders.putAll(headers))
                    .exchange()
                    .flatMap(clientResponse -> clientResponse.bodyToMono(klass));

        } catch (Exception ex) {
            LOG.error(String.format("Failed to invoke HTTP service:  POST %s", url), ex);
            throw ex;
        }
    }

    public <T> Mono<T> invokeWebClientPutSvc(String url, Class<T> klass, String body, HttpHeaders headers) {
        try {
            return webClient
                    .put()
                    .uri(url)
                    .body(BodyInserters.fromValue(body))
                    .headers(httpHeaders -> httpHeaders.putAll(headers))
                    .exchange()
                    .flatMap(clientResponse -> clientResponse.bodyToMono(klass));

        } catch (Exception ex) {
            LOG.error(String.format("Failed to invoke HTTP service:  PUT %s", url), ex);
            throw ex;
        }
    }
}
