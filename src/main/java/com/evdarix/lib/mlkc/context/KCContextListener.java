package com.evdarix.lib.mlkc.context;

/**
 * Marker of the objects registered on a {@link KCContext}. Each operation declares its own
 * ContextListener extending this one; the context keeps them all and the operations pick theirs.
 */
public interface KCContextListener {
}
