/*
 * Runs PlatformInspector against the real file system and shell. It first prints the installation
 * the tool runs from, or the failure message, then goes through every detected installation and
 * prints its worker configs, indented below it.
 */
import io.confluent.connect.hub.exceptions.ConfluentHubClientException;
import io.confluent.connect.hub.io.FileSystemStorage;
import io.confluent.connect.hub.platform.Installation;
import io.confluent.connect.hub.platform.PlatformInspector;

import java.io.IOException;

import org.apache.commons.lang3.tuple.Pair;

/**
 * The library's example: prints the installation this tool runs from (system property
 * bin.abs.path), then every installation found on this machine with its worker configs.
 */
public class PlatformInspectorExample {

  public static void main(String[] args) throws IOException {
    final PlatformInspector inspector = new PlatformInspector(new FileSystemStorage(), Runtime.getRuntime());
    try {
      // This throws when bin.abs.path is unset or points outside any installation; the catch lets
      // the machine-wide search still run.
      final Pair<Installation, String> own = inspector.detectInstallation();
      System.out.println(describe(own));
    } catch (ConfluentHubClientException e) {
      System.out.println(e.getMessage());
    }
    // The same installation can be listed twice, for instance the package found both at /usr/bin
    // and as the tool's own.
    for (Pair<Installation, String> installation : inspector.detectInstallations()) {
      System.out.println(describe(installation));
      // Each call runs ps through /bin/bash, so an IOException or a failing ps ends main.
      for (Pair<String, String> config : inspector.detectConfigs(installation.getKey())) {
        System.out.println("  " + config.getLeft() + ": " + config.getRight());
      }
    }
  }

  /**
   * A package found at the standard place prints as "Package installation at the standard
   * location: PACKAGE at /".
   */
  private static String describe(Pair<Installation, String> installation) {
    return installation.getValue() + ": " + installation.getKey().getInstallationType() + " at "
        + installation.getKey().getInstallationPath();
  }
}
