/*
 * Base class for configuration nodes that run as server jobs. The constructor turns each direct
 * "modellocation" child element into a workspace IFile, mapped to its DOM element.
 * setModelLocations later keeps that map and the DOM in step by appending and removing elements.
 * The node also holds an error plus lazily built info, warning and error lists, which subclasses
 * fill. clear() resets these and recurses into children that are themselves ServerReferenceNodes.
 */
package com.vd.cc.eclipse.plugin.config.tp.model;

import com.vd.cc.eclipse.plugin.Activator;

import java.net.URI;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class ServerReferenceNode<P extends IdNameNode<?, ?>, C extends IdNameNode<?, ?>> extends IdNameNode<P, C> implements JenerateITServerJobI<P, C> {

	private Throwable error = null;
	
	protected List<String> infos = null;
	protected List<String> warnings = null;
	protected List<String> errors = null;
	
	/**
	 * Maps each model file to the DOM element that describes it, so that a file can later be
	 * removed from the document. The LinkedHashMap keeps document order.
	 */
	private final Map<IFile, Node> modelLocations = new LinkedHashMap<>();
	
	public ServerReferenceNode(P parent, Element node) {
		super(parent, node);
		NodeList childs = node.getChildNodes();
		for (int i = 0; i < childs.getLength(); i++) {
			Node child = childs.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE && "modellocation".compareTo(child.getNodeName()) == 0) {
				try {
					// The element text becomes the path of a file URI. java.net.URI rejects a path
					// that does not start with "/" when a scheme is given, and that failure lands
					// in the catch below.
					URI uri = new URI("file", null, child.getTextContent(), null);
					IFile file = ResourcesPlugin.getWorkspace().getRoot().getFile(URIUtil.toPath(uri));
					this.modelLocations.put(file, child);
				} catch(Throwable t) {
					// A bad entry is logged and skipped; reading of the remaining elements
					// continues.
					Activator.getDefault().getLog().log(new Status(IStatus.ERROR, "com.vd.cc-eclipse-plugin", "Error while read model locattion '" + child.toString() + "'", t));
				}
			}
		}
	}
	

	@Override
	final public void schedule() {
		// Each call creates and schedules a new job for this node.
		new JenerateITServerJob(this).schedule();
	}
	
	
	@Override
	final public void reset() {
		clear();
	}

	@Override
	final public void clear() {
		this.error = null;
		this.infos = null;
		this.warnings = null;
		this.errors = null;
		// Only children that are ServerReferenceNodes are cleared, but that is applied recursively
		// down the tree.
		for (C c : this.getChildren()) {
			if (ServerReferenceNode.class.isInstance(c)) {
				ServerReferenceNode.class.cast(c).clear();
			}
		}
	}
	
	/**
	 * @return the error
	 */
	@Override
	final public Throwable getError() {
		return error;
	}
	
	/**
	 * @param error the error to set
	 */
	public final void setError(Throwable error) {
		this.error = error;
	}
	

	public Set<IFile> getModelLocations() {
		// Returns a read-only view, so later changes through setModelLocations show through it.
		return Collections.unmodifiableSet(this.modelLocations.keySet());
	}
	
	public void setModelLocations(Set<IFile> modelLocations) {
		// For example, if the current files are {a, b} and the argument is {b, c}, then c is
		// inserted and a is removed. A null or empty argument removes every current file.
		Set<IFile> filesToInsert = new LinkedHashSet<IFile>();
		Set<IFile> filesToRemove = new LinkedHashSet<IFile>(this.modelLocations.keySet());
		if (modelLocations != null && ! modelLocations.isEmpty()) {
			filesToInsert.addAll(modelLocations);
			filesToRemove.removeAll(modelLocations);
		}
		
		// add only files which are not yet contained in modelLocations
		filesToInsert.removeAll(this.modelLocations.keySet());
		for (IFile f : filesToInsert) {
			Element e = this.node.getOwnerDocument().createElement("modellocation");
			// The device is dropped and the segments are joined with a leading "/", giving text
			// such as /proj/dir/file. This is the absolute form that the constructor parses back
			// into a file URI.
			IPath path = f.getFullPath().setDevice(null);
			StringBuffer sb = new StringBuffer();
			for (String seg : path.segments()) {
				sb.append("/").append(seg);
			}
			e.setTextContent(sb.toString());
			this.node.appendChild(e);
			this.modelLocations.put(f, e);
		}
		
		// Elements which are contained in filesToRemove will be removed
		for (IFile f : filesToRemove) {
			// Each tracked element is a direct child of node, whether read in the constructor or
			// appended above, so removeChild finds it.
			this.node.removeChild(this.modelLocations.get(f));
			this.modelLocations.remove(f);
		}
	}
	
}
