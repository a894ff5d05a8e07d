/*
 * Unit tests for PlatformInspector that run it against a mocked Storage and a mocked Runtime, so
 * no real files are read and no real processes are started. setup builds fresh mocks before each
 * test and makes the Runtime return a mock Process for one exact bash command; each test then
 * stubs which paths Storage reports as existing and what the process's stdout yields. The
 * installation tests set the bin.abs.path system property (plus user.dir or CONFLUENT_HOME) and
 * check the detected type and path. The config tests count the worker configs that detectConfigs
 * finds in standard locations, in the confluent.current temp directory or on a running Connect
 * command line.
 */
import io.confluent.connect.hub.exceptions.ConfluentHubClientException;
import io.confluent.connect.hub.io.Storage;
import io.confluent.connect.hub.platform.Installation;
import io.confluent.connect.hub.platform.InstallationType;
import io.confluent.connect.hub.platform.PlatformInspector;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.contrib.java.lang.system.EnvironmentVariables;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.isA;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

public class PlatformInspectorTest {

  /**
   * System property each test sets to the absolute bin directory that installation and config
   * detection start from.
   */
  private static final String BIN_ABS_PATH_OPTION_NAME = "bin.abs.path";
  private static final String USER_DIR_OPTION_NAME = "user.dir";
  private static final String STANDARD_DISTRIBUTED_CONFIG = "/etc/kafka/connect-distributed.properties";
  private static final String STANDARD_STANDALONE_CONFIG = "/etc/kafka/connect-standalone.properties";
  private static final String STANDARD_SCHEMA_REGISTRY_STANDALONE_CONFIG = "/etc/schema-registry/connect-avro-standalone.properties";
  private static final String STANDARD_SCHEMA_REGISTRY_DISTRIBUTED_CONFIG = "/etc/schema-registry/connect-avro-distributed.properties";
  private static final String TMPDIR_ENV_VAR = "TMPDIR";
  private static final String TEMP_DIR_DEFAULT = "/tmp/";
  private static final String CONFLUENT_CURRENT_PROPERTIES_FILE_NAME = "confluent.current";
  private static final String ARCHIVE_CONFLUENT_CURRENT_CONFIG = "/connect/connect.properties";
  /**
   * Must equal, character for character, the command the inspector runs, because setup matches the
   * exec arguments exactly; a mismatch makes the mock exec return null. The trailing bash test on
   * PIPESTATUS[0] makes the exit status report ps itself rather than the final grep.
   */
  public static final String PS_COMMAND = "ps ax| grep -E \"org.apache.kafka.connect.cli.Connect(Distributed|Standalone)\" | grep -v grep; test " +
      "${PIPESTATUS[0]} -eq 0";
  /**
   * Worker config path that appears on the sample command line; tests stub it as existing.
   */
  private static final String WORKER_CONFIG = "/var/folders/00/XXX/T/confluent.mCb8hE1T/connect/connect.properties";
  /**
   * Second config path on the command line, used to show that only the worker config is reported.
   */
  private static final String REPLICATOR_CONFIG = "/Users/someuser/artifacts/confluent-5.0.0-SNAPSHOT/etc/kafka-connect-replicator/replicator-connect-standalone.properties";
  /**
   * One ps line for a distributed worker: PID 52305 is the first field, and the text ends with the
   * main class and a space, so config paths can be appended as arguments.
   */
  private static final String PS_OUTPUT_BASE =
      "52305 s006  S      1:08.51 java -Xms256M -Xmx2G -server -XX:+UseG1GC -XX:MaxGCPauseMillis=20 -XX:InitiatingHeapOccupancyPercent=35 " +
          "-XX:+ExplicitGCInvokesConcurrent -Djava.awt.headless=true -Dcom.sun.management.jmxremote -Dcom.sun.management.jmxremote.authenticate=false " +
          "-Dcom.sun.management.jmxremote.ssl=false -Dkafka.logs.dir=/var/folders/00/XXX/T/confluent.mCb8hE1T/connect/logs -cp " +
          "/Users/someuser/confluent-platform/share/java/kafka/*: " +
          "/Users/someuser/confluent-platform/share/java/confluent-common/*: " +
          "/Users/someuser/confluent-platform/share/java/kafka-serde-tools/*: " +
          "/Users/someuser/confluent-platform/share/java/monitoring-interceptors/*: " +
          "/Users/someuser/confluent-platform/bin/../share/java/kafka/*: " +
          "/Users/someuser/confluent-platform/bin/../share/java/confluent-support-metrics/*: " +
          "/usr/share/java/confluent-support-metrics/* org.apache.kafka.connect.cli.ConnectDistributed ";

  /**
   * Variants append one config, two configs, or the -daemon flag followed by two configs.
   */
  private static final String PS_OUTPUT_ONE_CONFIG = PS_OUTPUT_BASE + WORKER_CONFIG;
  private static final String PS_OUTPUT_MULTIPLE_CONFIGS = PS_OUTPUT_BASE + WORKER_CONFIG + " " + REPLICATOR_CONFIG;
  private static final String PS_OUTPUT_MULTIPLE_CONFIGS_DAEMON =
      PS_OUTPUT_BASE + "-daemon " + WORKER_CONFIG + " " + REPLICATOR_CONFIG;

  /**
   * Rebuilt in setup before every test, so stubs never leak between tests.
   */
  private Runtime runtimeMock;
  private Process processMock;
  private InputStream processStdoutMock;

  /**
   * Lets a test set environment variables such as CONFLUENT_HOME; the rule restores them after
   * each test.
   */
  @Rule
  public EnvironmentVariables envVars = new EnvironmentVariables();

  /**
   * Wires Runtime.exec to processMock and processMock's stdout to processStdoutMock; tests then
   * only script what that stream returns.
   */
  @Before
  public void setup() throws IOException {
    runtimeMock = mock(Runtime.class);
    processMock = mock(Process.class);
    // Exit value 0 means the listing succeeded; testDetectConfigsProcessListingFails overrides it
    // with 1.
    when(processMock.exitValue()).thenReturn(0);
    processStdoutMock = mock(InputStream.class);
    when(processMock.getInputStream()).thenReturn(processStdoutMock);
    // Mockito's eq compares array arguments element by element, so only this exact bash -c
    // invocation returns processMock.
    when(runtimeMock.exec(eq(new String[]{"/bin/bash", "-c", PS_COMMAND}))).thenReturn(processMock);
  }

  @Test
  public void testDetectConfigsArchiveNoProcesses() throws IOException {

    final Storage storageMock = mock(Storage.class);
    final String binAbsPathParent = "/path/to/extracted/archive/confluent-X.Y.Z-SNAPSHOT";
    final String binAbsPath = "/bin";
    // The bin directory sits one level under the archive root, so the inspector must ask Storage
    // for its parent to find the root.
    System.setProperty(BIN_ABS_PATH_OPTION_NAME, binAbsPathParent + binAbsPath);
    final Installation installation = new Installation(InstallationType.ARCHIVE, binAbsPathParent);
    // Without this stub the mock would return null for the parent path and no archive paths could
    // be built.
    when(storageMock.getParentDirectoryPath(eq(binAbsPathParent + binAbsPath))).thenReturn(binAbsPathParent);

    // Standard config locations in the installation dir
    when(storageMock.exists(eq(binAbsPathParent + STANDARD_DISTRIBUTED_CONFIG))).thenReturn(true);
    when(storageMock.exists(eq(binAbsPathParent + STANDARD_STANDALONE_CONFIG))).thenReturn(true);
    when(storageMock.exists(eq(binAbsPathParent + STANDARD_SCHEMA_REGISTRY_DISTRIBUTED_CONFIG))).thenReturn(true);
    when(storageMock.exists(eq(binAbsPathParent + STANDARD_SCHEMA_REGISTRY_STANDALONE_CONFIG))).thenReturn(true);

    // No running Connect processes
    doAnswer(invocation -> -1).when(processStdoutMock).read(any(byte[].class), eq(0), isA(Integer.class));

    final PlatformInspector inspector = new PlatformInspector(storageMock, runtimeMock);
    // Path parts are joined by plain concatenation, so with TMPDIR unset the marker file is
    // /tmp/confluent.current.
    final String tempDir = getEnvVar(TMPDIR_ENV_VAR, TEMP_DIR_DEFAULT);
    final String currentPath = tempDir + CONFLUENT_CURRENT_PROPERTIES_FILE_NAME;
    String currentName = "confluent.XXX";
    // With the default temp dir this is /tmp/confluent.XXX/connect/connect.properties.
    String currentConfigPath = tempDir + currentName + ARCHIVE_CONFLUENT_CURRENT_CONFIG;

    when(storageMock.exists(eq(currentPath))).thenReturn(true);
    // The marker file's single line names the current run directory, and the config path is
    // derived from that directory.
    when(storageMock.readLines(eq(currentPath))).thenReturn(Collections.singletonList(tempDir + currentName));

    when(storageMock.exists(eq(tempDir + currentName))).thenReturn(true);
    when(storageMock.exists(eq(currentConfigPath))).thenReturn(true);

    List<Pair<String, String>> detectedConfigs = inspector.detectConfigs(installation);

    // Five configs: the four standard ones under the archive root, plus connect.properties from
    // the current run directory.
    assertEquals(5, detectedConfigs.size());
  }


  @Test
  public void testDetectConfigsPackageNoProcesses() throws IOException {

    final Storage storageMock = mock(Storage.class);
    final String binAbsPath = "/usr/bin";
    // A package installation is rooted at "/", so the standard config paths are checked without a
    // prefix.
    final Installation installation = new Installation(InstallationType.PACKAGE, "/");

    System.setProperty(BIN_ABS_PATH_OPTION_NAME, binAbsPath);

    // Only these four paths return true; every other exists call on the mock returns false.
    when(storageMock.exists(eq(STANDARD_STANDALONE_CONFIG))).thenReturn(true);
    when(storageMock.exists(eq(STANDARD_DISTRIBUTED_CONFIG))).thenReturn(true);
    when(storageMock.exists(eq(STANDARD_SCHEMA_REGISTRY_STANDALONE_CONFIG))).thenReturn(true);
    when(storageMock.exists(eq(STANDARD_SCHEMA_REGISTRY_DISTRIBUTED_CONFIG))).thenReturn(true);

    // No running Connect processes
    doAnswer(invocation -> -1).when(processStdoutMock).read(any(byte[].class), eq(0), isA(Integer.class));

    final PlatformInspector inspector = new PlatformInspector(storageMock, runtimeMock);
    List<Pair<String, String>> detectedConfigs = inspector.detectConfigs(installation);

    doAnswer(invocation -> -1).when(processStdoutMock).read(any(byte[].class), eq(0), isA(Integer.class));

    // Four configs: the standard ones only. confluent.current is not stubbed, so exists on it
    // returns false.
    assertEquals(4, detectedConfigs.size());
  }

  @Test
  public void testDetectConfigsPackageProcessesOnlyOneConfig() throws Exception {

    final Storage storageMock = mock(Storage.class);
    final String binAbsPath = "/usr/bin";
    final Installation installation = new Installation(InstallationType.PACKAGE, "/");

    System.setProperty(BIN_ABS_PATH_OPTION_NAME, binAbsPath);

    // Only the path taken from the process's arguments exists, so the standard locations
    // contribute nothing.
    when(storageMock.exists(eq(WORKER_CONFIG))).thenReturn(true);

    // Output of the running Connect process listing
    doAnswer(new ProcessOutputAnswer(PS_OUTPUT_ONE_CONFIG.getBytes(UTF_8.name()))).when(processStdoutMock)
        .read(any(byte[].class), eq(0), isA(Integer.class));

    final PlatformInspector inspector = new PlatformInspector(storageMock, runtimeMock);
    List<Pair<String, String>> detectedConfigs = inspector.detectConfigs(installation);

    // The single config comes from the ps output.
    assertEquals(1, detectedConfigs.size());
    // Confirms the inspector waits for the listing process to finish.
    verify(processMock).waitFor();
  }

  @Test
  public void testDetectConfigsPackageProcessesOnlyMultipleConfigs() throws Exception {

    final Storage storageMock = mock(Storage.class);
    final String binAbsPath = "/usr/bin";
    final Installation installation = new Installation(InstallationType.PACKAGE, "/");

    System.setProperty(BIN_ABS_PATH_OPTION_NAME, binAbsPath);

    // Both configs on the command line exist, yet only one result is expected.
    when(storageMock.exists(eq(WORKER_CONFIG))).thenReturn(true);
    when(storageMock.exists(eq(REPLICATOR_CONFIG))).thenReturn(true);

    // Output of the running Connect process listing
    doAnswer(new ProcessOutputAnswer(PS_OUTPUT_MULTIPLE_CONFIGS.getBytes(UTF_8.name()))).when(processStdoutMock)
        .read(any(byte[].class), eq(0), isA(Integer.class));

    final PlatformInspector inspector = new PlatformInspector(storageMock, runtimeMock);
    List<Pair<String, String>> detectedConfigs = inspector.detectConfigs(installation);

    // Only the first config argument, the worker config, is reported, even though the replicator
    // config also exists.
    assertEquals(1, detectedConfigs.size());
    // The label is built from the first field of the ps line, PID 52305.
    Assert.assertEquals("Used by Connect process with PID 52305", detectedConfigs.get(0).getLeft());
    Assert.assertEquals(WORKER_CONFIG, detectedConfigs.get(0).getRight());
    verify(processMock).waitFor();
  }

  @Test
  public void testDetectInstallationsDefaultOnlyArchive() {

    final Storage storageMock = mock(Storage.class);
    final String binAbsPathParent = "/path/to/extracted/archive/confluent-X.Y.Z-SNAPSHOT";
    final String binAbsPath = "/bin";
    final String archiveShareJava = "/share/java/confluent-common";
    // Archive layout: bin sits under the root, and root/share/java/confluent-common marks an
    // archive.
    System.setProperty(BIN_ABS_PATH_OPTION_NAME, binAbsPathParent + binAbsPath);
    final Installation expectedInstallation = new Installation(InstallationType.ARCHIVE, binAbsPathParent);
    when(storageMock.getParentDirectoryPath(eq(binAbsPathParent + binAbsPath))).thenReturn(binAbsPathParent);
    when(storageMock.exists(eq(binAbsPathParent + archiveShareJava))).thenReturn(true);

    PlatformInspector inspector = new PlatformInspector(storageMock, runtimeMock);

    Pair<Installation, String> installation = inspector.detectInstallation();

    // The fields are compared one by one rather than comparing Installation objects.
    assertEquals(expectedInstallation.getInstallationPath(), installation.getKey().getInstallationPath());
    assertEquals(expectedInstallation.getInstallationType(), installation.getKey().getInstallationType());
  }

  @Test
  public void testDetectInstallationsDefaultOnlyPackage() {

    final Storage storageMock = mock(Storage.class);
    final String binAbsPath = "/usr/bin";
    System.setProperty(BIN_ABS_PATH_OPTION_NAME, binAbsPath);
    final Installation expectedInstallation = new Installation(InstallationType.PACKAGE, "/");
    // The connect-distributed script in the bin directory marks a package installation rooted at
    // "/".
    when(storageMock.exists(eq(binAbsPath + "/connect-distributed"))).thenReturn(true);

    PlatformInspector inspector = new PlatformInspector(storageMock, runtimeMock);

    Pair<Installation, String> installation = inspector.detectInstallation();

    assertEquals(expectedInstallation.getInstallationPath(), installation.getKey().getInstallationPath());
    assertEquals(expectedInstallation.getInstallationType(), installation.getKey().getInstallationType());
  }


  /**
   * No marker path exists, because every exists call on the mock returns false, so detection must
   * throw.
   */
  @Test(expected = ConfluentHubClientException.class)
  public void testDetectInstallationsDefaultNoInstallation() {

    final Storage storageMock = mock(Storage.class);
    final String binAbsPathParent = "/some/random/dir/no/installation/of/cp";
    final String binAbsPath = "/bin";
    System.setProperty(BIN_ABS_PATH_OPTION_NAME, binAbsPathParent + binAbsPath);

    // The parent is resolvable, so the failure comes from the missing markers and not from a null
    // path.
    when(storageMock.getParentDirectoryPath(eq(binAbsPathParent + binAbsPath))).thenReturn(binAbsPathParent);

    PlatformInspector inspector = new PlatformInspector(storageMock, runtimeMock);
    // expecting ConfluentHubClientException
    inspector.detectInstallation();
  }

  @Test
  public void testDetectInstallationsCurrentDir() {

    final Storage storageMock = mock(Storage.class);
    // The inspector is built before the properties are set, which works only because it reads them
    // when detectInstallations runs.
    PlatformInspector inspector = new PlatformInspector(storageMock, runtimeMock);

    final String binAbsPath = "/usr/bin";
    final String currentDir = "/current/dir";
    final String archiveShareJava = "/share/java/confluent-common";
    System.setProperty(BIN_ABS_PATH_OPTION_NAME, binAbsPath);
    // The current working directory is also a candidate location; here it holds the archive
    // marker.
    System.setProperty(USER_DIR_OPTION_NAME, currentDir);
    when(storageMock.exists(eq(currentDir + archiveShareJava))).thenReturn(true);

    // /usr/bin has no connect-distributed stub, so only the current directory qualifies.
    List<Pair<Installation, String>> installations = inspector.detectInstallations();

    assertEquals(1, installations.size());
    final Installation currentDirInstallation = new Installation(InstallationType.ARCHIVE, currentDir);
    assertEquals(currentDirInstallation.getInstallationPath(), installations.get(0).getKey().getInstallationPath());
    assertEquals(currentDirInstallation.getInstallationType(), installations.get(0).getKey().getInstallationType());
  }

  @Test
  public void testDetectInstallationsPackage() {

    final Storage storageMock = mock(Storage.class);
    PlatformInspector inspector = new PlatformInspector(storageMock, runtimeMock);

    final String binAbsPath = "/usr/bin";
    System.setProperty(BIN_ABS_PATH_OPTION_NAME, binAbsPath);
    when(storageMock.exists(eq(binAbsPath + "/connect-distributed"))).thenReturn(true);

    List<Pair<Installation, String>> installations = inspector.detectInstallations();

    // Two installations are found, and the package one comes first; only the first entry is
    // checked.
    assertEquals(2, installations.size());
    final Installation packageInstallation = new Installation(InstallationType.PACKAGE, "/");
    assertEquals(packageInstallation.getInstallationPath(), installations.get(0).getKey().getInstallationPath());
    assertEquals(packageInstallation.getInstallationType(), installations.get(0).getKey().getInstallationType());
  }

  @Test
  public void testDetectInstallationsConfluentHome() {

    final Storage storageMock = mock(Storage.class);
    final PlatformInspector inspector = new PlatformInspector(storageMock, runtimeMock);

    final String binAbsPath = "/usr/bin";
    System.setProperty(BIN_ABS_PATH_OPTION_NAME, binAbsPath);
    final String confluentHomeValue = "/path/to/extracted/archive/confluent-A.B.C-SNAPSHOT";
    final String archiveShareJava = "/share/java/confluent-common";
    // CONFLUENT_HOME points at an archive root, which is checked for the same share/java marker.
    envVars.set("CONFLUENT_HOME", confluentHomeValue);
    when(storageMock.exists(eq(confluentHomeValue + archiveShareJava))).thenReturn(true);

    List<Pair<Installation, String>> installations = inspector.detectInstallations();

    // The bin directory has no package marker, so CONFLUENT_HOME is the only source of a result.
    assertEquals(1, installations.size());
    final Installation confluentHomeInstallation = new Installation(InstallationType.ARCHIVE, confluentHomeValue);
    assertEquals(confluentHomeInstallation.getInstallationPath(), installations.get(0).getKey().getInstallationPath());
    assertEquals(confluentHomeInstallation.getInstallationType(), installations.get(0).getKey().getInstallationType());
  }

  @Test
  public void testDetectConfigsPackageProcessesOnlyMultipleConfigsDaemon() throws Exception {

    final Storage storageMock = mock(Storage.class);
    final String binAbsPath = "/usr/bin";
    final Installation installation = new Installation(InstallationType.PACKAGE, "/");

    System.setProperty(BIN_ABS_PATH_OPTION_NAME, binAbsPath);

    when(storageMock.exists(eq(WORKER_CONFIG))).thenReturn(true);
    when(storageMock.exists(eq(REPLICATOR_CONFIG))).thenReturn(true);

    // Output of the running Connect process listing
    doAnswer(new ProcessOutputAnswer(PS_OUTPUT_MULTIPLE_CONFIGS_DAEMON.getBytes(UTF_8.name())))
        .when(processStdoutMock).read(any(byte[].class), eq(0), isA(Integer.class));

    final PlatformInspector inspector = new PlatformInspector(storageMock, runtimeMock);
    List<Pair<String, String>> detectedConfigs = inspector.detectConfigs(installation);

    // The outcome is the same as without -daemon: one worker config with the PID label.
    assertEquals(1, detectedConfigs.size());
    Assert.assertEquals("Used by Connect process with PID 52305", detectedConfigs.get(0).getLeft());
    Assert.assertEquals(WORKER_CONFIG, detectedConfigs.get(0).getRight());
    verify(processMock).waitFor();
  }

  @Test(expected = ConfluentHubClientException.class)
  public void testDetectConfigsProcessListingFails() throws IOException {

    System.setProperty(BIN_ABS_PATH_OPTION_NAME, "/usr/bin");
    // ps itself failed: its exit value is what the command returns.
    when(processMock.exitValue()).thenReturn(1);
    // Empty stdout isolates the failure to the non-zero exit value.
    doAnswer(invocation -> -1).when(processStdoutMock).read(any(byte[].class), eq(0), isA(Integer.class));

    // The test passes only if this call throws ConfluentHubClientException.
    new PlatformInspector(mock(Storage.class), runtimeMock).detectConfigs(new Installation(InstallationType.PACKAGE, "/"));
  }

  @Test
  public void testDetectInstallationPackageBeforeArchive() {

    final Storage storageMock = mock(Storage.class);
    System.setProperty(BIN_ABS_PATH_OPTION_NAME, "/usr/bin");
    // A package's /usr holds share/java too; the package marker wins.
    when(storageMock.getParentDirectoryPath(eq("/usr/bin"))).thenReturn("/usr");
    // Both archive and package markers exist for the same directory.
    when(storageMock.exists(eq("/usr/share/java/confluent-common"))).thenReturn(true);
    when(storageMock.exists(eq("/usr/bin/connect-distributed"))).thenReturn(true);

    Pair<Installation, String> installation = new PlatformInspector(storageMock, runtimeMock).detectInstallation();

    // The package type and the "/" root are expected, not an archive at /usr.
    assertEquals(InstallationType.PACKAGE, installation.getKey().getInstallationType());
    assertEquals("/", installation.getKey().getInstallationPath());
  }

  /**
   * Treats an empty variable the same as an unset one and falls back to defaultValue.
   */
  private String getEnvVar(String name, String defaultValue) {
    String value = System.getenv(name);
    return value != null && !value.isEmpty() ? value : defaultValue;
  }

  /**
   * Scripted InputStream.read: the first call delivers the whole output at once, and later calls
   * report end of stream, so a read loop ends after two calls.
   */
  private class ProcessOutputAnswer implements Answer {

    private final byte[] bytes;
    /**
     * Set after the first delivery; each test makes its own instance, so the state is not shared.
     */
    public boolean endOfStream;

    public ProcessOutputAnswer(byte[] bytes) {
      this.bytes = bytes;
    }

    @Override
    public Object answer(InvocationOnMock invocation) {
      // Argument 0 is the caller's destination buffer, filled in place just as a real read would
      // fill it.
      byte[] buffer = invocation.getArgument(0);
      if (!endOfStream) {
        // The buffer must hold at least bytes.length bytes; otherwise arraycopy throws
        // IndexOutOfBoundsException.
        System.arraycopy(bytes, 0, buffer, 0, bytes.length);
        endOfStream = true;
        return bytes.length;
      }
      // -1 is the InputStream end-of-stream value, also returned for every call after the first.
      return -1;
    }
  }

}
