/*
 * Empty test class for the operation history arranger, with no tests.
 */
package test.galvotec.history;

public class OperationHistoryArrangerTest {
}
