// Stand-in for the host platform: the page of a fixed function (SWT Composite already has setFocus, dispose, setEnabled).
package com.ember.workbench.fixed_device;

public interface IFixedFunctionWidget {

    void setConfiguration(IFixedFunctionConfiguration config);

    boolean setFocus();

    void dispose();

    void setEnabled(boolean enabled);

    void setSaved();
}
