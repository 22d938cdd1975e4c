/*
 * Pairs an SDK location with its descriptor, which may be null. realSdk asks the SDK manager on
 * each call and returns nothing cached.
 */
package com.pelnelio.uc.cli.internal.model;

import com.pelnelio.ss.platform.api.sdk.core.ISDK;
import com.pelnelio.ss.platform.api.sdk.core.ISDKDescriptor;
import com.pelnelio.ss.platform.api.sdk.core.SDK;

import java.nio.file.Path;
import java.util.Optional;

public class SdkDescriptorWithPath
{
  private final Path sdkLocation;
  private final ISDKDescriptor sdkDescriptor;

  public SdkDescriptorWithPath(Path sdkLocation, ISDKDescriptor sdkDescriptor)
  {
    this.sdkLocation = sdkLocation;
    this.sdkDescriptor = sdkDescriptor;
  }

  public Path sdkLocation()
  {
    return sdkLocation;
  }

  public Optional<ISDKDescriptor> sdkDescriptor()
  {
    return Optional.ofNullable(sdkDescriptor);
  }

  public Optional<ISDK> realSdk()
  {
    // The result is empty whenever the manager returns null for this descriptor.
    return Optional.ofNullable(SDK.manager().find(sdkDescriptor));
  }
}
