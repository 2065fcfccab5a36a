/*
 * Records user activity through shared static state. recorderInit caches the workbench's
 * DefaultOperationHistory and attaches the two observers to it. Callers append to a transformer
 * list and read it back. addMenuExecutionListener reads the workbench's private commandManager
 * field by reflection. There it registers a listener that records each command about to run, and
 * it also registers a launch listener for debug launches. Both listeners stamp the current time
 * and the active editor's file path on a MenuOperation and hand it to InteractionHistoryManager.
 */
package galvotec;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import galvotec.editors.MyCompilationUnitEditor;
import galvotec.editors.MyCompilationUnitEditorActionContributor;
import galvotec.history.InteractionHistoryManager;
import galvotec.history.TextOperationTimeObserver;
import galvotec.history.TriggeredOperationsObserver;
import galvotec.operation.MenuOperation;
import galvotec.operations.IOperationHistoryTransformer;
import galvotec.util.Time;

import org.eclipse.core.commands.CommandManager;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IExecutionListener;
import org.eclipse.core.commands.NotHandledException;
import org.eclipse.core.commands.operations.DefaultOperationHistory;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.OperationHistoryFactory;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchListener;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

public class GalvoTec {
	/**
	 * Set by the first recorderInit call that finds a DefaultOperationHistory; it stays null if
	 * the platform supplies another type, so getDefaultOperationHistory can return null.
	 */
	private static DefaultOperationHistory defaultOperationHistory;
	public static void recorderInit(){
		if(defaultOperationHistory == null){
			IOperationHistory his = OperationHistoryFactory.getOperationHistory();
			// Any other implementation ends the call with no observers attached.
			if(!(his instanceof DefaultOperationHistory)){
				return;
			}
			else{
				defaultOperationHistory = (DefaultOperationHistory)his;
			}
		}
		defaultOperationHistory.addOperationHistoryListener(TextOperationTimeObserver.getInstance());
		defaultOperationHistory.addOperationHistoryListener(TriggeredOperationsObserver.getInstance());
	}
	
	public static DefaultOperationHistory getDefaultOperationHistory(){
		return defaultOperationHistory;
	}
	
	/**
	 * The editor applies these in list order, each one receiving the previous one's output.
	 */
	private static List<IOperationHistoryTransformer> historyTransformers = new ArrayList<IOperationHistoryTransformer>();
	public static void addTransformer(IOperationHistoryTransformer transformer){
		historyTransformers.add(transformer);		
	}
	
	public static List<IOperationHistoryTransformer> getHistoryTransformers(){
		// Returns the live list, so callers see later additions.
		return historyTransformers;
	}
	
	/**
	 * <code>addMenuExecutionListener</code> will add an execution listener to {@link CommandManager}
	 * associated with the workbench, and a launch listener to the debug launch manager.
	 */
	public static void addMenuExecutionListener(){
		IWorkbench workbench = PlatformUI.getWorkbench();
		Class<? extends IWorkbench> workbenchClass = workbench.getClass();
		Field commandManagerField = null;
		/* obtain field of CommandManager */
		try {
			// getDeclaredField searches only the runtime class itself, not its superclasses.
			commandManagerField = workbenchClass.getDeclaredField("commandManager");
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
		// Lifts Java access checks so the private field can be read.
		commandManagerField.setAccessible(true);
		CommandManager commandManager = null;
		/* obtain instance of CommandManager */
		try {
			commandManager = (CommandManager) commandManagerField.get(workbench);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		/* add an execution listener for operation recording */
		commandManager.addExecutionListener(new IExecutionListener(){
			@Override
			public void notHandled(String commandId, NotHandledException exception) {
				/* do nothing */
			}
			@Override
			public void postExecuteFailure(String commandId, ExecutionException exception) {
				/* do nothing */				
			}
			@Override
			public void postExecuteSuccess(String commandId, Object returnValue) {
				/* do nothing */
			}
			@Override
			public void preExecute(String commandId, ExecutionEvent event) {
				String filePath = null;
				MyCompilationUnitEditor activeEditor = MyCompilationUnitEditorActionContributor.getActiveEditor();
				// With no active editor of this type, filePath stays null and the operation is
				// saved under a null path, which the editor merges into any file's history.
				if(activeEditor != null){
					filePath = activeEditor.getInputFilePath();
				}
				MenuOperation op = new MenuOperation(Time.getCurrentTime(), filePath, commandId);
				InteractionHistoryManager.saveInteractionOperation(op);
			}
		});
		DebugPlugin.getDefault().getLaunchManager().addLaunchListener(new ILaunchListener(){
			@Override
			public void launchAdded(ILaunch launch) {
				String filePath = null;
				MyCompilationUnitEditor activeEditor = MyCompilationUnitEditorActionContributor.getActiveEditor();
				if(activeEditor != null){
					filePath = activeEditor.getInputFilePath();
				}
				// Built as prefix, target name, space, mode, for example "org.eclipse.debug.core
				// launch MyTarget run".
				String label = "org.eclipse.debug.core launch ";
				try {					
					// getDebugTarget returns null for a launch with no target yet, and getName can
					// throw; catching Exception turns both cases into unknown_target.
					label += launch.getDebugTarget().getName() + " ";
				} catch (Exception e) {
					label += "unknown_target ";
				}
				label += launch.getLaunchMode();
				MenuOperation op = new MenuOperation(Time.getCurrentTime(), filePath, label);
				InteractionHistoryManager.saveInteractionOperation(op);
			}
			@Override
			public void launchChanged(ILaunch launch) {}
			@Override
			public void launchRemoved(ILaunch launch) {}			
		});
	}
}
