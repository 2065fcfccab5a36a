package test.galvotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import galvotec.history.InteractionHistoryManager;
import galvotec.operation.IOperation;
import galvotec.operation.MenuOperation;

import org.junit.Test;

public class StartUpTest {
	/**
	 * The plug-in starts with the workbench and records a command run with no recording editor
	 * under no file. The commit command with no active file records nothing more.
	 */
	@Test
	public void commandIsRecordedAfterStartup() throws Exception {
		Workbench.waitForStartup();
		Workbench.page().closeAllEditors(false);
		int before = InteractionHistoryManager.getOperationHistory(null).getOperations().size();

		Workbench.execute("galvotec.commands.commit");

		List<IOperation> operations = InteractionHistoryManager.getOperationHistory(null).getOperations();
		assertEquals(before + 1, operations.size());
		IOperation last = operations.get(operations.size() - 1);
		assertTrue(last instanceof MenuOperation);
		assertEquals("galvotec.commands.commit", ((MenuOperation) last).getLabel());
	}
}
