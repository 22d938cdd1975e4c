// Stand-in for the host platform: an installed OSGi bundle, known by its symbolic name and version.
package com.pelnelio.ss.platform.host;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.Version;

/** A bundle of the installation's list (configuration/config.ini); it has no content of its own. */
final class HostBundle implements Bundle {

  private final long id;
  private final String symbolicName;
  private final Version version;

  HostBundle(long id, String symbolicName, Version version) {
    this.id = id;
    this.symbolicName = symbolicName;
    this.version = version;
  }

  @Override
  public String getSymbolicName() {
    return symbolicName;
  }

  @Override
  public Version getVersion() {
    return version;
  }

  @Override
  public long getBundleId() {
    return id;
  }

  @Override
  public int getState() {
    // Always ACTIVE in this stub, whereas an OSGi bundle reports its current lifecycle state.
    return ACTIVE;
  }

  @Override
  public int compareTo(Bundle other) {
    return Long.compare(id, other.getBundleId());
  }

  @Override
  public void start(int options) {
    throw unsupported();
  }

  @Override
  public void start() {
    throw unsupported();
  }

  @Override
  public void stop(int options) {
    throw unsupported();
  }

  @Override
  public void stop() {
    throw unsupported();
  }

  @Override
  public void update(InputStream input) {
    throw unsupported();
  }

  @Override
  public void update() {
    throw unsupported();
  }

  @Override
  public void uninstall() {
    throw unsupported();
  }

  @Override
  public Dictionary<String, String> getHeaders() {
    // An OSGi bundle returns its manifest headers here; this stub throws.
    throw unsupported();
  }

  @Override
  public Dictionary<String, String> getHeaders(String locale) {
    throw unsupported();
  }

  @Override
  public String getLocation() {
    throw unsupported();
  }

  @Override
  public ServiceReference<?>[] getRegisteredServices() {
    throw unsupported();
  }

  @Override
  public ServiceReference<?>[] getServicesInUse() {
    throw unsupported();
  }

  @Override
  public boolean hasPermission(Object permission) {
    throw unsupported();
  }

  @Override
  public URL getResource(String name) {
    throw unsupported();
  }

  @Override
  public Class<?> loadClass(String name) {
    throw unsupported();
  }

  @Override
  public Enumeration<URL> getResources(String name) {
    throw unsupported();
  }

  @Override
  public Enumeration<String> getEntryPaths(String path) {
    throw unsupported();
  }

  @Override
  public URL getEntry(String path) {
    throw unsupported();
  }

  @Override
  public long getLastModified() {
    throw unsupported();
  }

  @Override
  public Enumeration<URL> findEntries(String path, String filePattern, boolean recurse) {
    throw unsupported();
  }

  @Override
  public BundleContext getBundleContext() {
    throw unsupported();
  }

  @Override
  public Map<X509Certificate, List<X509Certificate>> getSignerCertificates(int signersType) {
    throw unsupported();
  }

  @Override
  public <A> A adapt(Class<A> type) {
    throw unsupported();
  }

  @Override
  public File getDataFile(String filename) {
    throw unsupported();
  }

  /**
   * Each lifecycle, header, resource, service and context call of this stub throws this, where an
   * OSGi bundle would act or return its data.
   */
  private static UnsupportedOperationException unsupported() {
    return new UnsupportedOperationException("stand-in: the host's bundles have no content");
  }
}
