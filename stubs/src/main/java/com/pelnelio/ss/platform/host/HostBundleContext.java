// Stand-in for the host platform: the OSGi bundle context of the CLI bundle.
package com.pelnelio.ss.platform.host;

import java.io.File;
import java.io.InputStream;
import java.util.Collection;
import java.util.Dictionary;
import java.util.List;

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

/**
 * Properties are the JVM's system properties (the launcher passes them as -D arguments). The stand-in runs the
 * program from a plain class path, so no bundles are installed; it has no service registry.
 */
final class HostBundleContext implements BundleContext {

  @Override
  public String getProperty(String key) {
    return System.getProperty(key);
  }

  @Override
  public Bundle[] getBundles() {
    return new Bundle[0];
  }

  @Override
  public Bundle getBundle() {
    return null;
  }

  @Override
  public Bundle getBundle(long id) {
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

  private static UnsupportedOperationException unsupported() {
    return new UnsupportedOperationException("stand-in: the host has no OSGi framework");
  }
}
