package galvotec.actions;

import org.eclipse.jface.action.IAction;

/**
 * Told before and after an action runs.
 */
public interface IActionListener {
	void aboutToBeRun(IAction action);

	void haveRun(IAction action);
}
