// Stand-in for the host platform: the descriptor of a board.
package com.pelnelio.ss.platform.api.content.board.core;

import com.pelnelio.ss.platform.api.descriptor.core.IVersionedDescriptor;

public interface IBoardDescriptor extends IVersionedDescriptor {

    /** The ids of the parts the board can carry. */
    String[] getAllowedPartIds();
}
