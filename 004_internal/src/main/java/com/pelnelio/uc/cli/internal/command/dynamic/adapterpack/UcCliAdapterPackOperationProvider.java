/*
 * Supplies one UcCliAdapterPackOperation per adapter pack available for the SDK named on the
 * command line. It resolves the SDK id from the arguments, asks each advanced configurator that
 * casts to IAdapterPackAc for that SDK's pack, and wraps each pack it finds.
 */
package com.pelnelio.uc.cli.internal.command.dynamic.adapterpack;

import com.pelnelio.java.utils.function.Caster;
import com.pelnelio.ss.framework.uc.api.core.IAdapterPackAc;
import com.pelnelio.ss.framework.uc.core.api.setup.UcSetupModel;
import com.pelnelio.ss.platform.api.descriptor.core.IDescribableVersionedEntity;
import com.pelnelio.uc.cli.internal.command.UcCliOperation;
import com.pelnelio.uc.cli.internal.command.dynamic.IUcCliOperationProvider;
import com.pelnelio.uc.cli.internal.command.mixin.CliSdk;
import com.pelnelio.uc.cli.internal.model.ICliOutput;
import com.pelnelio.uc.cli.internal.model.SdkDescriptorWithPath;

import java.util.Collection;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Read access to currently loaded adapter packs with the added
 * {@link com.pelnelio.uc.cli.internal.command.dynamic.adapterpack.UcCliAdapterPackOperationProvider#CLI_COMPATIBILITY} tag, that
 * can be used for CLI dynamic sub-commanding.
 */
public class UcCliAdapterPackOperationProvider implements IUcCliOperationProvider {

  /**
   * Compared with each function's compatibility value in UcCliAdapterPackOperation to decide which
   * functions become subcommands.
   */
  public static final String CLI_COMPATIBILITY = "uc_cli";

  @Override
  public Collection<UcCliOperation> subOperations(String[] args, ICliOutput feedback) {

    String sdkId = checkSdkLoading(args, feedback);

    // Configurators whose cast gives null are skipped, and so are configurators that return no
    // pack for this SDK.
    return UcSetupModel
        .instance()
        .advancedConfigurators()
        .stream()
        .map(Caster.with(IAdapterPackAc.class)::cast)
        .filter(Objects::nonNull)
        .map(p -> p.apack(sdkId))
        .filter(Objects::nonNull)
        .map(UcCliAdapterPackOperation::new)
        .collect(Collectors.toSet());
  }

  private String checkSdkLoading(String[] args, ICliOutput feedback) {
    // When no SDK loads, or the loaded descriptor has no real SDK, the fixed id %none% is passed
    // to the configurators instead.
    return CliSdk.loadSdk(args, feedback)
                 .flatMap(SdkDescriptorWithPath::realSdk)
                 .map(IDescribableVersionedEntity::getId)
                 .orElse("%none%");
  }
}
