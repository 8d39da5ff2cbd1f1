package de.ei.eas2.api.v2.rest;

import java.io.IOException;
import java.net.URI;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpRequest;
import org.springframework.http.HttpStatus;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.web.client.HttpStatusCodeException;

/**
 * Holds no state, so one instance can serve every call.
 */
public class RestTemplateLogInterceptor implements ClientHttpRequestInterceptor
{
  private static final Logger logger = LoggerFactory.getLogger(RestTemplateLogInterceptor.class);
  private static final String EMPTY_STATUS_CODE = "Calling eAs2 REST: %s %s -> empty status code.";
  private static final String FULL_STATUS_CODE = "Calling eAs2 REST: %s %s -> %d %s";

  public RestTemplateLogInterceptor()
  {
    // nothing to do
  }

  /**
   * Executes the request and logs method, uri and resulting status code of every call,
   * also when the call fails with an exception.
   */
  @Override
  public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution) throws IOException
  {
    try
    {
      // Only the status is read below; the body is left unread for the caller.
      ClientHttpResponse response = execution.execute(request, body);
      logRestCall(request.getURI(), request.getMethod(), response);
      return response;
    }
    catch (HttpStatusCodeException e)
    {
      // Must stay before the general catch, which would otherwise also take it; only this
      // exception carries a status code.
      logStatus(request.getURI(), request.getMethod(), e.getStatusCode());
      throw e;
    }
    catch (Exception e)
    {
      // Any other failure, such as an I/O error, is logged without a status and rethrown
      // unchanged, so callers see the same exception.
      logStatus(request.getURI(), request.getMethod(), null);
      throw e;
    }
  }


  /**
   * Do log of the status code of the rest call to eas2 api.
   *
   * @param uri the single uri of the rest call to eas2 api.
   * @param httpMethod the http method of the rest call to eas2 api.
   * @param response the http response of the rest call to eas2 api, can be null.
   */
  private void logRestCall(@Nonnull URI uri, @Nonnull HttpMethod httpMethod,
    @Nullable ClientHttpResponse response)
  {
    logStatus(uri, httpMethod, getStatusCode(response));
  }


  /**
   * Get the status code object from the http response object. can be null if an exception occurs or
   * the response was null anyway.
   *
   * @param response the http response object, can be null.
   * @return the status code object from the response or null.
   */
  @Nullable
  private HttpStatus getStatusCode(@Nullable ClientHttpResponse response)
  {
    try
    {
      // Reading the status can itself throw; logging then falls back to the empty-status message
      // instead of failing a call that succeeded.
      return response == null ? null : response.getStatusCode();
    }
    catch (Exception e)
    {
      return null;
    }
  }


  /**
   * Log the status code of the rest call.
   *
   * @param uri the single uri of the rest call to eas2 api.
   * @param httpMethod the http method of the rest call to eas2 api.
   * @param httpStatus the http status code object, can be null.
   */
  private void logStatus(@Nonnull URI uri, @Nonnull HttpMethod httpMethod,
    @Nullable HttpStatus httpStatus)
  {
    if (httpStatus == null)
    {
      logger.info(String.format(EMPTY_STATUS_CODE, httpMethod, uri));
    }
    else
    {
      // A 404 on GET /items logs "Calling eAs2 REST: GET /items -> 404 Not Found".
      logger.info(String.format(FULL_STATUS_CODE, httpMethod, uri, httpStatus.value(), httpStatus.getReasonPhrase()));
    }
  }

}
