/*
 * Runs the plug-in outside the IDE as a command-line tool. main starts the embedded framework on
 * the workspace folder and calls run through the plug-in's bundle, so run and everything it loads
 * come from the bundle's class loader. run imports the workspace folders as projects and reads the
 * configuration into a ProjectNode tree. It then applies the options, prints the nodes, runs the
 * project's server job and waits for it, and with a display runs the node once more through the
 * error dialog action. The workspace is saved last so that the created projects remain.
 */
package com.vd.cc.eclipse.plugin.example;

import com.vd.cc.eclipse.plugin.Host;
import com.vd.cc.eclipse.plugin.config.tp.model.GeneratorNode;
import com.vd.cc.eclipse.plugin.config.tp.model.JenerateITServerJob;
import com.vd.cc.eclipse.plugin.config.tp.model.ProjectNode;
import com.vd.cc.eclipse.plugin.config.tp.model.ServerReferenceNode;
import com.vd.cc.eclipse.plugin.dialog.CloudConnectorErrorDialog;
import com.vd.communication.data.Project;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.w3c.dom.Document;
import org.w3c.dom.ls.DOMImplementationLS;

/**
 * Does the host's part, what the Eclipse IDE and the plug-in's views would do: starts the plug-in
 * on a workspace folder, reads a configuration and runs it.
 * Arguments: WORKSPACE CONFIG.xml [--remote] [--model /PROJECT/FILE]...
 */
public class Start {

	public static void main(String[] args) {
		// Stays 1 unless run returns normally; an exception thrown by run arrives wrapped by
		// invoke and is printed.
		int code = 1;
		try {
			// the rest runs inside the plug-in's bundle
			Host.start(new File(args[0])).loadClass(Start.class.getName()).getMethod("run", String[].class).invoke(null, (Object) args);
			code = 0;
		} catch (Throwable t) {
			t.printStackTrace();
		}
		// Stopped in every case, and before exit, so that the plug-in's stop method saves its
		// dialog settings.
		Host.stop();
		System.exit(code);
	}

	public static void run(String[] args) throws Exception {
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		// Each visible folder directly under the workspace folder becomes an open project of the
		// same name; the refresh makes files already on disk visible as resources.
		for (File folder : new File(args[0]).listFiles(f -> f.isDirectory() && !f.getName().startsWith("."))) {
			IProject project = root.getProject(folder.getName());
			if (!project.exists()) project.create(null);
			project.open(null);
			project.refreshLocal(IResource.DEPTH_INFINITE, null);
		}
		Document config = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(args[1]));
		ProjectNode project = new ProjectNode(config.getDocumentElement());
		Set<IFile> models = new LinkedHashSet<>();
		// --model consumes the next argument as a workspace path such as /P/a.xml; a repeated path
		// is kept once, in first order.
		for (int i = 2; i < args.length; i++) {
			if ("--remote".equals(args[i])) project.setRemoteProject(new Project());
			if ("--model".equals(args[i])) models.add(root.getFile(new Path(args[++i])));
		}
		if (!models.isEmpty()) {
			project.setModelLocations(models);
			System.out.println(((DOMImplementationLS) config.getImplementation()).createLSSerializer().writeToString(config));
		}
		print("project", project);
		for (GeneratorNode generator : project.getChildren()) {
			print("generator", generator);
		}

		project.schedule();
		// find(null) matches every job, so the loop joins each server job scheduled so far.
		for (Job job : Job.getJobManager().find(null)) {
			if (job instanceof JenerateITServerJob) job.join();
		}
		System.out.println(project.getError() == null ? "job ended without an error" : "job ended with: " + project.getError());

		if (System.getenv("DISPLAY") != null) {
			new CloudConnectorErrorDialog.ErrorDialogAction(null, "Run", null, project) {
				@Override
				public void runWithThrows() throws Exception {
					project.reset();
					project.runNode(SubMonitor.convert(null));
				}
			}.run();
			if (project.getError() == null && project.hasMessages()) {
				CloudConnectorErrorDialog.openErrorDialog(null, project);
			}
		}
		ResourcesPlugin.getWorkspace().save(true, null);
	}

	static void print(String name, ServerReferenceNode<?, ?> node) {
		System.out.println(name + ": model files " + node.getModelLocations() + ", status 0x" + Integer.toHexString(node.getStatus()) + ", messages " + node.getMessages());
		System.out.println("  errors " + node.getErrors() + ", warnings " + node.getWarnings() + ", infos " + node.getInfos());
	}
}
