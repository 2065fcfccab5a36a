/*
 * Runs hand-built operation lists through OutpHistoryGenerator and checks the result list and the
 * operations that go into it. perform wraps the arguments in an OperationHistory, runs the
 * generator on it and returns the output list. change builds a NormalOperation whose fourth
 * constructor argument is the time cast to int. ccpType reads the private ccpType field of a
 * NormalOperation by reflection. The undone-span test also works on UndoneRecords directly,
 * registering undos and redos under the id 77.
 */
package test.galvotec.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import galvotec.history.OutpHistoryGenerator;
import galvotec.history.UndoneRecords;
import galvotec.operation.CompoundOperation;
import galvotec.operation.FileOperation;
import galvotec.operation.IOperation;
import galvotec.operation.ITextOperation;
import galvotec.operation.MenuOperation;
import galvotec.operation.NormalOperation;
import galvotec.operations.OperationHistory;

import org.junit.Test;

/**
 * The rules of the written history: cut and paste types, redundant snapshots, the space pairs
 * after triggered changes and the undone spans.
 */
public class OutpHistoryGeneratorTest {
	private static List<IOperation> perform(IOperation... operations) {
		return OutpHistoryGenerator.getInstance().perform(new OperationHistory(Arrays.asList(operations))).getOperations();
	}

	private static NormalOperation change(int start, String inserted, String deleted, String file, long time) {
		return new NormalOperation(start, inserted, deleted, (int) time, file, time);
	}

	/**
	 * The field is read by reflection, and tests compare its toString with "PASTE", "CUT" or
	 * "NORMAL".
	 */
	private static Object ccpType(IOperation op) throws Exception {
		Field field = NormalOperation.class.getDeclaredField("ccpType");
		field.setAccessible(true);
		return field.get(op);
	}

	@Test
	public void onlyTheChangeDirectlyAfterPasteOrCutIsTyped() throws Exception {
		// Indices 0 to 6 are: the paste command, inserting p, the cut command, deleting p,
		// inserting q, the copy command, inserting r. Only indices 1 and 3 directly follow a paste
		// or a cut; q comes second after the cut and r follows a copy, so both are NORMAL.
		List<IOperation> ops = perform(new MenuOperation(1, "F", "org.eclipse.ui.edit.paste"), change(0, "p", "", "F", 2),
				new MenuOperation(3, "F", "org.eclipse.ui.edit.cut"), change(0, "", "p", "F", 4), change(0, "q", "", "F", 5),
				new MenuOperation(6, "F", "org.eclipse.ui.edit.copy"), change(0, "r", "", "F", 7));
		assertEquals("PASTE", ccpType(ops.get(1)).toString());
		assertEquals("CUT", ccpType(ops.get(3)).toString());
		assertEquals("NORMAL", ccpType(ops.get(4)).toString());
		assertEquals("NORMAL", ccpType(ops.get(6)).toString());
	}

	@Test
	public void snapshotsEqualToTheReplayedCodeLoseTheirCode() {
		FileOperation open = new FileOperation(FileOperation.Type.OPEN, 1, "F", "ab");
		FileOperation same = new FileOperation(FileOperation.Type.SAVE, 4, "F", "aXYb");
		FileOperation differs = new FileOperation(FileOperation.Type.ACT, 5, "F", "other");
		FileOperation again = new FileOperation(FileOperation.Type.SAVE, 6, "F", "other");
		List<ITextOperation> leaves = new ArrayList<ITextOperation>();
		leaves.add(change(2, "Y", "", "F", 3));
		leaves.add(change(0, "Z", "", "G", 3));
		// The replay goes "ab", then "aXb" after X at 1, then "aXYb" after the compound's Y at 2;
		// the leaf for G does not touch F. So the SAVE with "aXYb" loses its code. The ACT with
		// "other" keeps its code because it differs, and the later SAVE with "other" loses its
		// code, since it now matches.
		perform(open, change(1, "X", "", "F", 2), new CompoundOperation(leaves, 9, "F", 3), same, differs, again);
		assertEquals("ab", open.getCode());
		assertNull(same.getCode());
		assertEquals("other", differs.getCode());
		assertNull(again.getCode());
	}

	@Test
	public void snapshotsInsideAnUndoneSpanLoseTheirCode() {
		long now = System.currentTimeMillis();
		// The span is registered for file U at now - 100 under id 77, so the ACT on U at that same
		// time loses its snapshot. The OPEN before it and the ACT on file V keep theirs.
		UndoneRecords.registerUndoneOperation(now - 100, 77, "U");
		FileOperation open = new FileOperation(FileOperation.Type.OPEN, now - 200, "U", "a");
		FileOperation inside = new FileOperation(FileOperation.Type.ACT, now - 100, "U", "b");
		FileOperation otherFile = new FileOperation(FileOperation.Type.ACT, now - 50, "V", "b");
		perform(open, inside, otherFile);
		assertEquals("a", open.getCode());
		assertNull(inside.getCode());
		assertEquals("b", otherFile.getCode());

		// After a second registration for id 77, one redo still leaves the time inside a span;
		// only a second redo ends it.
		UndoneRecords.registerUndoneOperation(now - 100, 77, "U");
		UndoneRecords.registerRedoneOperation(77);
		assertTrue(UndoneRecords.betweenUndoing(null, "U", now - 100));
		UndoneRecords.registerRedoneOperation(77);
		assertFalse(UndoneRecords.betweenUndoing(null, "U", now - 100));
	}

	@Test
	public void spacePairsAfterACompoundAreRemovedUpToTheEnd() {
		CompoundOperation compound = new CompoundOperation(new ArrayList<ITextOperation>(), 1, "F", 1);
		NormalOperation typed = change(0, " ", "", "F", 4);
		// Every insert-space and delete-space pair that follows the compound is removed, even the
		// second pair at a later time, so only the compound is left.
		List<IOperation> ops = perform(compound, change(0, " ", "", "F", 2), change(0, "", " ", "F", 2),
				change(0, " ", "", "F", 3), change(0, "", " ", "F", 3));
		assertEquals(Arrays.asList(compound), ops);

		// With no compound before it, a typed space and its deletion are both kept.
		ops = perform(typed, change(0, "", " ", "F", 5));
		assertEquals(2, ops.size());
	}
}
