package io.confluent.connect.hub.platform;

/**
 * How the platform was installed: extracted from an archive, or from the system's packages.
 */
public enum InstallationType {
  ARCHIVE,
  PACKAGE
}
