package io.confluent.connect.hub.exceptions;

/**
 * Unchecked failure of the client, such as no installation found or a process listing that
 * failed.
 */
public class ConfluentHubClientException extends RuntimeException {

  public ConfluentHubClientException(String message) {
    super(message);
  }
}
