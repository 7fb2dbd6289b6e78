/*
 * Runs the policy in a test gateway in V3 execution mode against a deployed API, sending a JSON
 * body with an X-Secret header to a WireMock backend. Each test waits for the first Log the fake
 * reporter receives and checks that logged bodies and header values are masked, while the backend
 * and the client still see the raw data. reportLog must run before every call so that each test
 * gets a fresh future.
 */
package com.mineza.policy.dataloggingmasking;

import com.mineza.policy.dataloggingmasking.configuration.DataLoggingMaskingPolicyConfiguration;

import io.gravitee.apim.gateway.tests.sdk.AbstractPolicyTest;
import io.gravitee.apim.gateway.tests.sdk.annotations.DeployApi;
import io.gravitee.apim.gateway.tests.sdk.annotations.GatewayTest;
import io.gravitee.apim.gateway.tests.sdk.reporter.FakeReporter;
import io.gravitee.definition.model.ExecutionMode;
import io.gravitee.reporter.api.common.Request;
import io.gravitee.reporter.api.log.Log;
import io.vertx.core.http.HttpMethod;
import io.vertx.rxjava3.core.http.HttpClient;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static com.github.tomakehurst.wiremock.client.WireMock.*;
import static org.assertj.core.api.Assertions.assertThat;

@GatewayTest(v2ExecutionMode = ExecutionMode.V3)
@DeployApi("/apis/data-logging-masking.json")
class DataLoggingMaskingPolicyIntegrationTest extends AbstractPolicyTest<DataLoggingMaskingPolicy, DataLoggingMaskingPolicyConfiguration> {

    private static final String BODY = "{\"user\":\"jane\",\"password\":\"hunter2\"}";
    /**
     * Seven asterisks because "hunter2" has seven characters; the header "s3cr3t" likewise becomes
     * six.
     */
    private static final String MASKED = "{\"user\":\"jane\",\"password\":\"*******\"}";

    private CompletableFuture<Log> reported;

    @BeforeEach
    void reportLog() {
        // A new future per test keeps a log from an earlier test from satisfying this one.
        reported = new CompletableFuture<>();
        getBean(FakeReporter.class).setReportableHandler(reportable -> {
            if (reportable instanceof Log log) {
                // Only the first Log completes the future; later reportables are ignored.
                reported.complete(log);
            }
        });
    }

    @Test
    void masks_the_logged_request(HttpClient client) throws Exception {
        wiremock.stubFor(post("/team").willReturn(ok()));
        call(client, BODY);

        Log log = reported.get(10, TimeUnit.SECONDS);
        // Both the request as received from the client and the request sent to the backend must be
        // masked in the log.
        for (Request request : List.of(log.getClientRequest(), log.getProxyRequest())) {
            assertThat(request.getBody()).isEqualTo(MASKED);
            assertThat(request.getHeaders().get("X-Secret")).isEqualTo("******");
        }
        // The backend got the unmasked header and body, so masking only changes what is logged.
        wiremock.verify(postRequestedFor(urlPathEqualTo("/team")).withHeader("X-Secret", equalTo("s3cr3t")).withRequestBody(equalTo(BODY)));
    }

    @Test
    void masks_the_logged_response(HttpClient client) throws Exception {
        wiremock.stubFor(post("/team").willReturn(okJson(BODY).withHeader("X-Secret", "s3cr3t")));
        // The client sees the backend's raw header and body, joined by a space in call.
        assertThat(call(client, "{}")).isEqualTo("s3cr3t " + BODY);

        Log log = reported.get(10, TimeUnit.SECONDS);
        assertThat(log.getProxyResponse().getBody()).isEqualTo(MASKED);
        assertThat(log.getProxyResponse().getHeaders().get("X-Secret")).isEqualTo("******");
        assertThat(log.getClientResponse().getBody()).isEqualTo(MASKED);
    }

    /**
     * Sends a POST to the gateway with the secret header and a JSON content type, blocking up to
     * 10 seconds, and returns the response X-Secret header, a space, then the body.
     */
    private String call(HttpClient client, String body) {
        return client.rxRequest(HttpMethod.POST, "/test")
                .flatMap(request -> request.putHeader("X-Secret", "s3cr3t").putHeader("Content-Type", "application/json").rxSend(body))
                .flatMap(response -> response.rxBody().map(received -> response.getHeader("X-Secret") + " " + received))
                .timeout(10, TimeUnit.SECONDS)
                .blockingGet();
    }
}
