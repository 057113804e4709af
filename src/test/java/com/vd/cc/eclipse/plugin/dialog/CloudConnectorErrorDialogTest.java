/*
 * Tests the error dialog on a real SWT display: the text chosen for each kind of error, the
 * expandable sections for generator markers, saving and restoring the dialog bounds, and the
 * action that opens the dialog on failure. Because the opener does not return while the dialog is
 * up, open schedules the check on a display timer. The timer finds the dialog's shell, runs the
 * check and closes the dialog. The opener then returns and any failure is rethrown on the test
 * thread.
 */
package com.vd.cc.eclipse.plugin.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.gs.vd.eclipse.core.dialog.ResizableDialog;
import com.vd.cc.eclipse.plugin.Activator;
import com.vd.cc.eclipse.plugin.Host;
import com.vd.cc.eclipse.plugin.config.tp.model.ProjectNode;
import com.vd.cc.eclipse.plugin.config.tp.model.ProjectNodeTest;
import com.vd.communication.exception.CloudConnectorException;
import com.vd.communication.exception.DataNotAvailableException;
import com.vd.communication.exception.PaymentException;
import com.vd.communication.exception.TermsAndConditionException;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.core.resources.IMarker;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.ScrolledFormText;
import org.eclipse.ui.forms.widgets.ToggleHyperlink;
import org.jenerateit.util.StringTools;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Host.class)
public class CloudConnectorErrorDialogTest {

	/**
	 * Runs the opener and, from the event loop while the dialog it opened is up, hands the
	 * dialog's shell to the check and closes the dialog.
	 */
	static void open(Runnable opener, Consumer<Shell> check) throws Throwable {
		Display display = Display.getDefault();
		// Starts as a failure so that the test fails when the timer finds no dialog; a passing
		// check resets it to null.
		Throwable[] failure = { new AssertionError("no dialog opened") };
		// 200 ms later the timer runs from the event loop that the opener's dialog is spinning.
		display.timerExec(200, () -> {
			for (Shell shell : display.getShells()) {
				// JFace stores the window as its shell's data, which tells the dialog's shell
				// apart from any others.
				if (shell.getData() instanceof CloudConnectorErrorDialog) {
					try {
						check.accept(shell);
						failure[0] = null;
					} catch (Throwable t) {
						failure[0] = t;
					}
					((CloudConnectorErrorDialog) shell.getData()).close();
				}
			}
		});
		opener.run();
		if (failure[0] != null) throw failure[0];
	}

	static void open(ProjectNode node, Consumer<Shell> check) throws Throwable {
		open(() -> CloudConnectorErrorDialog.openErrorDialog(null, node), check);
	}

	/**
	 * Collects all descendants depth first, each parent before its children.
	 */
	static List<Control> controls(Composite parent, List<Control> result) {
		for (Control c : parent.getChildren()) {
			result.add(c);
			if (c instanceof Composite) controls((Composite) c, result);
		}
		return result;
	}

	static List<String> texts(Shell shell) {
		List<String> result = new ArrayList<>();
		for (Control c : controls(shell, new ArrayList<>())) {
			// Labels and section titles are the texts the dialog shows.
			if (c instanceof Label) result.add(((Label) c).getText());
			if (c instanceof ExpandableComposite) result.add(((ExpandableComposite) c).getText());
		}
		return result;
	}

	@Test
	public void messageForEachKindOfErrorAndErrorIdBox() throws Throwable {
		String nl = StringTools.NEWLINE;
		Object[][] cases = {
				{ null, Messages.CloudConnectorErrorDialog_0, false },
				{ new IOException("offline"), Messages.CloudConnectorErrorDialog_1 + nl + "offline", false },
				{ new SecurityException("denied"), Messages.CloudConnectorErrorDialog_2, false },
				{ new PaymentException("unpaid", "17"), Messages.CloudConnectorErrorDialog_12, true },
				{ new TermsAndConditionException("terms", null), Messages.CloudConnectorErrorDialog_13, false },
				{ new CloudConnectorException("quota exceeded", "42"), Messages.CloudConnectorErrorDialog_3 + ": quota exceeded", true },
				{ new CloudConnectorException(" ", null), Messages.CloudConnectorErrorDialog_3, false },
				{ new DataNotAvailableException("gone"), Messages.CloudConnectorErrorDialog_4, false },
				{ new IllegalStateException("broken"), Messages.CloudConnectorErrorDialog_5 + nl + "broken", false } };
		// Each row holds the error set on the node, a text the dialog must show, and whether the
		// text _7 appears. A CloudConnectorException with a message gives _3, a colon and the
		// message, and a blank one gives _3 alone; _7 shows only for the ids 17 and 42.
		for (Object[] c : cases) {
			// A fresh empty project for each case, so no error carries over from the previous row.
			ProjectNode node = ProjectNodeTest.read("<ProjectNode/>");
			node.setError((Throwable) c[0]);
			open(node, shell -> {
				List<String> texts = texts(shell);
				assertTrue(c[1] + " in " + texts, texts.contains(c[1]));
				assertEquals(c[2], texts.contains(Messages.CloudConnectorErrorDialog_7));
			});
		}
	}

	@Test
	public void sectionsForGeneratorMarkersFilledWhenOpened() throws Throwable {
		ProjectNodeTest.createProject();
		ProjectNode node = ProjectNodeTest.read(ProjectNodeTest.CONFIG);
		// One marker per severity: the error on b.xml, and the warning and the info on c.xml.
		IMarker[] markers = { ProjectNodeTest.marker("b.xml", IMarker.SEVERITY_ERROR, "broken <model> \"&#1\""),
				ProjectNodeTest.marker("c.xml", IMarker.SEVERITY_WARNING, "old"),
				ProjectNodeTest.marker("c.xml", IMarker.SEVERITY_INFO, "note") };
		try {
			open(node, shell -> {
				List<Control> sections = controls(shell, new ArrayList<>());
				sections.removeIf(c -> !(c instanceof ExpandableComposite));
				assertEquals(3, sections.size());
				ExpandableComposite errors = (ExpandableComposite) sections.get(0);
				assertEquals(Messages.CloudConnectorErrorDialog_9, errors.getText());
				assertEquals(Messages.CloudConnectorErrorDialog_10, ((ExpandableComposite) sections.get(1)).getText());
				assertEquals(Messages.CloudConnectorErrorDialog_11, ((ExpandableComposite) sections.get(2)).getText());
				// the sections start closed and the user opens the error section
				assertFalse(sections.stream().anyMatch(c -> ((ExpandableComposite) c).isExpanded()));
				// Pressing Enter on the section's toggle, its first child, expands it as a user
				// would.
				Event enter = new Event();
				enter.character = '\r';
				((ToggleHyperlink) errors.getChildren()[0]).notifyListeners(SWT.KeyDown, enter);
				assertTrue(errors.isExpanded());
				try {
					// The form text keeps its markup in a private field, which is read by
					// reflection.
					Field text = ScrolledFormText.class.getDeclaredField("text");
					text.setAccessible(true);
					String content = (String) text.get(errors.getClient());
					// Angle brackets in the marker message become braces and & becomes &amp;; the
					// file path with its line follows as a separate indented item.
					assertTrue(content, content.contains(">broken {model} \"&amp;#1\"</li>"));
					assertTrue(content, content.contains("indent=\"10\">/P/b.xml:3</li>"));
				} catch (ReflectiveOperationException e) {
					throw new AssertionError(e);
				}
			});
		} finally {
			for (IMarker m : markers) m.delete();
		}
		// With the markers deleted, a new dialog shows no sections at all.
		open(ProjectNodeTest.read(ProjectNodeTest.CONFIG), shell -> assertFalse(controls(shell, new ArrayList<>()).stream().anyMatch(ExpandableComposite.class::isInstance)));
	}

	@Test
	public void boundsAreSavedAndTheNextDialogOpensThereOnTheScreen() throws Throwable {
		ProjectNode node = ProjectNodeTest.read("<ProjectNode/>");
		// Moving the shell before the close makes the close save x=40 and y=30 in the section
		// named after the dialog class.
		open(node, shell -> shell.setLocation(40, 30));
		IDialogSettings settings = Activator.getDefault().getDialogSettings().getSection(CloudConnectorErrorDialog.class.getName());
		Rectangle saved = ResizableDialog.loadBounds(settings);
		assertEquals(new Point(40, 30), new Point(saved.x, saved.y));
		open(node, shell -> assertEquals(new Point(40, 30), shell.getLocation()));

		// Off-screen values are clamped: with a display at 0,0 that is 1920 wide and a shell 600
		// wide, the dialog opens at 1320,0.
		settings.put("x", 100000);
		settings.put("y", -100000);
		open(node, shell -> {
			Rectangle screen = shell.getDisplay().getBounds();
			assertEquals(new Point(screen.x + screen.width - shell.getSize().x, screen.y), shell.getLocation());
		});
	}

	@Test
	public void actionKeepsTheExceptionAsErrorAndOpensTheDialog() throws Throwable {
		ProjectNode node = ProjectNodeTest.read("<ProjectNode/>");
		IOException offline = new IOException("offline");
		// runWithThrows fails with an IOException; run is expected to keep that same instance as
		// the node's error and to show the dialog with _1 and the message.
		CloudConnectorErrorDialog.ErrorDialogAction action = new CloudConnectorErrorDialog.ErrorDialogAction(null, "Run", null, node) {
			@Override
			public void runWithThrows() throws Exception {
				throw offline;
			}
		};
		open(action::run, shell -> assertTrue(texts(shell).contains(Messages.CloudConnectorErrorDialog_1 + StringTools.NEWLINE + "offline")));
		assertSame(offline, node.getError());
	}
}
