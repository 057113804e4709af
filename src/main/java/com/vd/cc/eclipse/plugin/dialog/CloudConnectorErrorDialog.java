/*
 * Shows the state of a ServerReferenceNode in a resizable JFace dialog. The constructor picks the
 * main message from the type of the node's error. createDialogArea then adds collapsible sections:
 * one for a CloudConnectorException that carries an error id, and one each for the error, warning
 * and info lists of generator nodes. Those lists are rendered only when a section is opened. The
 * shell bounds are cached on every move or resize, saved to the plugin's dialog settings on close,
 * and used again for the next dialog's location and size. ErrorDialogAction runs a task and, if it
 * throws, stores the exception on the node and opens this dialog.
 */
package com.vd.cc.eclipse.plugin.dialog;

import com.gs.vd.eclipse.core.dialog.ResizableDialog;
import com.vd.cc.eclipse.plugin.Activator;
import com.vd.cc.eclipse.plugin.config.tp.model.GeneratorNode;
import com.vd.cc.eclipse.plugin.config.tp.model.ProjectNode;
import com.vd.cc.eclipse.plugin.config.tp.model.ServerReferenceNode;
import com.vd.communication.exception.CloudConnectorException;
import com.vd.communication.exception.DataNotAvailableException;
import com.vd.communication.exception.PaymentException;
import com.vd.communication.exception.TermsAndConditionException;

import java.io.IOException;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.IconAndMessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.events.ExpansionAdapter;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.events.IExpansionListener;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledFormText;
import org.jenerateit.util.StringTools;

public class CloudConnectorErrorDialog extends IconAndMessageDialog {
	
	/**
	 * Read again while sections are filled, not only in the constructor.
	 */
	private final ServerReferenceNode<?, ?> node;
	/**
	 * Kept here because super.close() disposes the shell, after which its bounds can no longer be
	 * read.
	 */
	private Rectangle cachedDialogBounds = null;

	/**
	 * Returns the code from Window.open, which is the OK id when the single button is pressed.
	 */
	public static int openErrorDialog(Shell parentShell, ServerReferenceNode<?, ?> node) {
		return new CloudConnectorErrorDialog(parentShell, node).open();
	}
	
	private CloudConnectorErrorDialog(Shell parentShell, ServerReferenceNode<?, ?> node) {
		super(parentShell);
		// The first matching test wins, so reordering these checks changes which message an error
		// that matches several types receives. When there is no error, a neutral message is shown
		// and getImage picks the info icon.
		if (node.getError() == null) {
			this.message = Messages.CloudConnectorErrorDialog_0;
		} else if (IOException.class.isInstance(node.getError())) {
			this.message = Messages.CloudConnectorErrorDialog_1 + StringTools.NEWLINE + node.getError().getMessage();
		} else if (SecurityException.class.isInstance(node.getError())) {
			this.message = Messages.CloudConnectorErrorDialog_2;
		} else if (PaymentException.class.isInstance(node.getError())) {
			this.message = Messages.CloudConnectorErrorDialog_12;
		} else if (TermsAndConditionException.class.isInstance(node.getError())) {
			this.message = Messages.CloudConnectorErrorDialog_13;
		} else if (CloudConnectorException.class.isInstance(node.getError())) {
			StringBuffer sb = new StringBuffer(Messages.CloudConnectorErrorDialog_3);
			// The error's own text is appended after ": " only when it contains text.
			if (StringTools.isText(node.getError().getMessage())) sb.append(": ").append(node.getError().getMessage());
			this.message = sb.toString();
		} else if (DataNotAvailableException.class.isInstance(node.getError())) {
			this.message = Messages.CloudConnectorErrorDialog_4;
		} else {
			this.message = Messages.CloudConnectorErrorDialog_5 + StringTools.NEWLINE + node.getError().getMessage();
		}
		this.node = node;
		// Adds resize and maximize to the default shell style so that the saved size can actually
		// differ from the preferred one.
		this.setShellStyle(getShellStyle() | SWT.RESIZE | SWT.MAX);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.window.Window#configureShell(org.eclipse.swt.widgets.Shell)
	 */
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(Messages.CloudConnectorErrorDialog_6);
		// Both moves and resizes refresh the cache, so close() saves the last bounds the user set.
		newShell.addControlListener(new ControlListener() {

			@Override	
			public void controlMoved(ControlEvent e) {
				updateCachedBounds();
			}

			/* (non-Javadoc)
			 * @see org.eclipse.swt.events.ControlListener#controlResized(org.eclipse.swt.events.ControlEvent)
			 */
			@Override
			public void controlResized(ControlEvent e) {
				updateCachedBounds();
			}
			
			private void updateCachedBounds() {
				cachedDialogBounds = getShell().getBounds();
			}
			
		});
	}
	
	private IDialogSettings getDialogSettings() {
		IDialogSettings settings = Activator.getDefault().getDialogSettings();
		// Settings are kept in a section named after this class, which is created the first time
		// it is used.
		IDialogSettings section = settings.getSection(CloudConnectorErrorDialog.class.getName());
		if (section == null) {
			section = settings.addNewSection(CloudConnectorErrorDialog.class.getName());
		}
		return section;
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#getInitialLocation(org.eclipse.swt.graphics.Point)
	 */
	@Override
	protected Point getInitialLocation(Point initialSize) {
		Rectangle screenBounds = this.getShell().getDisplay().getBounds();
		// Only the position of the saved bounds is used here; getInitialSize takes the saved size.
		Rectangle savedBounds = ResizableDialog.loadBounds(getDialogSettings());
		
		if (savedBounds != null) {
			// saved bounds outside of the screen are moved back onto it
			
			int maxX = screenBounds.x + screenBounds.width - initialSize.x;
			int maxY = screenBounds.y + screenBounds.height - initialSize.y;
			
			int x = savedBounds.x > maxX ? maxX : savedBounds.x;
			int y = savedBounds.y > maxY ? maxY : savedBounds.y;
			
			x = x < screenBounds.x ? screenBounds.x : x;
			y = y < screenBounds.y ? screenBounds.y : y;

			return new Point(x, y);
		}
		return super.getInitialLocation(initialSize);
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#getInitialSize()
	 */
	@Override
	protected Point getInitialSize() {
		Point preferedSize = this.getShell().computeSize(SWT.DEFAULT, SWT.DEFAULT);
		Rectangle savedSize = ResizableDialog.loadBounds(getDialogSettings());
		if (savedSize != null) {
			// Each dimension takes the larger of the two values; the height first gets 150 extra
			// pixels. Example: preferred 400x300 and saved 350x500 give 400x500. Without saved
			// bounds, the preferred size is used with no extra height.
			return new Point(
					preferedSize.x < savedSize.width ? savedSize.width : preferedSize.x,
					preferedSize.y + 150 < savedSize.height ? savedSize.height : preferedSize.y + 150);
		}
		return preferedSize;
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#close()
	 */
	@Override
	public boolean close() {
		boolean closed = super.close();
		
		// Nothing is saved if closing was refused, or if the shell was never moved or resized.
		if (closed && this.cachedDialogBounds != null) {
			ResizableDialog.saveBounds(this.getDialogSettings(), this.cachedDialogBounds);
		}
		return closed;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.IconAndMessageDialog#getImage()
	 */
	@Override
	protected Image getImage() {
		if (node.getError() != null) {
			return getErrorImage();
		}
		return getInfoImage();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.IconAndMessageDialog#createDialogArea(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createDialogArea(Composite parent) {

		// create the message area and the composite holding the message sections
		createMessageArea(parent);
		
		// The composite spans two grid columns, so it sits below both the icon and the message.
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginHeight = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_MARGIN);
		layout.marginWidth = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_MARGIN);
		layout.verticalSpacing = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_SPACING);
		layout.horizontalSpacing = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_SPACING);
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		applyDialogFont(composite);
		
		
		// Makes the sections behave like an accordion. Opening one collapses every other
		// expandable sibling, and the composite is laid out again after any change.
		IExpansionListener expansionListener = new ExpansionAdapter() {
			
			@Override
			public void expansionStateChanged(ExpansionEvent e) {
				
				if (e.getState()) {
					for (Control c : composite.getChildren()) {
						if (ExpandableComposite.class.isInstance(c) && e.getSource() != c) {
							ExpandableComposite.class.cast(c).setExpanded(!e.getState());
						}
					}
				}
				composite.layout(true);
			}
		};
		
		
		FormToolkit toolkit = new FormToolkit(this.getShell().getDisplay());
		// The toolkit and its colors live as long as the composite, and are disposed together with
		// it.
		composite.addDisposeListener(e -> toolkit.dispose());
		CloudConnectorException cce = null;
		if (CloudConnectorException.class.isInstance(this.node.getError())) {
			cce = CloudConnectorException.class.cast(this.node.getError());

			if (cce.getErrorId() != null) {
				// Shown only for a CloudConnectorException that has an error id. It opens expanded
				// and shows a fixed message, not the id itself.
				ExpandableComposite errorBox = toolkit.createExpandableComposite(composite, ExpandableComposite.TITLE_BAR |ExpandableComposite.TWISTIE | ExpandableComposite.EXPANDED);
				errorBox.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
				errorBox.setText(Messages.CloudConnectorErrorDialog_7);
				FormText msg = toolkit.createFormText(errorBox, false);
				msg.setSize(SWT.DEFAULT, 150);
				msg.setText(Messages.CloudConnectorErrorDialog_8, false, false);
				errorBox.setClient(msg);
                errorBox.addExpansionListener(expansionListener);
			}
		}
			
		
		// Each section is added only when the generator nodes report at least one message of that
		// kind.
		if (this.hasErrors()) {
			ExpandableComposite errorBox = this.addMessageSection(composite, Messages.CloudConnectorErrorDialog_9, toolkit);
			errorBox.addExpansionListener(expansionListener);
			errorBox.addExpansionListener(new ExpansionAdapter() {

				@Override
				public void expansionStateChanging(ExpansionEvent e) {
					// Text is generated only when the section is about to open, and again on every
					// opening, under a busy cursor. This keeps large message lists from being
					// rendered up front.
					if (e.getState()) {
						BusyIndicator.showWhile(CloudConnectorErrorDialog.this.getShell().getDisplay(), new Runnable() {
							
							@Override
							public void run() {
								ScrolledFormText.class.cast(errorBox.getClient()).setText(getTextContent(node.getErrors()));
							}
						});
					}
				}});
		}
		
		if (this.hasWarnings()) {
			ExpandableComposite warningBox = this.addMessageSection(composite, Messages.CloudConnectorErrorDialog_10, toolkit);
			warningBox.addExpansionListener(expansionListener);
			warningBox.addExpansionListener(new ExpansionAdapter() {

				@Override
				public void expansionStateChanging(ExpansionEvent e) {
					if (e.getState()) {
						BusyIndicator.showWhile(CloudConnectorErrorDialog.this.getShell().getDisplay(), new Runnable() {
							
							@Override
							public void run() {
								ScrolledFormText.class.cast(warningBox.getClient()).setText(getTextContent(node.getWarnings()));
							}
						});
					}
				}});
		}
		
		if (this.hasInfos()) {
			ExpandableComposite infoBox = this.addMessageSection(composite, Messages.CloudConnectorErrorDialog_11, toolkit);
			infoBox.addExpansionListener(expansionListener);
			infoBox.addExpansionListener(new ExpansionAdapter() {

				@Override
				public void expansionStateChanging(ExpansionEvent e) {
					// Unlike the two listeners above, this one does not check the state, so the
					// info text is rebuilt on collapse as well as on expand.
					BusyIndicator.showWhile(CloudConnectorErrorDialog.this.getShell().getDisplay(), new Runnable() {
						
						@Override
						public void run() {
							ScrolledFormText.class.cast(infoBox.getClient()).setText(getTextContent(node.getInfos()));
						}
					});
				}});
		}
		
		// The parent is returned rather than the new composite.
		return parent;
	}
	
	private ExpandableComposite addMessageSection(Composite parent, String title, FormToolkit toolkit) {
		// Sections start collapsed with a height hint of 150. Their client must remain a
		// ScrolledFormText, because the expansion listeners cast it to that type.
		ExpandableComposite section = toolkit.createExpandableComposite(parent, ExpandableComposite.TITLE_BAR |ExpandableComposite.TWISTIE);
		GridData gd = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
		gd.heightHint = 150;
		section.setLayoutData(gd);
		section.setText(title);
		ScrolledFormText text = new ScrolledFormText(section, SWT.H_SCROLL | SWT.V_SCROLL, true);
		text.setBackground(toolkit.getColors().getBackground());
		text.setForeground(toolkit.getColors().getForeground());
		section.setClient(text);
		return section;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// only an OK button is offered
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL,
				true);
	}

	private boolean hasErrors() {
		// Only ProjectNode and GeneratorNode are recognised. A project sums its generators'
		// counts, and any other node type yields false, so no section is added for it.
		if (ProjectNode.class.isInstance(this.node)) {
			int messages = 0;
			for (GeneratorNode gn : ProjectNode.class.cast(this.node).getChildren()) {
				messages += gn.getErrorMessages();
			}
			if (messages > 0) return true;
			return false;
		} else if (GeneratorNode.class.isInstance(this.node)) {
			int messages = GeneratorNode.class.cast(this.node).getErrorMessages();
			if (messages > 0) return true;
			return false;
		}
		return false;
	}
	
	private boolean hasWarnings() {
		// Works like hasErrors, but uses warning counts.
		if (ProjectNode.class.isInstance(this.node)) {
			int messages = 0;
			for (GeneratorNode gn : ProjectNode.class.cast(this.node).getChildren()) {
				messages += gn.getWarningMessages();
			}
			if (messages > 0) return true;
			return false;
		} else if (GeneratorNode.class.isInstance(this.node)) {
			int messages = GeneratorNode.class.cast(this.node).getWarningMessages();
			if (messages > 0) return true;
			return false;
		}
		return false;
	}
	
	private boolean hasInfos() {
		// Works like hasErrors, but uses info counts.
		if (ProjectNode.class.isInstance(this.node)) {
			int messages = 0;
			for (GeneratorNode gn : ProjectNode.class.cast(this.node).getChildren()) {
				messages += gn.getInfoMessages();
			}
			if (messages > 0) return true;
			return false;
		} else if (GeneratorNode.class.isInstance(this.node)) {
			int messages = GeneratorNode.class.cast(this.node).getInfoMessages();
			if (messages > 0) return true;
			return false;
		}
		return false;
	}
	
	
	/**
	 * Ampersands are escaped and angle brackets replaced so that message text cannot break, close
	 * or open FormText markup.
	 */
	private String checkTextForTags(String s) {
		if (s == null) return s;
		// Example: "a<b>&c" becomes "a{b}&amp;c". The ampersand is replaced first so that the
		// entities produced here are not escaped again.
		return s.replace("&", "&amp;").replace('<', '{').replace('>', '}');
	}
	
	private String getTextContent(List<String> messages) {
		// Produces one list item per message line: the first line of a message has indent 0 and
		// each continuation line has indent 10. A null or empty list gives "<form></form>".
		StringBuffer sb = new StringBuffer();
		sb.append("<form>");
		if (messages != null && ! messages.isEmpty()) {
			for(String message : messages) {
				String[] lines = StringTools.getLines(message);
				for (int i = 0; lines != null && i < lines.length; i++) {
					sb.append("<li vspace=\"true\" style=\"text\" value=\"\" indent=\"").append(i == 0 ? 0 : 10).append("\">").append(checkTextForTags(lines[i])).append("</li>").append(StringTools.NEWLINE);
				}
			}
		}
		sb.append("</form>");
		return sb.toString();
	}
	
	
	/**
	 * Subclasses put their work in runWithThrows. Any Exception it throws becomes the node's error
	 * and is shown in the error dialog, while Errors are not caught.
	 */
	public abstract static class ErrorDialogAction extends Action {

		private final Shell shell;
		private final ServerReferenceNode<?, ?> node;
		
		public ErrorDialogAction(Shell shell, String text, ImageDescriptor image, ServerReferenceNode<?, ?> node) {
			super(text, image);
			this.shell = shell;
			this.node = node;
		}
		
		/* (non-Javadoc)
		 * @see org.eclipse.jface.action.Action#run()
		 */
		@Override
		final public void run() {
			try {
				runWithThrows();
			} catch (Exception e) {
				node.setError(e);
				CloudConnectorErrorDialog.openErrorDialog(shell, node);
			}
		}
		
		public abstract void runWithThrows() throws Exception;
	}
}
