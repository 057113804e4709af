/*
 * Adds what a runnable node needs: scheduling its job, resetting or clearing state, the last
 * error, the run step, the marker message lists and the scheduling rule.
 */
package com.vd.cc.eclipse.plugin.config.tp.model;

import java.util.List;

import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.ISchedulingRule;

/**
 * A configuration node that runs as a server job and keeps its error and messages.
 */
public interface JenerateITServerJobI<P, C> extends BaseConfigurationNodeI<P, C> {

	void schedule();

	void reset();

	void clear();

	Throwable getError();

	void runNode(SubMonitor monitor) throws Exception;

	List<String> getInfos();

	List<String> getWarnings();

	List<String> getErrors();

	ISchedulingRule getRule();
}
