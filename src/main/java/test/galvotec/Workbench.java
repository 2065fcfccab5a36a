/*
 * Helpers for tests that drive a live workbench on its UI thread. They create a throwaway Java
 * project with files, open recording editors and change their documents. They also run commands,
 * post keys and answer the commit dialog, then parse the XML history files that
 * OperationHistoryWriter leaves in the project. Nearly every step ends with pause, so queued UI
 * work and listener callbacks finish before the test checks anything.
 */
package test.galvotec;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import galvotec.GalvoTec;
import galvotec.editors.MyCompilationUnitEditor;
import galvotec.history.OutpHistoryGenerator;
import galvotec.util.OperationHistoryWriter;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.ide.IDE;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * What the workbench tests share: a Java project, editors, commands and the written histories.
 */
public class Workbench {
	/**
	 * Waits until the plug-in's early startup has run.
	 */
	public static void waitForStartup() {
		// Polls for up to 60 seconds until early startup has registered the OutpHistoryGenerator
		// instance among the transformers. The assertion fails the test once the deadline passes.
		long end = System.currentTimeMillis() + 60000;
		while (!GalvoTec.getHistoryTransformers().contains(OutpHistoryGenerator.getInstance())) {
			assertTrue("early startup did not run", System.currentTimeMillis() < end);
			pause();
		}
	}

	/**
	 * Lets the workbench process its events, with a few milliseconds between two recorded steps.
	 */
	public static void pause() {
		// Display.getCurrent only returns a display on the UI thread, so every helper that pauses
		// must run there. The inner loop drains all pending events, and the outer loop repeats
		// this for at least 20 ms.
		Display display = Display.getCurrent();
		long end = System.currentTimeMillis() + 20;
		while (System.currentTimeMillis() < end) {
			while (display.readAndDispatch()) {}
		}
	}

	public static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	public static IProject javaProject() throws Exception {
		waitForStartup();
		// The nanoTime suffix gives each call a fresh project, so tests do not see each other's
		// files or histories. The project must be open before its description can be changed.
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("P" + System.nanoTime());
		project.create(null);
		project.open(null);
		IProjectDescription description = project.getDescription();
		description.setNatureIds(new String[] {JavaCore.NATURE_ID});
		project.setDescription(description, null);
		// The project root is the source folder, the JRE container supplies the system classes,
		// and output goes to bin.
		JavaCore.create(project).setRawClasspath(new IClasspathEntry[] {
				JavaCore.newSourceEntry(project.getFullPath()),
				JavaCore.newContainerEntry(new Path("org.eclipse.jdt.launching.JRE_CONTAINER"))},
				project.getFullPath().append("bin"), null);
		return project;
	}

	public static IFile file(IProject project, String name, String source) throws Exception {
		IFile file = project.getFile(name);
		// The source is stored as UTF-8 bytes and the charset is set to match, so the document
		// decodes the text the same way.
		file.create(new ByteArrayInputStream(source.getBytes("UTF-8")), true, null);
		file.setCharset("UTF-8", null);
		return file;
	}

	public static MyCompilationUnitEditor open(IFile file) throws Exception {
		// The cast throws ClassCastException if the file's default editor is not the recording
		// editor.
		MyCompilationUnitEditor editor = (MyCompilationUnitEditor) IDE.openEditor(page(), file);
		pause();
		return editor;
	}

	public static IDocument document(MyCompilationUnitEditor editor) {
		return editor.getDocumentProvider().getDocument(editor.getEditorInput());
	}

	/**
	 * Replaces text of the editor's document as typing does.
	 */
	public static void type(MyCompilationUnitEditor editor, int offset, int length, String text) throws Exception {
		// Changing the document directly, rather than through the widget, still puts the change
		// through the document's undo manager.
		document(editor).replace(offset, length, text);
		pause();
	}

	/**
	 * Runs the command in the active part, as its key binding does.
	 */
	public static void execute(String commandId) throws Exception {
		// With no active part, the command goes to the workbench-level handler service. The null
		// trigger means no SWT event is passed to the handler.
		IWorkbenchPart part = page().getActivePart();
		(part == null ? PlatformUI.getWorkbench() : part.getSite()).getService(IHandlerService.class).executeCommand(commandId, null);
		pause();
	}

	/**
	 * Presses Ctrl and the key on the keyboard.
	 */
	public static void pressCtrl(char key) {
		Display display = Display.getCurrent();
		// Each row holds the event type, the key code and the character, in the order Ctrl down,
		// key down, key up, Ctrl up. Display.post only queues them, and pause then dispatches
		// them.
		int[][] events = {{SWT.KeyDown, SWT.CTRL, 0}, {SWT.KeyDown, 0, key}, {SWT.KeyUp, 0, key}, {SWT.KeyUp, SWT.CTRL, 0}};
		for (int[] values : events) {
			Event event = new Event();
			event.type = values[0];
			event.keyCode = values[1];
			event.character = (char) values[2];
			display.post(event);
		}
		pause();
	}

	/**
	 * Activates another part and then the editor again.
	 */
	public static void reactivate(MyCompilationUnitEditor editor) throws Exception {
		// Showing Project Explorer takes activation away from the editor, so activating the editor
		// again fires a fresh activation.
		page().showView("org.eclipse.ui.navigator.ProjectExplorer");
		pause();
		page().activate(editor);
		pause();
	}

	/**
	 * Answers the commit dialog that the next command opens: OK with the comment, or Cancel.
	 */
	public static void answerCommit(String comment, boolean ok) {
		Display display = Display.getCurrent();
		// asyncExec runs on a later pass of the event loop, which the modal dialog's own loop
		// performs. So this must be called before the command that opens the dialog. The first
		// Text in the shell gets the comment, and the button is clicked by sending a Selection
		// event directly.
		display.asyncExec(() -> {
			for (Shell shell : display.getShells()) {
				if ("GalvoTec commit".equals(shell.getText())) {
					((Text) find(shell, Text.class, null)).setText(comment);
					find(shell, Button.class, ok ? "OK" : "Cancel").notifyListeners(SWT.Selection, new Event());
				}
			}
		});
	}

	private static Control find(Composite composite, Class<?> type, String text) {
		for (Control child : composite.getChildren()) {
			// The search is depth first and returns the first match. A non-null text is compared
			// by casting to Button, so text is only meaningful when type is Button.
			if (type.isInstance(child) && (text == null || text.equals(((Button) child).getText()))) {
				return child;
			}
			Control found = child instanceof Composite ? find((Composite) child, type, text) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	public static void close(MyCompilationUnitEditor editor) {
		// false closes without saving, so unsaved changes are discarded.
		page().closeEditor(editor, false);
		pause();
	}

	public static List<IFile> histories(IProject project) throws Exception {
		List<IFile> ret = new ArrayList<IFile>();
		IFolder folder = project.getFolder(OperationHistoryWriter.FOLDER);
		if (folder.exists()) {
			for (IResource member : folder.members()) {
				ret.add((IFile) member);
			}
		}
		// Names are write times in milliseconds, so with equal digit counts name order is write
		// order. A same-millisecond duplicate "123_1.xml" sorts after "123.xml" because '.' comes
		// before '_'.
		ret.sort((f1, f2) -> f1.getName().compareTo(f2.getName()));
		return ret;
	}

	/**
	 * @return the operation elements of the history file written last
	 */
	public static List<Element> lastHistory(IProject project) throws Exception {
		List<IFile> files = histories(project);
		assertTrue("no history written", files.size() > 0);
		try (InputStream in = files.get(files.size() - 1).getContents()) {
			return children(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement());
		}
	}

	public static List<Element> children(Element element) {
		List<Element> ret = new ArrayList<Element>();
		// Only element nodes are kept. This skips the whitespace text that the writer's
		// indentation adds between operations.
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element) {
				ret.add((Element) node);
			}
		}
		return ret;
	}

	/**
	 * @return the elements of that kind whose attribute has the value
	 */
	public static List<Element> find(List<Element> operations, String kind, String attribute, String value) {
		List<Element> ret = new ArrayList<Element>();
		for (Element op : operations) {
			// kind is the operation's class simple name, which is the tag the writer uses. A null
			// attribute matches every element of that kind, and value is then not read.
			if (op.getTagName().equals(kind) && (attribute == null || value.equals(op.getAttribute(attribute)))) {
				ret.add(op);
			}
		}
		return ret;
	}
}
