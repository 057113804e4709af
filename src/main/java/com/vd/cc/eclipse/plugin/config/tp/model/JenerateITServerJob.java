/*
 * A job that resets a node, runs it, and turns a thrown exception into both the node's error and
 * an ERROR job result.
 */
package com.vd.cc.eclipse.plugin.config.tp.model;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Runs a node under the node's rule and keeps a failure as the node's error.
 */
public class JenerateITServerJob extends Job {

	private final ServerReferenceNode<?, ?> node;

	public JenerateITServerJob(ServerReferenceNode<?, ?> node) {
		super(Messages.JenerateITServerJob_0);
		this.node = node;
		// The rule is taken once here; model locations changed after construction do not change
		// it.
		this.setRule(node.getRule());
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		this.node.reset();
		try {
			this.node.runNode(SubMonitor.convert(monitor));
		} catch (Exception e) {
			this.node.setError(e);
			return new Status(IStatus.ERROR, "com.vd.cc-eclipse-plugin", e.getMessage(), e);
		}
		return Status.OK_STATUS;
	}
}
