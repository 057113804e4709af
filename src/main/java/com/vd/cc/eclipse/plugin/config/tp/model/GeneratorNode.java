/*
 * Rates one generator of a project from the workspace state of its model files, its own and the
 * parent project's together. The status bits and the single message depend on whether those files
 * are set and exist, and on whether error markers sit on them. The error, warning and info lists
 * are built from problem markers once and then cached in inherited fields. runNode only checks
 * preconditions, and getRule turns the same files into the scheduling rule for the node's job.
 */
package com.vd.cc.eclipse.plugin.config.tp.model;

import com.vd.cc.eclipse.plugin.Activator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.MultiRule;
import org.jenerateit.util.StringTools;
import org.w3c.dom.Element;

/**
 * A generator of a project. Its model files are its own modellocation files and those of its
 * project; its messages are the problem markers on them.
 */
public class GeneratorNode extends ServerReferenceNode<ProjectNode, IdNameNode<?, ?>> {

	public GeneratorNode(ProjectNode parent, Element node) {
		super(parent, node);
	}

	private Set<IFile> getModelFiles() {
		// The generator's own files come first, then the project's; a file listed in both is kept
		// once.
		Set<IFile> files = new LinkedHashSet<>(this.getModelLocations());
		files.addAll(this.getParent().getModelLocations());
		return files;
	}

	@Override
	public int getStatus() {
		// 2 means failed, 0x10 means it can run and 1 means it is ready
		int status = 0;
		// getErrorMessages fills the error cache, so a marker added later does not set this bit
		// until the cached list is dropped.
		if (this.getError() != null || this.getErrorMessages() > 0) {
			status |= 2;
		}
		Set<IFile> files = this.getModelFiles();
		if (!files.isEmpty()) {
			status |= 0x10;
			// Example: a single model location /P/none.xml that does not exist gives 0x10 without
			// 1; no locations at all gives 0.
			if (files.stream().allMatch(IFile::exists)) {
				status |= 1;
			}
		}
		return status;
	}

	@Override
	public Collection<String> getMessages() {
		List<String> result = new ArrayList<String>();
		int status = this.getStatus();
		if ((status & 0x10) == 0) {
			result.add(Messages.GeneratorNode_0);
		} else if ((status & 1) == 0) {
			result.add(Messages.GeneratorNode_1);
		}
		return result;
	}

	@Override
	public void runNode(SubMonitor monitor) throws Exception {
		if (this.getParent().getRemoteProject() == null) {
			throw new CoreException(new Status(IStatus.ERROR, "com.vd.cc-eclipse-plugin", "Start a job with not remote project set"));
		}
		// Only the 0x10 bit is checked, so model files that are missing do not stop the run.
		if ((this.getStatus() & 0x10) == 0) {
			throw new CoreException(new Status(IStatus.ERROR, "com.vd.cc-eclipse-plugin", "Start a job on generator which is not ready"));
		}
		monitor.worked(1);
	}

	/**
	 * The messages of the problem markers of the given severity on the existing model files, each
	 * followed by the file's path and the marker's line.
	 */
	private List<String> getMarkerMessages(int severity) {
		List<String> result = new ArrayList<>();
		for (IFile file : this.getModelFiles()) {
			// findMarkers throws for a resource that does not exist, so missing files are skipped
			// instead.
			if (!file.exists()) continue;
			try {
				for (IMarker marker : file.findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_ZERO)) {
					if (marker.getAttribute(IMarker.SEVERITY, -1) == severity) {
						int line = marker.getAttribute(IMarker.LINE_NUMBER, -1);
						result.add(marker.getAttribute(IMarker.MESSAGE, "") + StringTools.NEWLINE + file.getFullPath() + (line < 0 ? "" : ":" + line));
					}
				}
			} catch (CoreException e) {
				// A failing file is logged and skipped; the markers of the other files are still
				// collected.
				Activator.getDefault().getLog().log(e.getStatus());
			}
		}
		return result;
	}

	@Override
	public List<String> getErrors() {
		// Computed on the first call and then returned unchanged; each of the three getters fills
		// its own field.
		if (this.errors == null) {
			this.errors = getMarkerMessages(IMarker.SEVERITY_ERROR);
		}
		return this.errors;
	}

	@Override
	public List<String> getWarnings() {
		if (this.warnings == null) {
			this.warnings = getMarkerMessages(IMarker.SEVERITY_WARNING);
		}
		return this.warnings;
	}

	@Override
	public List<String> getInfos() {
		if (this.infos == null) {
			this.infos = getMarkerMessages(IMarker.SEVERITY_INFO);
		}
		return this.infos;
	}

	public int getErrorMessages() {
		return this.getErrors().size();
	}

	public int getWarningMessages() {
		return this.getWarnings().size();
	}

	public int getInfoMessages() {
		return this.getInfos().size();
	}

	@Override
	public boolean hasMessages() {
		return getErrorMessages() > 0 || getWarningMessages() > 0 || getInfoMessages() > 0;
	}

	@Override
	public ISchedulingRule getRule() {
		Set<IFile> files = this.getModelFiles();
		// Null leaves the job without a rule; otherwise jobs whose rules share one of these files
		// do not run at the same time.
		if (files.isEmpty()) return null;
		return new MultiRule(files.toArray(new ISchedulingRule[files.size()]));
	}
}
