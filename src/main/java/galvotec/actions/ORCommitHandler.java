/*
 * Handles the commit command. It asks the user for a comment naming the active file's project,
 * then saves every open editor and the project's files. Last, it records a CommitOperation
 * carrying the comment, the current time and the active editor's path. Cancelling the dialog
 * records and saves nothing.
 */
package galvotec.actions;

import galvotec.editors.MyCompilationUnitEditor;
import galvotec.editors.MyCompilationUnitEditorActionContributor;
import galvotec.history.InteractionHistoryManager;
import galvotec.operation.CommitOperation;
import galvotec.util.ProjectDataUtil;
import galvotec.util.ProjectUtil;
import galvotec.util.Time;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.commands.IHandlerListener;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.ui.PlatformUI;

public class ORCommitHandler implements IHandler {

	@Override
	public void addHandlerListener(IHandlerListener handlerListener) {
		/* nothing to do */		
	}

	@Override
	public void dispose() {
		/* nothing to do */	
	}

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		try{
			IFile activeFile = ProjectDataUtil.getActiveFile();
			IProject activeProject = ProjectDataUtil.getProject(activeFile);
			String projectName = activeProject.getName();
			// The parent shell and validator are null, so any text is accepted, including an empty
			// one.
			InputDialog dialog = new InputDialog(null, "GalvoTec commit", "Commiting for the project " + projectName + ". " + "Enter the commit comment.", "", null);
			if(dialog.open() == InputDialog.CANCEL){
				return null;
			}
			// The false argument saves without asking the user. Saving first means each SAVE
			// operation is stamped before the commit.
			PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().saveAllEditors(false);
			ProjectUtil.saveAllFiles(activeProject);
			registerCommitOperation(dialog.getValue());			
		}
		catch(NullPointerException e){}	

		return null;
	}
	
	/**
	 * Add a commit operation to history
	 * @param comment where entered by user
	 */
	private void registerCommitOperation(String comment){
		long time = Time.getCurrentTime();
		// Starts empty rather than null, so a commit made with no active editor is stored under
		// the "" path.
		String filePath = "";
		MyCompilationUnitEditor activeEditor = MyCompilationUnitEditorActionContributor.getActiveEditor();
		if(activeEditor != null){
			filePath = activeEditor.getInputFilePath();
		}
		CommitOperation op = new CommitOperation(comment, time, filePath);
		InteractionHistoryManager.saveInteractionOperation(op);
	}
	
	@Override
	public boolean isEnabled() {
		return true;
	}

	@Override
	public boolean isHandled() {
		return true;
	}

	@Override
	public void removeHandlerListener(IHandlerListener handlerListener) {
		/* nothing to do */
	}
}
