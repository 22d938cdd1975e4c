// Stand-in for the host platform: a tree node that can grow; iterating gives the data of its subtree in pre-order.
package com.pelnelio.ss.framework.uc.core.api.tree;

import java.util.stream.Stream;

public interface TreeMutable<T> extends Iterable<T> {

    T get();

    /** Adds a child holding data and returns it. */
    TreeMutable<T> add(T data);

    /** This node and its ancestors, up to the root. */
    Stream<TreeMutable<T>> parents();
}
