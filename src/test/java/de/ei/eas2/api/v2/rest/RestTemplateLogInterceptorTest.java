/*
 * Tests run a RestTemplate through RestTemplateLogInterceptor while a MockRestServiceServer
 * answers in place of the network. System.err is redirected into a buffer before each test and
 * restored after it. Each test then checks that the buffer holds the line "Calling eAs2 REST: GET
 * <url> -> <status>" for a success, a rethrown status exception, an I/O failure or an unreadable
 * status.
 */
package de.ei.eas2.api.v2.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.anything;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withException;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withRawStatus;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ConnectException;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

public class RestTemplateLogInterceptorTest
{
  private static final String URL = "http://localhost/items";
  private final PrintStream systemErr = System.err;
  private final ByteArrayOutputStream log = new ByteArrayOutputStream();
  private final RestTemplate restTemplate = new RestTemplate();
  /**
   * Bound to restTemplate at construction, so every request from the template is answered by this
   * mock server.
   */
  private final MockRestServiceServer server = MockRestServiceServer.bindTo(restTemplate).build();

  @BeforeEach
  void setUp()
  {
    restTemplate.setInterceptors(List.of(new RestTemplateLogInterceptor()));
    // Autoflush pushes each println straight into the buffer that assertLogged reads.
    System.setErr(new PrintStream(log, true));
  }

  @AfterEach
  void tearDown()
  {
    // Restores the real stream so captured output does not leak into later tests.
    System.setErr(systemErr);
  }

  private void assertLogged(String status)
  {
    // The whole captured log is the failure message, which shows what was actually written when
    // the expected line is missing.
    assertTrue(log.toString().contains("Calling eAs2 REST: GET " + URL + " -> " + status), log.toString());
  }

  @Test
  void logsStatusAndHandsOnUnreadBody()
  {
    server.expect(anything()).andRespond(withSuccess("hello", MediaType.TEXT_PLAIN));
    assertEquals("hello", restTemplate.getForObject(URL, String.class));
    assertLogged("200 OK");
  }

  @Test
  void logsStatusOfStatusCodeExceptionAndRethrowsIt()
  {
    HttpClientErrorException conflict = HttpClientErrorException.create(HttpStatus.CONFLICT, "Conflict", null, null, null);
    // Added after the logging interceptor, so it throws inside that interceptor's execution call
    // before the mock server is reached.
    restTemplate.getInterceptors().add((request, body, execution) -> { throw conflict; });
    // assertSame proves the exception reaches the caller as the same instance, not wrapped or
    // replaced.
    assertSame(conflict, assertThrows(HttpClientErrorException.class, () -> restTemplate.getForObject(URL, String.class)));
    assertLogged("409 Conflict");
  }

  @Test
  void logsEmptyStatusOnIoErrorAndRethrowsIt()
  {
    ConnectException refused = new ConnectException("refused");
    server.expect(anything()).andRespond(withException(refused));
    ResourceAccessException e = assertThrows(ResourceAccessException.class, () -> restTemplate.getForObject(URL, String.class));
    // RestTemplate wraps the I/O failure, and the cause check shows the interceptor passed on the
    // original exception.
    assertSame(refused, e.getCause());
    assertLogged("empty status code.");
  }

  @Test
  void logsEmptyStatusWhenStatusCannotBeRead()
  {
    // Raw status 299 is expected to be unreadable as a status, yet the body still reaches the
    // caller.
    server.expect(anything()).andRespond(withRawStatus(299).body("odd"));
    assertEquals("odd", restTemplate.getForObject(URL, String.class));
    assertLogged("empty status code.");
  }
}
