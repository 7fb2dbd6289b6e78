/*
 * Masks sensitive data in the gateway's log entries, not in the traffic itself. The configured
 * scope decides which of the two content hooks installs a transforming stream. Its function finds
 * the Log on the request metrics and rewrites the client and proxy entries through the masker,
 * with body rules for bodies and header rules for headers. The buffer is passed on unchanged. Body
 * masking gets the Content-Type of the live request or response headers.
 */
package com.mineza.policy.v3.dataloggingmasking;

import com.mineza.policy.dataloggingmasking.DataLoggingMasking;
import com.mineza.policy.dataloggingmasking.configuration.DataLoggingMaskingPolicyConfiguration;
import com.mineza.policy.dataloggingmasking.configuration.PolicyScope;

import io.gravitee.gateway.api.ExecutionContext;
import io.gravitee.gateway.api.Request;
import io.gravitee.gateway.api.Response;
import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.api.http.HttpHeaders;
import io.gravitee.gateway.api.http.stream.TransformableRequestStreamBuilder;
import io.gravitee.gateway.api.http.stream.TransformableResponseStreamBuilder;
import io.gravitee.gateway.api.stream.ReadWriteStream;
import io.gravitee.policy.api.PolicyChain;
import io.gravitee.policy.api.annotations.OnRequestContent;
import io.gravitee.policy.api.annotations.OnResponseContent;
import io.gravitee.reporter.api.log.Log;

import java.util.function.Function;

public class DataLoggingMaskingPolicyV3 {

    protected final DataLoggingMaskingPolicyConfiguration configuration;

    /**
     * Receives the rule list and the content to mask on each call; its result replaces the logged
     * value.
     */
    protected final DataLoggingMasking dataLoggingMasking;

    public DataLoggingMaskingPolicyV3(DataLoggingMaskingPolicyConfiguration configuration) {
        this(configuration, new DataLoggingMasking());
    }

    public DataLoggingMaskingPolicyV3(DataLoggingMaskingPolicyConfiguration configuration, DataLoggingMasking dataLoggingMasking) {
        this.configuration = configuration;
        this.dataLoggingMasking = dataLoggingMasking;
    }

    @OnRequestContent
    public ReadWriteStream<Buffer> onRequestContent(Request request, Response response, ExecutionContext executionContext, PolicyChain policyChain) {
        // Active only for REQUEST_CONTENT; otherwise it returns null and builds no stream, leaving
        // the response scope to the response hook.
        if(this.configuration.getScope() == PolicyScope.REQUEST_CONTENT) {
            return TransformableRequestStreamBuilder.on(request)
                    .chain(policyChain)
                    .transform(mapRequestContent(request))
                    .build();
        }
        return null;
    }

    private Function<Buffer, Buffer> mapRequestContent(Request request) {
        // The buffer is returned untouched, so only the logged copies are masked and the upstream
        // still receives the original body.
        return buffer -> {

            // With no log on the metrics there is nothing to mask, and the buffer passes straight
            // through.
            Log log = request.metrics().getLog();
            if (log != null) {

                transformClientRequest(request, log.getClientRequest());

                // Only the proxy side receives the buffer, which serves as the body text when the
                // logged proxy body is null.
                transformProxyRequest(request, buffer, log.getProxyRequest());
            }

            return buffer;
        };
    }

    private void transformProxyRequest(Request request, Buffer buffer, io.gravitee.reporter.api.common.Request proxyRequest) {
        if (proxyRequest == null) {
            return;
        }

        String proxyRequestBody = getProxyRequestBody(proxyRequest, buffer);
        if (proxyRequestBody != null && !proxyRequestBody.isEmpty()) {
            // The content type comes from the live request headers, not the logged ones, and may
            // be null.
            proxyRequest.setBody(dataLoggingMasking.transform(this.configuration.getBodyRules(), proxyRequestBody, getContentType(request.headers())));
        }

        // Headers are masked on their own, even when the body was empty or skipped.
        HttpHeaders proxyRequestHeaders = proxyRequest.getHeaders();
        if (proxyRequestHeaders != null && !proxyRequestHeaders.isEmpty()) {
            proxyRequest.setHeaders(dataLoggingMasking.transformHeaders(this.configuration.getHeaderRules(), proxyRequestHeaders));
        }
        
    }

    private void transformClientRequest(Request request, io.gravitee.reporter.api.common.Request clientRequest) {
        if (clientRequest == null) {
            return;
        }

        // Unlike the proxy side there is no buffer fallback, so a null or empty logged client body
        // stays as it is.
        if (clientRequest.getBody() != null && !clientRequest.getBody().isEmpty()) {
            clientRequest.setBody(dataLoggingMasking.transform(configuration.getBodyRules(),
                    clientRequest.getBody(), getContentType(request.headers())));
        }

        HttpHeaders clientRequestHeaders = clientRequest.getHeaders();
        if (clientRequestHeaders != null && !clientRequestHeaders.isEmpty()) {
            clientRequest.setHeaders(dataLoggingMasking.transformHeaders(configuration.getHeaderRules(), clientRequestHeaders));
        }
    }

    /**
     * Returns the Content-Type value, or null when the headers are null or lack that header.
     */
    private String getContentType(HttpHeaders headers) {
        if(headers != null && headers.get("Content-Type") != null) {
            return headers.get("Content-Type");
        }
        return null;
    }

    @OnResponseContent
    public ReadWriteStream<Buffer> onResponseContent(Request request, Response response, ExecutionContext executionContext, PolicyChain policyChain) {
        // Mirrors the request hook: active only for RESPONSE_CONTENT, otherwise null and no
        // stream.
        if(this.configuration.getScope() == PolicyScope.RESPONSE_CONTENT) {
            return TransformableResponseStreamBuilder.on(response)
                    .chain(policyChain)
                    .transform(mapResponseContent(request, response))
                    .build();
        }
        return null;
    }

    private Function<Buffer, Buffer> mapResponseContent(Request request, Response response) {
        return buffer -> {
            Log log = request.metrics().getLog();
            if (log != null) {
                // The roles swap here. The proxy response is masked from its logged body only,
                // while the client response gets the buffer fallback.
                transformProxyResponse(response, log.getProxyResponse());

                transformClientResponse(response, buffer, log.getClientResponse());
            }
            return buffer;
        };
    }

    private void transformClientResponse(Response response, Buffer buffer, io.gravitee.reporter.api.common.Response clientResponse) {

        if (clientResponse == null) {
            return;
        }

        String clientResponseBody = getClientResponseBody(clientResponse, buffer);
        if (clientResponseBody != null && !clientResponseBody.isEmpty()) {
            clientResponse.setBody(dataLoggingMasking.transform(this.configuration.getBodyRules(),
                    clientResponseBody, getContentType(response.headers())));
        }

        HttpHeaders clientResponseHeaders = clientResponse.getHeaders();
        if (clientResponseHeaders != null && !clientResponseHeaders.isEmpty()) {

            clientResponse.setHeaders(dataLoggingMasking.transformHeaders(this.configuration.getHeaderRules(), clientResponseHeaders));
        }
    }

    private void transformProxyResponse(Response response, io.gravitee.reporter.api.common.Response proxyResponse) {

        if (proxyResponse == null) {
            return;
        }

        // A null or empty logged proxy response body is left untouched.
        if (proxyResponse.getBody() != null && !proxyResponse.getBody().isEmpty()) {
            proxyResponse.setBody(dataLoggingMasking.transform(this.configuration.getBodyRules(),
                    proxyResponse.getBody(), getContentType(response.headers())));
        }

        final HttpHeaders proxyResponseHeaders = proxyResponse.getHeaders();
        if (proxyResponseHeaders != null && !proxyResponseHeaders.isEmpty()) {
            proxyResponse.setHeaders(dataLoggingMasking.transformHeaders(this.configuration.getHeaderRules(), proxyResponseHeaders));
        }
    }

    /**
     * A non-null logged body wins even when empty; "" is returned and the caller then skips
     * masking. The buffer is read only when the logged body is null, and a null buffer gives null.
     */
    private String getProxyRequestBody(io.gravitee.reporter.api.common.Request proxyRequest, Buffer buffer) {
        if (proxyRequest.getBody() != null) {
            return proxyRequest.getBody();
        }

        return buffer != null ? buffer.toString() : null;
    }

    /**
     * Same rule as getProxyRequestBody: a non-null logged body, even an empty one, takes
     * precedence over the buffer text.
     */
    private String getClientResponseBody(io.gravitee.reporter.api.common.Response clientResponse, Buffer buffer) {
        if (clientResponse.getBody() != null) {
            return clientResponse.getBody();
        }

        return buffer != null ? buffer.toString() : null;
    }
}
