// Stand-in for the host platform: a tree whose nodes have any number of children, in the order added.
package com.pelnelio.ss.framework.uc.core.api.tree;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

public final class NTreeMutable<T> implements TreeMutable<T> {

    private final T data;
    private final NTreeMutable<T> parent;
    private final List<NTreeMutable<T>> children = new ArrayList<>();

    public NTreeMutable(T root) {
        this(root, null);
    }

    private NTreeMutable(T data, NTreeMutable<T> parent) {
        this.data = data;
        this.parent = parent;
    }

    @Override
    public T get() {
        return data;
    }

    @Override
    public TreeMutable<T> add(T childData) {
        NTreeMutable<T> child = new NTreeMutable<>(childData, this);
        children.add(child);
        return child;
    }

    @Override
    public Stream<TreeMutable<T>> parents() {
        return Stream.<TreeMutable<T>>iterate(this, node -> node != null, node -> ((NTreeMutable<T>) node).parent);
    }

    @Override
    public Iterator<T> iterator() {
        List<T> preOrder = new ArrayList<>();
        collect(preOrder);
        return preOrder.iterator();
    }

    private void collect(List<T> into) {
        into.add(data);
        children.forEach(child -> child.collect(into));
    }
}
