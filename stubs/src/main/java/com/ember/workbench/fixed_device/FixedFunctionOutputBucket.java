// Stand-in for the host platform: the outputs of a fixed function's generation.
package com.ember.workbench.fixed_device;

import com.pelnelio.core.util.generation.IContentBucket;

public class FixedFunctionOutputBucket implements IContentBucket {

    private final FixedFunctionOutput[] outputs;

    public FixedFunctionOutputBucket(FixedFunctionOutput[] outputs) {
        this.outputs = outputs;
    }
}
