package com.vd.cc.eclipse.plugin.config.tp.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.vd.cc.eclipse.plugin.Host;
import com.vd.communication.data.Project;

import java.io.ByteArrayInputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.core.runtime.jobs.MultiRule;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@RunWith(Host.class)
public class ProjectNodeTest {

	public static final String CONFIG = "<ProjectNode><modellocation>/P/a.xml</modellocation>"
			+ "<GeneratorNode><modellocation>/P/b.xml</modellocation></GeneratorNode>"
			+ "<GeneratorNode><modellocation>/P/c.xml</modellocation></GeneratorNode></ProjectNode>";

	/**
	 * Resolved when the class is loaded through the plug-in bundle, after Host has started the
	 * workspace.
	 */
	static final IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("P");

	@BeforeClass
	public static void createProject() throws CoreException {
		// Other test classes call this too and share the workspace, so an existing project is left
		// as it is.
		if (project.exists()) return;
		project.create(null);
		project.open(null);
		for (String name : new String[] { "a.xml", "b.xml", "c.xml" }) {
			project.getFile(name).create(new ByteArrayInputStream(new byte[0]), true, null);
		}
	}

	public static ProjectNode read(String xml) throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes())).getDocumentElement();
		return new ProjectNode(root);
	}

	static IFile file(String name) {
		return project.getFile(name);
	}

	public static IMarker marker(String file, int severity, String message) throws CoreException {
		IMarker marker = file(file).createMarker(IMarker.PROBLEM);
		marker.setAttribute(IMarker.SEVERITY, severity);
		marker.setAttribute(IMarker.MESSAGE, message);
		marker.setAttribute(IMarker.LINE_NUMBER, 3);
		return marker;
	}

	@Test
	public void readsGeneratorsAndModelFilesAndLogsBadLocations() throws Exception {
		List<IStatus> logged = new ArrayList<>();
		// the job manager logs the failed jobs of other tests too, maybe late
		ILogListener listener = (status, plugin) -> {
			if (!(status.getException() instanceof CoreException)) logged.add(status);
		};
		Platform.addLogListener(listener);
		// The relative location is expected to be logged once with a URISyntaxException and
		// otherwise ignored.
		ProjectNode node = read(CONFIG.replace("</ProjectNode>", "<modellocation>no/absolute/path</modellocation></ProjectNode>"));
		Platform.removeLogListener(listener);

		assertEquals(Set.of(file("a.xml")), node.getModelLocations());
		assertEquals(2, node.getChildren().size());
		assertEquals(Set.of(file("b.xml")), node.getChildren().get(0).getModelLocations());
		assertEquals(Set.of(file("c.xml")), node.getChildren().get(1).getModelLocations());
		assertEquals(1, logged.size());
		assertEquals("com.vd.cc-eclipse-plugin", logged.get(0).getPlugin());
		assertTrue(logged.get(0).getException() instanceof URISyntaxException);
	}

	@Test
	public void rootNodeOfAGeneratorIsItsProject() throws Exception {
		ProjectNode node = read(CONFIG);
		assertSame(node, ProjectNode.getRootNode(node.getChildren().get(1)));
	}

	@Test
	public void ratesProjectByRemoteProjectGeneratorsAndMarkers() throws Exception {
		ProjectNode node = read(CONFIG);
		// Without a remote project the status is 2 with ProjectNode_0; with one and ready
		// generators it becomes 0x11, that is 1 | 0x10.
		assertEquals(2, node.getStatus());
		assertEquals(List.of(Messages.ProjectNode_0), node.getMessages());

		node.setRemoteProject(new Project());
		assertEquals(1 | 0x10, node.getStatus());
		assertTrue(node.getMessages().isEmpty());
		assertFalse(node.hasErrors());

		IMarker error = marker("b.xml", IMarker.SEVERITY_ERROR, "broken <model>");
		try {
			// clear drops the cached marker lists so that the new error marker is read; the test
			// then expects bit 4 and no ready bit.
			node.clear();
			assertEquals(4 | 0x10, node.getStatus());
			assertTrue(node.hasErrors());
			// The expected text uses the platform line separator in place of the line break.
			assertEquals(List.of("broken <model>\n/P/b.xml:3".replace("\n", System.lineSeparator())), node.getErrors());

			IMarker second = marker("c.xml", IMarker.SEVERITY_ERROR, "second");
			// Still one error: the list was cached before the second marker was created.
			assertEquals(1, node.getErrors().size());
			node.clear();
			assertEquals(2, node.getErrors().size());
			// With error markers on both generators the status is 2 | 4, without 0x10.
			assertEquals(2 | 4, node.getStatus());
			second.delete();
		} finally {
			error.delete();
		}
	}

	@Test
	public void generatorWithoutOrWithMissingModelFilesIsNotReady() throws Exception {
		// The first generator has no model location; the second one names a file that does not
		// exist.
		ProjectNode node = read("<ProjectNode><GeneratorNode/><GeneratorNode><modellocation>/P/none.xml</modellocation></GeneratorNode></ProjectNode>");
		node.setRemoteProject(new Project());
		GeneratorNode none = node.getChildren().get(0);
		GeneratorNode missing = node.getChildren().get(1);
		assertEquals(0, none.getStatus());
		assertEquals(List.of(Messages.GeneratorNode_0), none.getMessages());
		assertNull(none.getRule());
		// 0x10 without 1: files are set but one is missing.
		assertEquals(0x10, missing.getStatus());
		assertEquals(List.of(Messages.GeneratorNode_1), missing.getMessages());
		assertEquals(0x10, node.getStatus());
		assertEquals(List.of(Messages.ProjectNode_1), node.getMessages());
	}

	@Test
	public void setModelLocationsAddsAndRemovesElementsInDocumentOrder() throws Exception {
		ProjectNode node = read("<ProjectNode><modellocation>/P/a.xml</modellocation><modellocation>/P/b.xml</modellocation></ProjectNode>");
		// Asked for c and then b, the locations end up in document order, b and then c, and a is
		// removed.
		node.setModelLocations(new LinkedHashSet<>(List.of(file("c.xml"), file("b.xml"))));
		assertEquals(List.of(file("b.xml"), file("c.xml")), new ArrayList<>(node.getModelLocations()));
		NodeList elements = node.node.getElementsByTagName("modellocation");
		assertEquals(2, elements.getLength());
		assertEquals("/P/b.xml", elements.item(0).getTextContent());
		assertEquals("/P/c.xml", elements.item(1).getTextContent());

		// null removes every modellocation element.
		node.setModelLocations(null);
		assertTrue(node.getModelLocations().isEmpty());
		assertEquals(0, node.node.getElementsByTagName("modellocation").getLength());
	}

	static IJobChangeEvent scheduleAndWait(ServerReferenceNode<?, ?> node) throws InterruptedException {
		BlockingQueue<IJobChangeEvent> done = new ArrayBlockingQueue<>(1);
		JobChangeAdapter listener = new JobChangeAdapter() {
			@Override
			public void done(IJobChangeEvent event) {
				if (event.getJob() instanceof JenerateITServerJob) done.add(event);
			}
		};
		// Listening starts before scheduling so that the done event of a quick job is not missed.
		Job.getJobManager().addJobChangeListener(listener);
		node.schedule();
		// Gives null if no server job finishes within 30 seconds.
		IJobChangeEvent event = done.poll(30, TimeUnit.SECONDS);
		Job.getJobManager().removeJobChangeListener(listener);
		return event;
	}

	@Test
	public void scheduledJobKeepsFailureAsErrorAndRunsUnderGeneratorRules() throws Exception {
		ProjectNode node = read(CONFIG);
		// Without a remote project the run fails and the CoreException is kept as the node's
		// error.
		IJobChangeEvent event = scheduleAndWait(node);
		assertEquals(IStatus.ERROR, event.getResult().getSeverity());
		assertTrue(node.getError() instanceof CoreException);

		node.setRemoteProject(new Project());
		event = scheduleAndWait(node);
		assertEquals(IStatus.OK, event.getResult().getSeverity());
		assertNull(node.getError());
		// The rule of the project's job covers a.xml, b.xml and c.xml, the model files of all
		// generators.
		MultiRule rule = (MultiRule) event.getJob().getRule();
		assertEquals(Set.of(file("a.xml"), file("b.xml"), file("c.xml")), new HashSet<>(Arrays.asList(rule.getChildren())));
	}
}
