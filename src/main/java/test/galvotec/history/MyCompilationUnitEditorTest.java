/*
 * Checks a helper that joins two operation histories at their latest shared text operation.
 * mergeHistory finds that point by hash, cuts the first history there and appends the second from
 * the match on. mergeHistoryTest checks the joined list.
 */
package test.galvotec.history;

import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import galvotec.operation.IOperation;
import galvotec.operation.ITextOperation;
import galvotec.operation.NormalOperation;
import galvotec.operations.OperationHistory;

import org.eclipse.core.runtime.Assert;
import org.junit.Test;

public class MyCompilationUnitEditorTest {
	private static OperationHistory mergeHistory(OperationHistory history, OperationHistory undoHistory){
		Assert.isNotNull(history);
		Assert.isNotNull(undoHistory);
		List<IOperation> operations1 = history.getOperations();
		List<IOperation> operations2 = undoHistory.getOperations();
		int i, j = 0;
		ITextOperation op1 = null;
		ITextOperation op2 = null;
		// find the latest text operation present in both histories, searching from the end
		for(i = operations1.size()-1; i >= 0; i--){
			if(operations1.get(i) instanceof ITextOperation){
				op1 = (ITextOperation) operations1.get(i);
				for(j = operations2.size()-1; j >= 0; j--){
					if(operations2.get(j) instanceof ITextOperation){
						op2 = (ITextOperation) operations2.get(j);
						// Text operations match only by hash. When nothing in the second list
						// matches op1, the inner loop leaves j at -1, so the outer search goes on.
						if(op1.getHash() == op2.getHash()){
							break;
						}
					}
				}
				if(j >= 0) break;
			}
		}
		// With no match, i is -1 and the whole second history is appended unchanged.
		if(i >= 0){
			Assert.isNotNull(op1);
			Assert.isNotNull(op2);
			// The matched operation is kept from the second history. For a first list of size 5
			// and i = 3, times = 2 removes indices 3 and 4, while j removals leave the match first
			// in the second list.
			int times = operations1.size() - i;
			for(int cnt = 0; cnt < times; cnt++) operations1.remove(i);
			for(int cnt = 0; cnt < j; cnt++) operations2.remove(0);
		}
		operations1.addAll(operations2);
		return new OperationHistory(operations1);
	}
	
	@Test
	public void mergeHistoryTest(){
		// Both lists hold hash 1234 at index 0, so the merge gives "abc" and then hash 2345.
		ArrayList<IOperation> operations1 = new ArrayList<IOperation>();
		operations1.add(new NormalOperation(0, "ab", "", 1234, "F1.java", 100L));
		OperationHistory history1 = new OperationHistory(operations1);
		ArrayList<IOperation> operations2 = new ArrayList<IOperation>();
		operations2.add(new NormalOperation(0, "abc", "", 1234, "F1.java", 100L));
		operations2.add(new NormalOperation(0, "", "", 2345, "F1.java", 100L));
		OperationHistory history2 = new OperationHistory(operations2);
		history1 = mergeHistory(history1, history2);
		List<IOperation> operations = history1.getOperations();
		if(operations.size() != 2) fail();
		if(((NormalOperation)operations.get(0)).getInsertedText().compareTo("abc") != 0) fail();
		if(((NormalOperation)operations.get(1)).getHash() != 2345) fail();
	}
}
