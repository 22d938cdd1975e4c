// Stand-in for the host platform: the selections that solve a decision tree, under the older package layout.
package com.pelnelio.ss.framework.uc.core.resolve;

import java.util.stream.Stream;

public final class Solution {

    private Solution() {
    }

    /** The choices of the tree that have only one option (the name's spelling is the host's). */
    public static Solution unambigiousSolution(UcDecisionTree tree) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    public Stream<AutoSelect> solutions() {
        throw new UnsupportedOperationException("stand-in: not yet");
    }
}
