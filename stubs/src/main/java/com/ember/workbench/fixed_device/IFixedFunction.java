// Stand-in for the host platform: a fixed function, which makes its configuration, its page and its output.
package com.ember.workbench.fixed_device;

import com.pelnelio.core.util.generation.IContentBucket;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;

public interface IFixedFunction {

    IFixedFunctionConfiguration createBlankConfiguration();

    IFixedFunctionWidget createUI(Composite parent, FormToolkit toolkit);

    IContentBucket generate(IFixedFunctionConfiguration config) throws Exception;
}
