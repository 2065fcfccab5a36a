/*
 * Checks that menu commands, launches, commits, copies, pastes and cuts made while A.java is being
 * edited end up in the history written for the project, tagged with that file's path. Each test
 * drives the editor that setUp opens and then calls closeAndRead. It filters the returned elements
 * with Workbench.find by tag name and, optionally, by one attribute value. tearDown closes every
 * editor without saving, so a dirty editor left by a failing test is discarded.
 */
package test.galvotec.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import galvotec.editors.MyCompilationUnitEditor;

import org.eclipse.core.filebuffers.FileBuffers;
import org.eclipse.core.filebuffers.ITextFileBuffer;
import org.eclipse.core.filebuffers.LocationKind;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.Launch;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Display;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Element;

import test.galvotec.Workbench;

public class InteractionRecordingTest {
	private static final String SOURCE = "class A {}\n";

	private IProject project;
	private IFile a;
	private String path;
	private MyCompilationUnitEditor editor;

	@Before
	public void setUp() throws Exception {
		project = Workbench.javaProject();
		a = Workbench.file(project, "A.java", SOURCE);
		path = a.getFullPath().toString();
		editor = Workbench.open(a);
	}

	@After
	public void tearDown() {
		Workbench.page().closeAllEditors(false);
	}

	/**
	 * The editor has to be closed first, because the history read back here is the one written for
	 * the project when the editor closes.
	 */
	private List<Element> closeAndRead() throws Exception {
		Workbench.close(editor);
		return Workbench.lastHistory(project);
	}

	@Test
	public void commandsAndLaunchesAreWrittenWithTheActiveFile() throws Exception {
		// The command runs while A.java is the active editor, and the assertion below expects its
		// MenuOperation to carry A's path as its file.
		Workbench.execute("org.eclipse.ui.edit.selectAll");
		// The launch has no configuration, and the label asserted below for it ends in
		// unknown_target followed by the mode "run".
		DebugPlugin.getDefault().getLaunchManager().addLaunch(new Launch(null, "run", null));
		Workbench.pause();

		List<Element> ops = closeAndRead();
		assertEquals(path, Workbench.find(ops, "MenuOperation", "label", "org.eclipse.ui.edit.selectAll").get(0).getAttribute("file"));
		assertEquals(path, Workbench.find(ops, "MenuOperation", "label", "org.eclipse.debug.core launch unknown_target run").get(0).getAttribute("file"));
	}

	@Test
	public void commitSavesEverythingAndIsWrittenUnlessCancelled() throws Exception {
		// Both A's editor and a separately connected buffer for B are made dirty, so the
		// assertions can show that an accepted commit saves every dirty document and not only the
		// active one.
		Workbench.type(editor, 0, 0, "x");
		IFile b = Workbench.file(project, "B.java", "class B {}\n");
		FileBuffers.getTextFileBufferManager().connect(b.getFullPath(), LocationKind.IFILE, null);
		ITextFileBuffer buffer = FileBuffers.getTextFileBufferManager().getTextFileBuffer(b.getFullPath(), LocationKind.IFILE);
		buffer.getDocument().replace(0, 0, "x");

		Workbench.answerCommit("first", true);
		Workbench.execute("galvotec.commands.commit");
		assertFalse(editor.isDirty());
		assertFalse(buffer.isDirty());
		// The buffer was connected above just for this check, so it is disconnected once B's state
		// has been asserted.
		FileBuffers.getTextFileBufferManager().disconnect(b.getFullPath(), LocationKind.IFILE, null);

		Workbench.type(editor, 0, 0, "y");
		// This answer cancels the commit, so the editor must stay dirty and no second
		// CommitOperation may be written; only the "first" commit is expected below.
		Workbench.answerCommit("second", false);
		Workbench.execute("galvotec.commands.commit");
		assertTrue(editor.isDirty());

		List<Element> commits = Workbench.find(closeAndRead(), "CommitOperation", null, null);
		assertEquals(1, commits.size());
		assertEquals("first", commits.get(0).getAttribute("comment"));
		assertEquals(path, commits.get(0).getAttribute("file"));
	}

	@Test
	public void copyOfASelectionIsWritten() throws Exception {
		// The shell is made active and the editor focused so that the simulated key presses reach
		// the editor's text.
		editor.getSite().getShell().forceActive();
		editor.setFocus();
		// Offset 6, length 1 in "class A {}\n" selects the single character "A".
		editor.selectAndReveal(6, 1);
		Workbench.pause();
		Workbench.pressCtrl('c');
		Clipboard clipboard = new Clipboard(Display.getCurrent());
		assertEquals("A", clipboard.getContents(TextTransfer.getInstance()));
		clipboard.dispose();
		// An empty selection at offset 0 is copied too; only one CopyOperation is expected, so
		// copying nothing must leave no record.
		editor.selectAndReveal(0, 0);
		Workbench.pause();
		Workbench.pressCtrl('c');

		List<Element> copies = Workbench.find(closeAndRead(), "CopyOperation", null, null);
		assertEquals(1, copies.size());
		assertEquals("6", copies.get(0).getAttribute("offset"));
		assertEquals("A", copies.get(0).getAttribute("copiedText"));
	}

	@Test
	public void pasteAndCutAreWrittenWithTheirType() throws Exception {
		Clipboard clipboard = new Clipboard(Display.getCurrent());
		clipboard.setContents(new Object[] {"XY"}, new Transfer[] {TextTransfer.getInstance()});
		clipboard.dispose();
		editor.getSite().getShell().forceActive();
		editor.setFocus();
		// Offset 9 is just after "{" in "class A {}", so pasting "XY" gives "class A {XY}\n".
		editor.selectAndReveal(9, 0);
		Workbench.pressCtrl('v');
		assertEquals("class A {XY}\n", Workbench.document(editor).get());
		// Offsets 9 to 11 hold the pasted "XY", and cutting them brings the document back to
		// SOURCE.
		editor.selectAndReveal(9, 2);
		Workbench.pressCtrl('x');
		assertEquals(SOURCE, Workbench.document(editor).get());
		Workbench.execute("org.eclipse.ui.file.save");

		List<Element> ops = closeAndRead();
		// The paste and the cut are told apart by ccpType on the NormalOperation that inserted or
		// deleted "XY".
		assertEquals("PASTE", Workbench.find(ops, "NormalOperation", "insertedText", "XY").get(0).getAttribute("ccpType"));
		assertEquals("CUT", Workbench.find(ops, "NormalOperation", "deletedText", "XY").get(0).getAttribute("ccpType"));
	}
}
