/*
 * Read-only view shared by the configuration tree nodes: parent and children, a status bit set and
 * the user-facing messages.
 */
package com.vd.cc.eclipse.plugin.config.tp.model;

import java.util.Collection;
import java.util.List;

/**
 * A node of the configuration tree with its parent, its children, its status bits and its
 * messages.
 */
public interface BaseConfigurationNodeI<P, C> {

	P getParent();

	List<C> getChildren();

	int getStatus();

	Collection<String> getMessages();

	boolean hasMessages();
}
