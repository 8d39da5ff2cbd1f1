package de.ei.eas2.api.v2.rest;

import java.util.List;

import org.springframework.web.client.RestTemplate;

/**
 * Example: GETs each URL given as an argument through a RestTemplate that logs every call.
 */
public class Example
{
  public static void main(String[] args)
  {
    RestTemplate restTemplate = new RestTemplate();
    restTemplate.setInterceptors(List.of(new RestTemplateLogInterceptor()));
    for (String url : args)
    {
      try
      {
        System.out.println(restTemplate.getForObject(url, String.class));
      }
      catch (Exception e)
      {
        System.out.println(e.getMessage());
      }
    }
  }
}
