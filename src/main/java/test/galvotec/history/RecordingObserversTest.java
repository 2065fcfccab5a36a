/*
 * Drives real workbench actions and checks that the recording reacts to undo and redo, to
 * operations run through the platform operation history, to refactorings that change an open
 * document, and to listeners registered with OperationEventPublisher. Each test starts from
 * A.java, which refers to a type B, so a rename of B also changes A. Results are read from the
 * history that closing the editor writes, with actCode picking the snapshot of the second ACT
 * entry.
 */
package test.galvotec.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import galvotec.editors.MyCompilationUnitEditor;
import galvotec.events.OperationEvent;
import galvotec.events.OperationEventPublisher;
import galvotec.history.InteractionHistoryManager;
import galvotec.listeners.IOperationEventListener;
import galvotec.operation.ITextOperation;
import galvotec.operation.MenuOperation;
import galvotec.util.OperationHistoryWriter;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.commands.operations.ObjectUndoContext;
import org.eclipse.core.commands.operations.OperationHistoryFactory;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.ui.refactoring.RenameSupport;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import test.galvotec.Workbench;

public class RecordingObserversTest {
	private static final String SOURCE = "class A {\n\tB b;\n}\n";

	private IProject project;
	private IFile a;

	@Before
	public void setUp() throws Exception {
		project = Workbench.javaProject();
		a = Workbench.file(project, "A.java", SOURCE);
	}

	@After
	public void tearDown() {
		Workbench.page().closeAllEditors(false);
	}

	/**
	 * Index 1 is the second ACT entry, the one from reactivate. For an entry without a code
	 * attribute, the DOM getAttribute call returns "".
	 */
	private String actCode() throws Exception {
		return Workbench.find(Workbench.lastHistory(project), "FileOperation", "actionType", "ACT").get(1).getAttribute("code");
	}

	/**
	 * An activation between a change and its undo loses its snapshot; after a redo it keeps it.
	 */
	@Test
	public void undoneSpansDropSnapshotsUntilRedone() throws Exception {
		MyCompilationUnitEditor editor = Workbench.open(a);
		// Typing, reactivating and then undoing places the activation between the change and its
		// undo, so its snapshot is dropped.
		Workbench.type(editor, 0, 0, "x");
		Workbench.reactivate(editor);
		Workbench.execute("org.eclipse.ui.edit.undo");
		Workbench.close(editor);
		assertEquals("", actCode());

		editor = Workbench.open(a);
		Workbench.type(editor, 0, 0, "y");
		Workbench.reactivate(editor);
		Workbench.execute("org.eclipse.ui.edit.undo");
		// A redo after the undo keeps the snapshot, which holds the typed "y" at the start.
		Workbench.execute("org.eclipse.ui.edit.redo");
		Workbench.close(editor);
		assertEquals("y" + SOURCE, actCode());
	}

	@Test
	public void interactionsAreDroppedWhileAnOperationIsExecuted() throws Exception {
		int before = InteractionHistoryManager.getOperationHistory(null).getOperations().size();
		// Through the platform operation history, a MenuOperation saved from inside execute must
		// not be stored, so the count of file-less operations is unchanged afterwards.
		OperationHistoryFactory.getOperationHistory().execute(new AbstractOperation("refactoring") {
			@Override
			public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
				InteractionHistoryManager.saveInteractionOperation(new MenuOperation(System.currentTimeMillis(), null, "during"));
				return Status.OK_STATUS;
			}
			@Override
			public IStatus redo(IProgressMonitor monitor, IAdaptable info) {return Status.OK_STATUS;}
			@Override
			public IStatus undo(IProgressMonitor monitor, IAdaptable info) {return Status.OK_STATUS;}
			{addContext(new ObjectUndoContext(this));}
		}, null, null);
		assertEquals(before, InteractionHistoryManager.getOperationHistory(null).getOperations().size());
	}

	/**
	 * A rename of a type that the open file uses changes its document through a triggered
	 * operation; the change is written as a compound operation without the space pairs.
	 */
	@Test
	public void triggeredChangesAreWrittenAsCompounds() throws Exception {
		Workbench.open(Workbench.file(project, "B.java", "class B {}\n"));
		MyCompilationUnitEditor editor = Workbench.open(a);
		// The rename updates references, so A's field type B becomes C in the open editor's
		// document.
		RenameSupport.create(JavaCore.create(project).findType("B"), "C", RenameSupport.UPDATE_REFERENCES)
				.perform(editor.getSite().getShell(), PlatformUI.getWorkbench().getActiveWorkbenchWindow());
		Workbench.pause();
		assertEquals("class A {\n\tC b;\n}\n", Workbench.document(editor).get());
		// the open B.java moved to C.java while the resource tree was locked, and its history is written
		assertEquals(1, project.getFolder(OperationHistoryWriter.FOLDER).getLocation().toFile().list().length);
		editor.doSave(null);
		Workbench.close(editor);

		List<Element> ops = Workbench.lastHistory(project);
		List<Element> compounds = Workbench.find(ops, "CompoundOperation", null, null);
		assertEquals(1, compounds.size());
		// Only the leaves for A are gathered, and there must be exactly one, which replaces B with
		// C.
		NodeList leaves = compounds.get(0).getElementsByTagName("NormalOperation");
		List<String> changesOfA = new ArrayList<String>();
		for (int i = 0; i < leaves.getLength(); i++) {
			Element leaf = (Element) leaves.item(i);
			if (leaf.getAttribute("file").equals(a.getFullPath().toString())) {
				changesOfA.add(leaf.getAttribute("deletedText") + ">" + leaf.getAttribute("insertedText"));
			}
		}
		assertEquals("[B>C]", changesOfA.toString());
		// No single-space insertion or deletion may remain anywhere in the written history.
		assertEquals(0, Workbench.find(ops, "NormalOperation", "insertedText", " ").size());
		assertEquals(0, Workbench.find(ops, "NormalOperation", "deletedText", " ").size());
	}

	@Test
	public void listenersReceiveNonTextOperations() throws Exception {
		List<String> received = new ArrayList<String>();
		// The listener fails the test if it ever receives a text operation, and it records each
		// event type it is given.
		IOperationEventListener listener = e -> {
			assertFalse(e.getOperation() instanceof ITextOperation);
			received.add(e.getEventType().name());
		};
		OperationEventPublisher.getInstance().addListener(listener);
		try {
			MyCompilationUnitEditor editor = Workbench.open(a);
			Workbench.type(editor, 0, 0, "x");
			Workbench.answerCommit("events", true);
			Workbench.execute("galvotec.commands.commit");
			Workbench.close(editor);
		} finally {
			// The listener is removed in finally, so a failure does not leave it registered for
			// later tests.
			OperationEventPublisher.getInstance().removeListener(listener);
		}
		// Each of these event types must have arrived at least once during open, typing, the
		// accepted commit and close. Their order and count are not checked.
		for (OperationEvent.EventType type : new OperationEvent.EventType[] {OperationEvent.EventType.FILE_OPEN,
				OperationEvent.EventType.FILE_ACT, OperationEvent.EventType.MENU, OperationEvent.EventType.FILE_SAVE,
				OperationEvent.EventType.COMMIT, OperationEvent.EventType.FILE_CLOSE}) {
			assertTrue(type + " in " + received, received.contains(type.name()));
		}
	}
}
