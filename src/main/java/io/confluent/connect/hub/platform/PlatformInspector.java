package io.confluent.connect.hub.platform;

import io.confluent.connect.hub.exceptions.ConfluentHubClientException;
import io.confluent.connect.hub.io.Storage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Finds the platform's installations on this machine, the worker configs of an installation and
 * the configs of the Connect workers running now. Every file check goes through the Storage, and
 * the process listing through the Runtime, handed in.
 */
public class PlatformInspector {

  private static final String BIN_ABS_PATH_PROPERTY = "bin.abs.path";
  private static final String USER_DIR_PROPERTY = "user.dir";
  private static final String CONFLUENT_HOME_ENV_VAR = "CONFLUENT_HOME";
  private static final String TMPDIR_ENV_VAR = "TMPDIR";
  private static final String TEMP_DIR_DEFAULT = "/tmp/";
  private static final String PACKAGE_INSTALLATION_PATH = "/";
  private static final String STANDARD_PACKAGE_BIN = "/usr/bin";
  private static final String PACKAGE_MARKER = "/connect-distributed";
  private static final String ARCHIVE_MARKER = "/share/java/confluent-common";
  private static final String CONFLUENT_CURRENT_FILE_NAME = "confluent.current";
  private static final String CURRENT_RUN_CONFIG = "/connect/connect.properties";
  private static final List<String> STANDARD_CONFIGS = Arrays.asList(
      "/etc/kafka/connect-distributed.properties",
      "/etc/kafka/connect-standalone.properties",
      "/etc/schema-registry/connect-avro-distributed.properties",
      "/etc/schema-registry/connect-avro-standalone.properties");
  /**
   * Lists the running Connect workers. The trailing test makes the shell exit with the status of
   * ps, not grep, since grep -v exits non-zero when nothing is left.
   */
  private static final String PS_COMMAND = "ps ax| grep -E \"org.apache.kafka.connect.cli.Connect(Distributed|Standalone)\""
      + " | grep -v grep; test ${PIPESTATUS[0]} -eq 0";
  private static final Pattern CONNECT_CLASS =
      Pattern.compile("org\\.apache\\.kafka\\.connect\\.cli\\.Connect(Distributed|Standalone)");

  private final Storage storage;
  private final Runtime runtime;

  public PlatformInspector(Storage storage, Runtime runtime) {
    this.storage = storage;
    this.runtime = runtime;
  }

  /**
   * @return the installation this tool runs from, found from its bin folder (bin.abs.path), and
   *     where it was found
   * @throws ConfluentHubClientException where that folder belongs to no installation
   */
  public Pair<Installation, String> detectInstallation() {
    final String bin = System.getProperty(BIN_ABS_PATH_PROPERTY);
    // A package's /usr also holds share/java, so the package marker is checked first.
    if (storage.exists(bin + PACKAGE_MARKER)) {
      return Pair.of(new Installation(InstallationType.PACKAGE, PACKAGE_INSTALLATION_PATH),
          "Package installation this tool runs from");
    }
    final String parent = storage.getParentDirectoryPath(bin);
    if (parent != null && storage.exists(parent + ARCHIVE_MARKER)) {
      return Pair.of(new Installation(InstallationType.ARCHIVE, parent), "Archive this tool runs from");
    }
    throw new ConfluentHubClientException("No installation found for the bin folder " + bin);
  }

  /**
   * @return every installation found, each with where it was found: the package at its standard
   *     place, the one this tool runs from, an archive in the current directory and one at
   *     $CONFLUENT_HOME
   */
  public List<Pair<Installation, String>> detectInstallations() {
    final List<Pair<Installation, String>> installations = new ArrayList<>();
    if (storage.exists(STANDARD_PACKAGE_BIN + PACKAGE_MARKER)) {
      installations.add(Pair.of(new Installation(InstallationType.PACKAGE, PACKAGE_INSTALLATION_PATH),
          "Package installation at the standard location"));
    }
    try {
      installations.add(detectInstallation());
    } catch (ConfluentHubClientException e) {
      // This tool may run from outside any installation; the other places are still searched.
    }
    addArchive(installations, System.getProperty(USER_DIR_PROPERTY), "Archive in the current directory");
    final String confluentHome = System.getenv(CONFLUENT_HOME_ENV_VAR);
    if (StringUtils.isNotEmpty(confluentHome)) {
      addArchive(installations, confluentHome, "Archive at $" + CONFLUENT_HOME_ENV_VAR);
    }
    return installations;
  }

  /**
   * @return the worker configs of the installation as (label, path): the standard ones, the
   *     current run's for an archive, and those that the running Connect workers were started with
   */
  public List<Pair<String, String>> detectConfigs(Installation installation) throws IOException {
    final List<Pair<String, String>> configs = new ArrayList<>();
    final String root = StringUtils.removeEnd(installation.getInstallationPath(), "/");
    for (String config : STANDARD_CONFIGS) {
      addIfExists(configs, "Standard worker config", root + config);
    }
    if (installation.getInstallationType() == InstallationType.ARCHIVE) {
      // The temp dir is joined to the file name with no separator, as the run scripts do.
      final String currentPath =
          StringUtils.defaultIfEmpty(System.getenv(TMPDIR_ENV_VAR), TEMP_DIR_DEFAULT) + CONFLUENT_CURRENT_FILE_NAME;
      if (storage.exists(currentPath)) {
        final List<String> lines = storage.readLines(currentPath);
        if (!lines.isEmpty() && storage.exists(lines.get(0))) {
          addIfExists(configs, "Worker config of the current run", lines.get(0) + CURRENT_RUN_CONFIG);
        }
      }
    }
    for (String line : listConnectProcesses().split("\n")) {
      // PID first; after the Connect class, options are skipped and the next argument is the
      // worker config. Connector configs that follow it are not worker configs.
      final String[] fields = line.trim().split("\\s+");
      int i = 1;
      while (i < fields.length && !CONNECT_CLASS.matcher(fields[i]).matches()) {
        i++;
      }
      i++;
      while (i < fields.length && fields[i].startsWith("-")) {
        i++;
      }
      if (i < fields.length) {
        addIfExists(configs, "Used by Connect process with PID " + fields[0], fields[i]);
      }
    }
    return configs;
  }

  private void addArchive(List<Pair<Installation, String>> installations, String path, String description) {
    if (storage.exists(path + ARCHIVE_MARKER)) {
      installations.add(Pair.of(new Installation(InstallationType.ARCHIVE, path), description));
    }
  }

  private void addIfExists(List<Pair<String, String>> configs, String label, String path) {
    if (storage.exists(path)) {
      configs.add(Pair.of(label, path));
    }
  }

  private String listConnectProcesses() throws IOException {
    final Process process = runtime.exec(new String[]{"/bin/bash", "-c", PS_COMMAND});
    final ByteArrayOutputStream output = new ByteArrayOutputStream();
    try (InputStream stdout = process.getInputStream()) {
      final byte[] buffer = new byte[8192];
      for (int n; (n = stdout.read(buffer, 0, buffer.length)) != -1; ) {
        output.write(buffer, 0, n);
      }
    }
    try {
      process.waitFor();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new ConfluentHubClientException("Interrupted while listing the Connect processes");
    }
    if (process.exitValue() != 0) {
      throw new ConfluentHubClientException("Listing the Connect processes failed with exit value " + process.exitValue());
    }
    return output.toString(UTF_8);
  }
}
