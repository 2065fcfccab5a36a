/*
 * Checks how editor events become stored and written history: the source snapshots taken on open
 * and on activation, what closing an editor or changing its input writes, and the order and
 * content of the written entries. stored reads the operations that InteractionHistoryManager holds
 * in memory for a file path, and lastFileOperation picks the latest of one file-operation type
 * from them. Tests then compare that in-memory store with the elements that Workbench.lastHistory
 * reads from the project after a close. Each test starts from a fresh A.java and ends by closing
 * every editor without saving.
 */
package test.galvotec.editors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import galvotec.editors.MyCompilationUnitEditor;
import galvotec.history.InteractionHistoryManager;
import galvotec.operation.FileOperation;
import galvotec.operation.IOperation;
import galvotec.operation.MenuOperation;
import galvotec.operation.NormalOperation;
import galvotec.operations.OperationHistory;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.FileEditorInput;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Element;

import test.galvotec.Workbench;

public class EditorHistoryTest {
	/**
	 * The source mixes a tab, quotes, XML-special characters and both \n and \r\n line ends, so
	 * the OPEN snapshot has to keep these characters exactly through writing and reading.
	 */
	private static final String SOURCE = "class A {\n\tString s = \"<&>\";\r\n}\n";

	private IProject project;
	private IFile a;
	private String path;

	@Before
	public void setUp() throws Exception {
		project = Workbench.javaProject();
		a = Workbench.file(project, "A.java", SOURCE);
		path = a.getFullPath().toString();
	}

	@After
	public void tearDown() {
		Workbench.page().closeAllEditors(false);
	}

	/**
	 * A null file selects the operations stored without a file, as the MenuOperation built in
	 * closingOneEditorLeavesTheOtherFilesOperations shows.
	 */
	private List<IOperation> stored(String file) {
		return InteractionHistoryManager.getOperationHistory(file).getOperations();
	}

	/**
	 * The whole list is scanned and each match overwrites ret, so the result is the latest
	 * operation of that type, or null when there is none.
	 */
	private FileOperation lastFileOperation(FileOperation.Type type) {
		FileOperation ret = null;
		for (IOperation op : stored(path)) {
			if (op instanceof FileOperation && ((FileOperation) op).getActionType() == type) {
				ret = (FileOperation) op;
			}
		}
		return ret;
	}

	@Test
	public void openAndActivationRecordTheSource() throws Exception {
		MyCompilationUnitEditor editor = Workbench.open(a);
		assertEquals(SOURCE, lastFileOperation(FileOperation.Type.OPEN).getCode());

		// The activation after typing must snapshot the edited text, so the ACT code is "public "
		// followed by SOURCE rather than the opened text.
		Workbench.type(editor, 0, 0, "public ");
		Workbench.reactivate(editor);
		assertEquals("public " + SOURCE, lastFileOperation(FileOperation.Type.ACT).getCode());
	}

	@Test
	public void closeWritesTheSessionIntoTheProject() throws Exception {
		MyCompilationUnitEditor editor = Workbench.open(a);
		// Before and after bracket the typing, so the written time of the change can be checked
		// against the wall clock.
		long before = System.currentTimeMillis();
		// Offset 10 is the start of the second line, just after "class A {\n", and the inserted
		// text again contains characters that need escaping when written.
		Workbench.type(editor, 10, 0, "\t'\"<&>'\r\n");
		long after = System.currentTimeMillis();
		Workbench.execute("org.eclipse.ui.file.save");
		Workbench.close(editor);

		assertEquals(1, Workbench.histories(project).size());
		assertTrue(Workbench.histories(project).get(0).isSynchronized(0));
		List<String> kinds = new ArrayList<String>();
		long time = 0;
		for (Element op : Workbench.lastHistory(project)) {
			// Each written operation's time must not be earlier than the one before it, so the
			// history is written in time order.
			assertTrue(Long.parseLong(op.getAttribute("time")) >= time);
			time = Long.parseLong(op.getAttribute("time"));
			// MenuOperations are skipped so that the expected sequence lists only file and text
			// operations, whatever commands were also recorded.
			if (!op.getTagName().equals("MenuOperation")) {
				kinds.add(op.getTagName() + op.getAttribute("actionType"));
			}
		}
		assertEquals("[FileOperationOPEN, FileOperationACT, NormalOperation, FileOperationSAVE, FileOperationCLOSE]",
				kinds.toString());
		List<Element> ops = Workbench.lastHistory(project);
		assertEquals(SOURCE, Workbench.find(ops, "FileOperation", "actionType", "OPEN").get(0).getAttribute("code"));
		// The SAVE entry keeps no code, while OPEN keeps the full source.
		assertFalse(Workbench.find(ops, "FileOperation", "actionType", "SAVE").get(0).hasAttribute("code"));
		Element change = Workbench.find(ops, "NormalOperation", null, null).get(0);
		assertEquals("10", change.getAttribute("start"));
		assertEquals("\t'\"<&>'\r\n", change.getAttribute("insertedText"));
		assertEquals("", change.getAttribute("deletedText"));
		long typed = Long.parseLong(change.getAttribute("time"));
		assertTrue(before <= typed && typed <= after);
	}

	@Test
	public void closingOneEditorLeavesTheOtherFilesOperations() throws Exception {
		IFile b = Workbench.file(project, "B.java", "class B {}\n");
		MyCompilationUnitEditor editorA = Workbench.open(a);
		Workbench.open(b);
		// This MenuOperation has no file, so it is stored under null; closing A's editor must
		// still write it exactly once.
		InteractionHistoryManager.saveInteractionOperation(new MenuOperation(System.currentTimeMillis(), null, "none"));
		Workbench.close(editorA);

		List<Element> ops = Workbench.lastHistory(project);
		assertEquals(1, Workbench.find(ops, "MenuOperation", "label", "none").size());
		for (Element op : ops) {
			assertTrue(!op.hasAttribute("file") || op.getAttribute("file").equals(path));
		}
		// After the close, A's and the file-less operations have been taken out of the store,
		// while B's stay in it because B's editor is still open.
		assertTrue(stored(path).isEmpty());
		assertTrue(stored(null).isEmpty());
		assertFalse(stored(b.getFullPath().toString()).isEmpty());
	}

	@Test
	public void everyChangeIsWrittenOnceWhenTheUndoStackIsReset() throws Exception {
		MyCompilationUnitEditor editor = Workbench.open(a);
		// Each of the 200 insertions goes straight into the document. Every one must be written
		// once with its own hash and a time, so exactly 200 entries and 200 distinct hashes are
		// expected.
		for (int i = 0; i < 200; i++) {
			Workbench.document(editor).replace(0, 0, "a");
		}
		Workbench.execute("org.eclipse.ui.file.save");
		Workbench.close(editor);

		List<Element> changes = Workbench.find(Workbench.lastHistory(project), "NormalOperation", "insertedText", "a");
		Set<String> hashes = new HashSet<String>();
		for (Element change : changes) {
			hashes.add(change.getAttribute("hash"));
			assertTrue(change.hasAttribute("time"));
		}
		assertEquals(200, changes.size());
		assertEquals(200, hashes.size());
	}

	@Test
	public void anotherInputWritesTheOldFilesOperations() throws Exception {
		IFile b = Workbench.file(project, "B.java", "class B {}\n");
		MyCompilationUnitEditor editor = Workbench.open(a);
		Workbench.type(editor, 0, 0, "x");
		Workbench.execute("org.eclipse.ui.file.save");
		// Giving the editor a new input has to write the operations recorded for A right away and
		// remove them from the store, even though the editor stays open.
		editor.setInput(new FileEditorInput(b));
		Workbench.pause();

		List<Element> ops = Workbench.lastHistory(project);
		assertEquals(path, Workbench.find(ops, "FileOperation", "actionType", "OPEN").get(0).getAttribute("file"));
		assertEquals(path, Workbench.find(ops, "NormalOperation", "insertedText", "x").get(0).getAttribute("file"));
		assertFalse(Workbench.find(ops, "FileOperation", "actionType", "SAVE").get(0).hasAttribute("code"));
		assertTrue(stored(path).isEmpty());

		Workbench.close(editor);
		// After the close, only operations for B may carry a file.
		for (Element op : Workbench.lastHistory(project)) {
			assertTrue(!op.hasAttribute("file") || op.getAttribute("file").equals(b.getFullPath().toString()));
		}
	}

	@Test
	public void aFileOutsideTheWorkspaceLeavesTheOtherFilesHistoryWhole() throws Exception {
		File outside = File.createTempFile("Outside", ".java");
		Files.writeString(outside.toPath(), "class Outside {}\n");
		// An editor is open on a file outside the workspace; closing A's editor must still write
		// exactly one "x" change, and every FileOperation in that history must belong to A.
		IDE.openEditor(Workbench.page(), outside.toURI(), "galvotec.editors.MyCompilationUnitEditor", true);
		MyCompilationUnitEditor editor = Workbench.open(a);
		Workbench.type(editor, 0, 0, "x");
		Workbench.execute("org.eclipse.ui.file.save");
		Workbench.close(editor);

		List<Element> ops = Workbench.lastHistory(project);
		assertEquals(1, Workbench.find(ops, "NormalOperation", "insertedText", "x").size());
		for (Element op : Workbench.find(ops, "FileOperation", null, null)) {
			assertEquals(path, op.getAttribute("file"));
		}
	}

	@Test
	public void getHistoryMergesWithoutChangingTheStore() throws Exception {
		MyCompilationUnitEditor editor = Workbench.open(a);
		Workbench.type(editor, 0, 0, "x");
		Workbench.execute("org.eclipse.ui.file.save");
		// The store's size is taken before getHistory so the test can show that building the
		// merged history does not add to or remove from it.
		int storedBefore = stored(path).size();

		OperationHistory history = editor.getHistory();
		assertEquals(history.getOperations().size(), editor.getHistory().getOperations().size());
		assertEquals(storedBefore, stored(path).size());
		boolean typed = false;
		long time = 0;
		for (IOperation op : history.getOperations()) {
			typed |= op instanceof NormalOperation && "x".equals(((NormalOperation) op).getInsertedText());
			// The merged operations must be in non-decreasing time order, and the first one is a
			// FileOperation.
			assertTrue(op.getTime() >= time);
			time = op.getTime();
		}
		assertTrue(typed);
		assertTrue(history.getOperations().get(0) instanceof FileOperation);
	}
}
