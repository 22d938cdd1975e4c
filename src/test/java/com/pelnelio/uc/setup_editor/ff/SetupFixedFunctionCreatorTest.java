/*
 * Builds a minimal SDK in a temp folder whose pack folder holds one adapter pack with a single
 * version function, registers it, then takes the fixed function SetupFixedFunctionCreator makes
 * for that pack. The function's UI is opened on a blank configuration in a real SWT shell, and the
 * label texts it shows are collected. Generation must return a bucket. The test runs only where
 * DISPLAY is set.
 */
package com.pelnelio.uc.setup_editor.ff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.ember.workbench.fixed_device.IFixedFunction;
import com.ember.workbench.fixed_device.IFixedFunctionConfiguration;
import com.ember.workbench.fixed_device.RichFixedFunction;
import com.pelnelio.ss.platform.api.sdk.core.SDK;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfEnvironmentVariable;
import org.junit.jupiter.api.io.TempDir;

/** The workbench host's part: the setup of an SDK's adapter pack, opened through the plug-in in an SWT window. */
@EnabledIfEnvironmentVariable(named = "DISPLAY", matches = ".+")
class SetupFixedFunctionCreatorTest {

  @TempDir
  Path sdk;

  @Test
  void hostOpensAndGeneratesAnAdapterPackSetup() throws Exception {
    Files.writeString(sdk.resolve(".properties"), "id=ffsdk\nversion=1.0.0\n");
    Files.writeString(Files.createDirectories(sdk.resolve("pack")).resolve("apack.json"),
        "{\"id\": \"ffpack\", \"label\": \"FF pack\", \"functions\": [{\"type\": \"version\", \"arguments\": [\"full\"], \"command\": [\"true\"]}]}");
    // detectInDirectory returns an array of descriptors and the first is registered, so the folder
    // must yield at least one.
    SDK.manager().registerDescriptor(SDK.manager().detectInDirectory(sdk.toFile(), false, null)[0]);

    List<RichFixedFunction> functions = new SetupFixedFunctionCreator().createFixedFunctions();
    // The label is "Configuration: " followed by apack_ and the pack's id; orElseThrow fails the
    // test if the creator made no such function.
    IFixedFunction function = functions.stream().filter(f -> f.label().equals("Configuration: apack_ffpack")).findFirst().orElseThrow().function();
    IFixedFunctionConfiguration config = function.createBlankConfiguration();

    Display display = new Display();
    Shell shell = new Shell(display);
    shell.setLayout(new FillLayout());
    function.createUI(shell, new FormToolkit(display)).setConfiguration(config);
    shell.open();
    // Processes one pending UI event after opening; the label texts are then read from the widgets
    // directly.
    display.readAndDispatch();
    // The shell holds the widget's composite, which holds the setup container; every child of that
    // container is expected to be a label, and any other widget there fails the cast.
    Composite setupContainer = (Composite) ((Composite) shell.getChildren()[0]).getChildren()[0];
    String texts = Arrays.stream(setupContainer.getChildren()).map(c -> ((Label) c).getText()).collect(Collectors.joining("\n"));
    assertNotNull(function.generate(config));
    // Disposing releases the SWT display, after generate has run.
    display.dispose();

    // The pack's label is followed by its folder in brackets, then the function's type and
    // argument on a line indented by two spaces.
    assertEquals("FF pack (" + sdk.resolve("pack") + ")\n  version full", texts);
  }
}
