/*
 * Models a project element of an XML configuration and builds one GeneratorNode child for each
 * direct child element whose tag equals GeneratorNode's simple class name. Status and message
 * queries combine two inputs: whether a remote Project has been supplied through setRemoteProject,
 * and the status of each generator child. The info, warning and error lists are gathered from the
 * children on first request and cached in the inherited fields. They stay cached until clear() in
 * ServerReferenceNode nulls them. getRule merges the children's scheduling rules, so a job for the
 * project is constrained by every generator's rule.
 */
package com.vd.cc.eclipse.plugin.config.tp.model;

import com.vd.communication.data.Project;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.MultiRule;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ProjectNode  extends ServerReferenceNode<IdNameNode<?, ?>, GeneratorNode> {
	
	private Project remoteProject = null;

	public ProjectNode(Element node) throws IllegalArgumentException {
		// A project is created with a null parent, which is where getRootNode's upward walk ends.
		super(null, node);
		NodeList childs = node.getChildNodes();
		for (int i = 0; i < childs.getLength(); i++) {
			Node n = childs.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE && GeneratorNode.class.getSimpleName().compareTo(n.getNodeName()) == 0) {
				// The new generator is not assigned to anything here; the only link made is the
				// parent reference passed in.
				new GeneratorNode(this, Element.class.cast(n));
			}
		}
	}

	
	@Override
	public int getStatus() {
		// Bits are OR-ed together from the children. For example, with generator statuses 1, 1 and
		// 2 the loop sets 0x10 and 4, and neither "all" test below matches, giving 0x14. With no
		// children both counts are 0 and equal the size, so the result is 3.
		int status = 0;
		if (this.remoteProject != null) {
			int generatorOkAmount = 0;
			int generatorErrorAmount = 0;
			for (GeneratorNode generator : this.getChildren()) {
				int generatorStatus = generator.getStatus();
				// Bit 2 is tested first, so a generator carrying both 2 and 1 is counted only as
				// an error. A generator with none of bits 2, 1 or 0x10 adds nothing.
				if ((generatorStatus & 2) != 0) {
					generatorErrorAmount++;
					status |= 4;
				} else if ((generatorStatus & 1) != 0) {
					generatorOkAmount++;
					status |= 0x10;
				} else if ((generatorStatus & 0x10) != 0) {
					status |= 0x10;
				}
			}
			
			// check if all targets have generator targets available
			if (this.getChildren().size() == generatorOkAmount) {
				status |= 1;
			}
			
			// check if all targets have generator target not available
			if (this.getChildren().size() == generatorErrorAmount) {
				status |= 2;
			}
			
		} else {
			// Without a remote project the children are not inspected at all, and the result is
			// exactly 2.
			status |= 2;
			return status;
		}
		return status;
	}
	

	@Override
	public Collection<String> getMessages() {
		List<String> result = new ArrayList<String>();
		if (this.remoteProject == null) {
			result.add(Messages.ProjectNode_0);
		}
		
		// Any generator lacking bit 1 is counted, including those whose status is 0 or only 0x10,
		// so both messages can be returned together.
		int invalid = 0;
		for (GeneratorNode generator : this.getChildren()) {
			if ((generator.getStatus() & 1) == 0) {
				invalid++;
			}
		}
		if (invalid > 0) {
			result.add(Messages.ProjectNode_1);
		}
		return result;
	}

	
	/**
	 * Walks the parent chain recursively and returns the first ProjectNode found, or null when
	 * there is none. The node must not be null, and each parent must be a BaseConfigurationNodeI
	 * or the cast fails.
	 */
	public static final ProjectNode getRootNode(BaseConfigurationNodeI<?, ?> node) {
		if (ProjectNode.class.isInstance(node)) {
			return ProjectNode.class.cast(node);
		} else if (node.getParent() != null) {
			return getRootNode(BaseConfigurationNodeI.class.cast(node.getParent()));
		}
		
		return null;
	}

	@Override
	public void runNode(SubMonitor monitor) throws Exception {
		// Both preconditions are checked before any work is reported: a remote project must be
		// set, and getStatus must yield bit 0x10.
		if (this.remoteProject == null) {
			throw new CoreException(new Status(IStatus.ERROR, "com.vd.cc-eclipse-plugin", "Start a job with not remote project set"));
		}
		if ((this.getStatus() & 0x10) == 0) {
			throw new CoreException(new Status(IStatus.ERROR, "com.vd.cc-eclipse-plugin", "Start a job on project which is not ready"));
		}
		
		monitor.worked(1);
		
	}
	
	
	/**
	 * @return the remoteProject
	 */
	public Project getRemoteProject() {
		return remoteProject;
	}
	
	/**
	 * @param remoteProject the remoteProject to set
	 */
	public void setRemoteProject(Project remoteProject) {
		this.remoteProject = remoteProject;
	}
	
	@Override
	public boolean hasMessages() {
		// Only the children are consulted; the project's own missing-remote-project message is not
		// counted.
		for (GeneratorNode gn : this.getChildren()) {
			if (gn.hasMessages()) return true;
		}
		return false;
	}


	@Override
	public List<String> getInfos() {
		// The list is built once and then returned as is, so changes to the children are not
		// reflected until clear() resets the field to null.
		if (this.infos == null) {
			this.infos = new ArrayList<String>();
			for (GeneratorNode generator : this.getChildren()) {
				this.infos.addAll(generator.getInfos());
			}
		}
		return this.infos;
	}


	@Override
	public List<String> getWarnings() {
		if (this.warnings == null) {
			this.warnings = new ArrayList<String>();
			for (GeneratorNode generator : this.getChildren()) {
				this.warnings.addAll(generator.getWarnings());
			}
		}
		return this.warnings;
	}


	@Override
	public List<String> getErrors() {
		if (this.errors == null) {
			this.errors = new ArrayList<>();
			for (GeneratorNode generator : this.getChildren()) {
				this.errors.addAll(generator.getErrors());
			}
		}
		return this.errors;
	}
	
	public boolean hasErrors() {
		// True if this node has its own error, or if any child has an error object or a positive
		// error-message count.
		if (this.getError() != null) return true;
		for (GeneratorNode gn : this.getChildren()) {
			if (gn.getError() != null) return true;
			if (gn.getErrorMessages() > 0) return true;
		}
		return false;
	}


	@Override
	public ISchedulingRule getRule() {
		// The set drops rules that are equal to one another. When no child supplies a rule, null
		// is returned instead of an empty MultiRule.
		Set<ISchedulingRule> rules = new HashSet<>();
		for (GeneratorNode child : this.getChildren()) {
			ISchedulingRule childRule = child.getRule();
			if (childRule != null) rules.add(childRule);
		}
		if (rules.isEmpty()) return null;
		return new MultiRule(rules.toArray(new ISchedulingRule[rules.size()]));
	}
}
