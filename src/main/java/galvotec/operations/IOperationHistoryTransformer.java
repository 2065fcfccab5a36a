package galvotec.operations;

/**
 * Turns a history into the one that is written out.
 */
public interface IOperationHistoryTransformer {
	OperationHistory perform(OperationHistory history);
}
