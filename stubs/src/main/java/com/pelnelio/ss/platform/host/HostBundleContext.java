// Stand-in for the host platform: the OSGi bundle context of the CLI bundle.
package com.pelnelio.ss.platform.host;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Dictionary;
import java.util.List;
import java.util.Properties;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleListener;
import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceObjects;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.Version;

/**
 * Properties are the JVM's system properties (the launcher passes them as -D arguments). The installed bundles are
 * those the installation's configuration/config.ini lists (osgi.bundles, all of version host.bundles.version); the
 * installation is the folder of the system property osgi.install.area, which the native launcher sets. A full host
 * also has the launcher product's bundle. It has no service registry.
 */
final class HostBundleContext implements BundleContext {

  /** The bundle of the full host's (Simplicity Studio's) launcher product */
  static final String LAUNCHER_PRODUCT = "com.pelnelio.ss.tool.launcher.product";

  private final Bundle[] bundles;

  /**
   * @param fullHost
   *          whether this is the full host, which has the launcher product's bundle too
   * @throws IOException
   *           if the installation's configuration cannot be read
   */
  HostBundleContext(boolean fullHost) throws IOException {
    final List<Bundle> installed = new ArrayList<>();
    final String installArea = System.getProperty("osgi.install.area");
    if (installArea != null) {
      final Properties config = new Properties();
      try (Reader reader = Files.newBufferedReader(Path.of(installArea, "configuration", "config.ini"))) {
        config.load(reader);
      }
      final Version version = Version.parseVersion(config.getProperty("host.bundles.version"));
      final List<String> names = new ArrayList<>(Arrays.asList(config.getProperty("osgi.bundles", "").split(",")));
      if (fullHost) {
        names.add(LAUNCHER_PRODUCT);
      }
      for (String name : names) {
        if (!name.isBlank()) {
          // Ids count from 1 and each name is the trimmed entry as written; an OSGi framework also
          // lists its system bundle with id 0, and Equinox strips @start-level and :start suffixes
          // from osgi.bundles entries, which stay in the name here.
          installed.add(new HostBundle(installed.size() + 1, name.trim(), version));
        }
      }
    }
    this.bundles = installed.toArray(new Bundle[0]);
  }

  @Override
  public String getProperty(String key) {
    return System.getProperty(key);
  }

  @Override
  public Bundle[] getBundles() {
    return bundles.clone();
  }

  @Override
  public Bundle getBundle() {
    // Always null in this stub, unlike OSGi, where a context returns its own bundle.
    return null;
  }

  @Override
  public Bundle getBundle(long id) {
    // Null even for the ids 1 to n that getBundles hands out, unlike OSGi, which returns the
    // installed bundle with that id.
    return null;
  }

  @Override
  public Bundle getBundle(String location) {
    return null;
  }

  @Override
  public Bundle installBundle(String location, InputStream input) {
    throw unsupported();
  }

  @Override
  public Bundle installBundle(String location) {
    throw unsupported();
  }

  @Override
  public void addServiceListener(ServiceListener listener, String filter) {
    throw unsupported();
  }

  @Override
  public void addServiceListener(ServiceListener listener) {
    throw unsupported();
  }

  @Override
  public void removeServiceListener(ServiceListener listener) {
    throw unsupported();
  }

  @Override
  public void addBundleListener(BundleListener listener) {
    throw unsupported();
  }

  @Override
  public void removeBundleListener(BundleListener listener) {
    throw unsupported();
  }

  @Override
  public void addFrameworkListener(FrameworkListener listener) {
    throw unsupported();
  }

  @Override
  public void removeFrameworkListener(FrameworkListener listener) {
    throw unsupported();
  }

  @Override
  public ServiceRegistration<?> registerService(String[] clazzes, Object service, Dictionary<String, ?> properties) {
    throw unsupported();
  }

  @Override
  public ServiceRegistration<?> registerService(String clazz, Object service, Dictionary<String, ?> properties) {
    throw unsupported();
  }

  @Override
  public <S> ServiceRegistration<S> registerService(Class<S> clazz, S service, Dictionary<String, ?> properties) {
    throw unsupported();
  }

  @Override
  public <S> ServiceRegistration<S> registerService(Class<S> clazz, ServiceFactory<S> factory,
                                                    Dictionary<String, ?> properties)
  {
    throw unsupported();
  }

  @Override
  public ServiceReference<?>[] getServiceReferences(String clazz, String filter) {
    return null;
  }

  @Override
  public ServiceReference<?>[] getAllServiceReferences(String clazz, String filter) {
    return null;
  }

  @Override
  public ServiceReference<?> getServiceReference(String clazz) {
    return null;
  }

  @Override
  public <S> ServiceReference<S> getServiceReference(Class<S> clazz) {
    return null;
  }

  @Override
  public <S> Collection<ServiceReference<S>> getServiceReferences(Class<S> clazz, String filter) {
    return List.of();
  }

  @Override
  public <S> S getService(ServiceReference<S> reference) {
    return null;
  }

  @Override
  public boolean ungetService(ServiceReference<?> reference) {
    return false;
  }

  @Override
  public <S> ServiceObjects<S> getServiceObjects(ServiceReference<S> reference) {
    return null;
  }

  @Override
  public File getDataFile(String filename) {
    return null;
  }

  @Override
  public Filter createFilter(String filter) {
    throw unsupported();
  }

  /**
   * Listener, install, registration and filter calls all throw this, where OSGi would carry them
   * out.
   */
  private static UnsupportedOperationException unsupported() {
    return new UnsupportedOperationException("stand-in: the host has no OSGi framework");
  }
}
