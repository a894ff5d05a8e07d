package io.confluent.connect.hub.io;

import java.io.IOException;
import java.util.List;

/**
 * The file checks the client makes, so that they can be served by the file system or replaced.
 */
public interface Storage {

  boolean exists(String path);

  /**
   * @return the path of the folder that holds path, or null where there is none
   */
  String getParentDirectoryPath(String path);

  List<String> readLines(String path) throws IOException;
}
