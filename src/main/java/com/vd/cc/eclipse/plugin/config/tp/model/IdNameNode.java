/*
 * Holds the parsed XML element and links each node into its parent's child list at construction,
 * so building a tree only needs constructing nodes parent first.
 */
package com.vd.cc.eclipse.plugin.config.tp.model;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Base of the configuration nodes: the XML element read, the parent and the children. A new node
 * adds itself to its parent's children.
 */
public abstract class IdNameNode<P extends IdNameNode<?, ?>, C extends IdNameNode<?, ?>> implements BaseConfigurationNodeI<P, C> {

	protected final Element node;
	private final P parent;
	private final List<C> children = new ArrayList<>();

	@SuppressWarnings("unchecked")
	public IdNameNode(P parent, Element node) {
		this.parent = parent;
		this.node = node;
		if (parent != null) {
			((List<Object>) parent.getChildren()).add(this);
		}
	}

	@Override
	public P getParent() {
		return parent;
	}

	@Override
	public List<C> getChildren() {
		return children;
	}
}
