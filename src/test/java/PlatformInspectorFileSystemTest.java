/*
 * Lays out a minimal archive in a temporary folder, with a bin folder, share/java/confluent-common
 * and one standard worker config. It then checks that detectInstallation reports the folder root
 * as an ARCHIVE and that detectConfigs finds that config.
 */
import io.confluent.connect.hub.io.FileSystemStorage;
import io.confluent.connect.hub.platform.Installation;
import io.confluent.connect.hub.platform.InstallationType;
import io.confluent.connect.hub.platform.PlatformInspector;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * PlatformInspector on the local file system and the real shell, against an archive laid out in a
 * temporary folder.
 */
public class PlatformInspectorFileSystemTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void testDetectArchiveAndItsConfig() throws IOException {
    final File root = folder.getRoot();
    // The bin folder holds no connect-distributed file, so the package check fails and detection
    // falls through to the archive marker under bin's parent.
    final File bin = folder.newFolder("bin");
    folder.newFolder("share", "java", "confluent-common");
    folder.newFolder("etc", "kafka");
    final File config = folder.newFile("etc/kafka/connect-distributed.properties");
    // detectInstallation reads this JVM-wide property, so it must be set before that call.
    System.setProperty("bin.abs.path", bin.getPath());

    final PlatformInspector inspector = new PlatformInspector(new FileSystemStorage(), Runtime.getRuntime());
    final Installation installation = inspector.detectInstallation().getKey();

    assertEquals(InstallationType.ARCHIVE, installation.getInstallationType());
    // The installation path is the parent of bin, which is the temporary folder root itself.
    assertEquals(root.getPath(), installation.getInstallationPath());
    // The config is found as root plus /etc/kafka/connect-distributed.properties. This call also
    // runs ps through /bin/bash and throws if it fails, so the test needs a shell.
    assertTrue(inspector.detectConfigs(installation).stream().map(Pair::getRight)
        .anyMatch(config.getPath()::equals));
  }
}
