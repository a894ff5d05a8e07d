/*
 * Serves the Storage checks from the local file system through java.nio, turning each string path
 * into a Path and reading whole files as UTF-8 lines.
 */
package io.confluent.connect.hub.io;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Storage over the local file system.
 */
public class FileSystemStorage implements Storage {

  @Override
  public boolean exists(String path) {
    return Files.exists(Paths.get(path));
  }

  @Override
  public String getParentDirectoryPath(String path) {
    // A root such as "/" or a lone name such as "bin" has no parent, so null comes back for them.
    Path parent = Paths.get(path).getParent();
    return parent == null ? null : parent.toString();
  }

  @Override
  public List<String> readLines(String path) throws IOException {
    return Files.readAllLines(Paths.get(path), UTF_8);
  }
}
