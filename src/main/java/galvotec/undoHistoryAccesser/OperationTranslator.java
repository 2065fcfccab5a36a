package galvotec.undoHistoryAccesser;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import galvotec.editors.MyCompilationUnitEditor;
import galvotec.history.TextOperationTimeStore;
import galvotec.operation.CompoundOperation;
import galvotec.operation.IOperation;
import galvotec.operation.ITextOperation;
import galvotec.operation.NormalOperation;
import galvotec.util.StringComparer;

import org.eclipse.core.commands.operations.IUndoableOperation;

/**
 * Translates Eclipse's undoable text operations into recorded text operations. Their fields are
 * read through reflection, as TextOperationTimeObserver does.
 */
public class OperationTranslator {
	private static final String TEXT_CHANGE = "org.eclipse.text.undo.DocumentUndoManager$UndoableTextChange";
	private static final String COMPOUND_TEXT_CHANGE = "org.eclipse.text.undo.DocumentUndoManager$UndoableCompoundTextChange";
	private static final String TRIGGERED_OPERATIONS = "org.eclipse.core.commands.operations.TriggeredOperations";

	private OperationTranslator() {}

	/**
	 * @return the translated operation, or null if it is no text change of a document that a
	 *         recording editor shows
	 */
	public static IOperation translateOperation(IUndoableOperation op) {
		if (op == null) {
			return null;
		}
		return translate(op, TextOperationTimeStore.getTime(op.hashCode()));
	}

	/**
	 * The parts of a compound are not timed on their own, so they take the time of the compound.
	 */
	private static ITextOperation translate(IUndoableOperation op, long time) {
		Class<? extends Object> c = op.getClass();
		String className = c.getName();
		try {
			if (StringComparer.isSame(className, TEXT_CHANGE)) {
				String file = getFile(op, c);
				if (file == null) {
					return null;
				}
				return new NormalOperation((Integer) read(op, c, "fStart"), (String) read(op, c, "fText"),
						(String) read(op, c, "fPreservedText"), op.hashCode(), file, time);
			} else if (StringComparer.isSame(className, COMPOUND_TEXT_CHANGE)) {
				return translateChildren(op, (List<?>) read(op, c, "fChanges"), getFile(op, c.getSuperclass()), time);
			} else if (StringComparer.isSame(className, TRIGGERED_OPERATIONS)) {
				return translateChildren(op, (List<?>) read(op, c, "children"), null, time);
			}
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return null;
	}

	private static CompoundOperation translateChildren(IUndoableOperation op, List<?> children, String file, long time) {
		List<ITextOperation> operations = new ArrayList<ITextOperation>();
		for (Object child : children) {
			if (child instanceof IUndoableOperation) {
				ITextOperation translated = translate((IUndoableOperation) child, time);
				if (translated != null) {
					operations.add(translated);
				}
			}
		}
		if (file == null && !operations.isEmpty()) {
			file = operations.get(0).getFile();
		}
		if (file == null) {
			return null;
		}
		return new CompoundOperation(operations, op.hashCode(), file, time);
	}

	/**
	 * @return the path of the recording editor whose document undo manager made the change
	 */
	private static String getFile(IUndoableOperation op, Class<?> c) throws NoSuchFieldException, IllegalAccessException {
		Object undoManager = read(op, c, "fDocumentUndoManager");
		if (undoManager == null) {
			return null;
		}
		MyCompilationUnitEditor editor = MyCompilationUnitEditor.getEditorByDocumentUndoManagerHash(undoManager.hashCode());
		if (editor == null) {
			return null;
		}
		return editor.getInputFilePath();
	}

	private static Object read(Object op, Class<?> c, String name) throws NoSuchFieldException, IllegalAccessException {
		Field field = c.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(op);
	}
}
