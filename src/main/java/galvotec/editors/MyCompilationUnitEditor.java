package galvotec.editors;

import java.io.SyncFailedException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import galvotec.GalvoTec;
import galvotec.actions.IActionListener;
import galvotec.actions.MyTextOperationAction;
import galvotec.history.InteractionHistoryManager;
import galvotec.history.OperationCounter;
import galvotec.history.TextOperationTimeStore;
import galvotec.operation.CopyOperation;
import galvotec.operation.FileOperation;
import galvotec.operation.IOperation;
import galvotec.operation.ITextOperation;
import galvotec.operations.IOperationHistoryTransformer;
import galvotec.operations.OperationHistory;
import galvotec.undoHistoryAccesser.UndoHistoryAccessor;
import galvotec.util.FileDataUtility;
import galvotec.util.OperationHistoryWriter;
import galvotec.util.ProjectDataUtil;
import galvotec.util.Time;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.AssertionFailedException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.internal.ui.javaeditor.CompilationUnitEditor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.text.edits.DeleteEdit;
import org.eclipse.text.edits.MalformedTreeException;
import org.eclipse.text.undo.DocumentUndoManager;
import org.eclipse.text.undo.DocumentUndoManagerRegistry;
import org.eclipse.text.undo.IDocumentUndoManager;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.texteditor.IAbstractTextEditorHelpContextIds;
import org.eclipse.ui.texteditor.ITextEditorActionConstants;
import org.eclipse.ui.texteditor.ITextEditorActionDefinitionIds;

/**
 * Java editor that records open, focus, save, close and copy events and collects the document's
 * undo history. When the input changes or the editor is disposed, it writes the merged history to
 * the file's project. An editor whose input is no workspace file records and writes nothing.
 */
@SuppressWarnings("restriction")
public class MyCompilationUnitEditor extends CompilationUnitEditor{
	
	/* undo history collected so far, merged on each save */
	private OperationHistory history = null;
	/* operations of history collected before the last undo history reset; they cannot be undone */
	private int resetCount = 0;
	/* associated file path */
	private String filePath = null;
	/* associated project */
	private IProject project = null;
	/**
	 * Get operation histories which will include undo, user interaction, and so on.
	 */
	public OperationHistory getHistory(){
		// Builds a new history on every call. The collected undo operations are combined with this
		// file's interaction operations and then sorted.
		OperationHistory interactions = InteractionHistoryManager.getOperationHistory(filePath);
		
		OperationHistory ret = null;
		if(history == null){
			ret = new OperationHistory();
		}
		else{
			ret = new OperationHistory(history.getOperations());
		}
		ret.merge(interactions);
		ret.sort();

		
		return ret;
	}
	
	/**
	 * <code>getInstances</code> method obtains all editors in all windows associated with the current workbench.
	 * If there are not any editors of <code>MyCompilationUnitEditor</code>,
	 * the returned list retains no element.
	 * @return all associated objects with <code>MyCompilationUnitEditor</code> in the current workbench.
	 */
	private static List<MyCompilationUnitEditor> getInstances(){
		// Covers every window and page. getEditor(false) does not restore editors that are not yet
		// created, so those are skipped, as are editors whose input is no workspace file.
		List<MyCompilationUnitEditor> ret = new ArrayList<MyCompilationUnitEditor>(100);
		for(IWorkbenchWindow window : PlatformUI.getWorkbench().getWorkbenchWindows()){
			for(IWorkbenchPage page :window.getPages()){
				for(IEditorReference ref : page.getEditorReferences()){
					IEditorPart part = ref.getEditor(false);
					if(part instanceof MyCompilationUnitEditor && ((MyCompilationUnitEditor)part).getInputFile() != null){
						ret.add((MyCompilationUnitEditor)part);
					}
				}
			}
		}
		return ret;
	}
	
	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException{
		super.init(site, input);
		if(getInputFile() == null){
			return;
		}
		String source;
		try{
			source = getSourceCode();
		}
		catch(Exception e){
			// Falls back to placeholder text when the source cannot be read, so the open event is
			// still recorded.
			source = "Source code cannot be accessed for now.";
		}
		InteractionHistoryManager.saveInteractionOperation(new FileOperation(FileOperation.Type.OPEN, Time.getCurrentTime(), getInputFilePath(), source));
	}
	
	/**
	 * Each activation records an ACT operation that carries the full current source.
	 */
	@Override
	public void setFocus(){
		super.setFocus();
		if(getInputFile() == null){
			return;
		}
		String source;
		try{
			source = getSourceCode();
		}
		catch(Exception e){
			source = "Source code cannot be accessed for now.";
		}
		FileOperation op = new FileOperation(FileOperation.Type.ACT, Time.getCurrentTime(), getInputFilePath(), source);
		InteractionHistoryManager.saveInteractionOperation(op);
	}
	
	/**
	 * Calls super.doSave first, so the SAVE operation carries the source as saved. The undo
	 * history is collected before the save is recorded.
	 */
	@Override
	public void doSave(IProgressMonitor progressMonitor){
		super.doSave(progressMonitor);
		if(getInputFile() == null){
			return;
		}
		String file = null;
		try{
			file = getInputFilePath();
		}
		catch(NullPointerException e){
			Assert.isTrue(false);
		}
		obtainUndoHistory();
		FileOperation op = new FileOperation(FileOperation.Type.SAVE, Time.getCurrentTime(), file, getSourceCode());
		InteractionHistoryManager.saveInteractionOperation(op);				
	}
	
	/**
	 * Collects the undo history and then resets the document's undo manager, so the next
	 * collection starts from an empty undo stack.
	 */
	public void saveHistory(){
		obtainUndoHistory();
		resetUndoHistory();
	}
	
	/**
	 * obtain undo history of the input file and <i>merge</i> it into the current <code>history</code>.
	 * This method must be called when an associated file is saved in order not to miss any operation.
	 * @return the obtained undo history, or {@code null} if it cannot be obtained
	 */
	private OperationHistory obtainUndoHistory(){		
		// The operation counter is reset before every read of the undo history.
		OperationCounter.resetCount();
		try {
			OperationHistory undoHistory = UndoHistoryAccessor.getOperationHistory(getInputFile());
			// A null undo history leaves the collected history unchanged.
			if(undoHistory != null){
				history = mergeHistory(history, undoHistory);				
			}
			return undoHistory;
		} catch (SyncFailedException e) {
			e.printStackTrace();
		} catch (NullPointerException e){
			e.printStackTrace();
		}
		return null;		
	}
	
	/**
	 * Before the input changes, this file's operations, those saved with no file path and the
	 * collected undo history are run through every transformer, written out and then removed.
	 * Before any input exists, the path lookup throws and only super is called, as it is for an
	 * input that is no workspace file.
	 */
	@Override
	protected void doSetInput(IEditorInput input) throws CoreException {
		String file = null;
		try{
			file = getInputFilePath();
		}
		catch(NullPointerException e){
			super.doSetInput(input);
			return;
		} catch (AssertionFailedException e){
			super.doSetInput(input);
			return;
		}
		if(file == null){
			super.doSetInput(input);
			return;
		}

		OperationHistory iHistory = InteractionHistoryManager.getOperationHistory(file);
		// Operations saved without a file path, such as commands run with no active editor, are
		// kept under null.
		OperationHistory nHistory = InteractionHistoryManager.getOperationHistory(null);
		iHistory.merge(nHistory);
		iHistory.sort();
		if(this.history != null){
			TextOperationTimeStore.deleteData(this.history);
			iHistory.merge(this.history);
			iHistory.sort();
			this.history = null;
			this.resetCount = 0;
		}
		OperationHistory out = iHistory;
		List<IOperationHistoryTransformer> transformers =
				GalvoTec.getHistoryTransformers();
		for(IOperationHistoryTransformer transformer : transformers){
			out = transformer.perform(out);
		}
		outputOperationHistory(out);
		InteractionHistoryManager.delete(file);
		InteractionHistoryManager.delete(null);
		
		super.doSetInput(input);
	}
		

	
	/**
	 * Joins the old history to the new undo history at the latest text operation they share by
	 * hash. Example: old hashes [1,2,3] and undo hashes [2,3,4] match at hash 3, with i=2 and j=1.
	 * The old list becomes [1,2], the undo list becomes [3,4], and the result is [1,2,3,4].
	 */
	private OperationHistory mergeHistory(OperationHistory history, OperationHistory undoHistory){
		Assert.isNotNull(undoHistory);
		if(history == null){
			return undoHistory;
		}
		List<IOperation> operations1 = history.getOperations();
		List<IOperation> operations2 = undoHistory.getOperations();
		
		int i,j=0;
		ITextOperation op1 = null, op2=null;
		/* scanning operations1 from the end, find the latest text operation whose hash matches
		 * a text operation in operations2. If matched, operations1 from index i onward
		 * and the first j elements of operations2 will be removed.
		 */
		outer : for(i = operations1.size() - 1; i >= 0; i--){
			// Only ITextOperation entries are compared. All other operations are skipped by both
			// scans.
			if(!(operations1.get(i) instanceof ITextOperation)){
				continue;
			}
			op1 = (ITextOperation)operations1.get(i);
			for(j = operations2.size() - 1; j >= 0; j--){
				if(!(operations2.get(j) instanceof ITextOperation)){
					continue;
				}
				op2 = (ITextOperation)operations2.get(j);
				if(op1.getHash() == op2.getHash()){
					break outer;
				}
			}
		}
		// i stays at 0 or above only when the labelled break fired. Otherwise the outer loop has
		// run down to -1.
		if(i >= 0){
			Assert.isNotNull(op1);Assert.isNotNull(op2);
			int times = operations1.size() - i;
			for(int cnt = 0; cnt<times; cnt++){
				// Removes at the same index each time because every removal shifts the tail down
				// one place.
				operations1.remove(i);
			}
			for(int cnt=0; cnt<j; cnt++){
				operations2.remove(0);
			}
		}
		else{
			// With no match and a non-empty undo history, all old operations are kept and the
			// whole undo history is appended.
			if(operations2.size() == 0){
				/* no common operation and an empty undo history:
				 * the operations collected since the last reset of the undo history are dropped.
				 */
				operations1.subList(resetCount, operations1.size()).clear();
			}

		}
		operations1.addAll(operations2);
		return new OperationHistory(operations1);
	}
	
	/**
	 * Records CLOSE and merges this file's operations, those with no file path and the collected
	 * undo history. It then runs them through every transformer, writes the result and clears both
	 * stores. Without an input path it only disposes.
	 */
	@Override
	public void dispose(){
		String file = null;
		try{
			file = getInputFilePath();
		}
		catch(NullPointerException e){
			super.dispose();
			return;
		}
		if(file == null){
			super.dispose();
			return;
		}
		
		InteractionHistoryManager.saveInteractionOperation(new FileOperation(FileOperation.Type.CLOSE, Time.getCurrentTime(), file, null));
		OperationHistory iHistory = InteractionHistoryManager.getOperationHistory(file);
		OperationHistory nHistory = InteractionHistoryManager.getOperationHistory(null);
		iHistory.merge(nHistory);
		iHistory.sort();
		/* delete the same operations in the data store */
		if(this.history != null){
			TextOperationTimeStore.deleteData(this.history);
			iHistory.merge(this.history);
			iHistory.sort();
		}
		OperationHistory out = iHistory;
		List<IOperationHistoryTransformer> transformers =
				GalvoTec.getHistoryTransformers();
		// Transformers are chained, so each one receives the previous one's output.
		for(IOperationHistoryTransformer transformer : transformers){
			out = transformer.perform(out);
		}
		outputOperationHistory(out);
		InteractionHistoryManager.delete(file);
		InteractionHistoryManager.delete(null);
		
	
		super.dispose();
	}
	
	/**
	 * output the operations including user interactions, undos, and so on.
	 * @param his is saved
	 */
	private void outputOperationHistory(OperationHistory his){
		Assert.isNotNull(his);
		// project is the one set by the most recent getInputFile call.
		OperationHistoryWriter writer = new OperationHistoryWriter();
		writer.write(his, project);
	}

	private IDocument getDocument(){
		return FileDataUtility.getDocument(this.getInputFile());
	}
	
	/**
	 * obtains the <code>IUndoContext</code> associated with this editor.
	 * @return instance of <code>IUndoContext</code> which treats this editor's document.
	 */
	public IUndoContext getUndoContext(){
		IDocument document = getDocument();
		IDocumentUndoManager docUndoManager = DocumentUndoManagerRegistry.getDocumentUndoManager(document);
		return docUndoManager.getUndoContext();
	}
	
	/**
	 * obtains the <code>IDocumentUndoManager</code> associated with this editor's document
	 * @return instance <code>IDocumentUndoManager</code>
	 */
	public IDocumentUndoManager getUndoManager(){
		IDocument document = getDocument();
		return DocumentUndoManagerRegistry.getDocumentUndoManager(document);
	}
	
	/**
	 * <code>getEditorByDocumentUndoManagerHash</code> returns an instance of {@link MyCompilationUnitEditor}
	 * whose {@link IDocumentUndoManager} has {@code hash} value.
	 * @param hash value is a hash value for identifying document associated with the returned editor.
	 * @return <code>MyCompilationUnitEditor</code> object in the current workbench.
	 * If there are not any matched editors, {@code null} is returned.
	 */
	public static MyCompilationUnitEditor getEditorByDocumentUndoManagerHash(int hash){
		// Editors are matched by the hashCode of their document undo manager. The first open
		// editor that matches is returned.
		List<MyCompilationUnitEditor> editors = getInstances();
		for(MyCompilationUnitEditor item : editors){
			if(item.getUndoManagerHash() == hash){
				return item;
			}
		}
		return null;
	}
	
	private int getUndoManagerHash(){
		IDocument document = getDocument();
		IDocumentUndoManager docUndoManager = DocumentUndoManagerRegistry.getDocumentUndoManager(document);
		return docUndoManager.hashCode();		
	}
	
	/**
	 * Updates {@code filePath} from the given file; a {@code null} file clears it.
	 * @param file is an instance of IFile edited in {@code this} editor.
	 */
	private void updateFilePath(IFile file){
		if(file == null){
			this.filePath = null;
		}
		else{
			this.filePath = file.getFullPath().toString();
		}
	}
	private void updateCurrentProject(IFile file){
		project = ProjectDataUtil.getProject(file);
	}
	
	/**
	 * As a side effect this refreshes filePath and project. Input that is not a file returns null
	 * and leaves both fields unchanged. A null input fails the assertion.
	 */
	public IFile getInputFile(){
		IEditorInput input = this.getEditorInput();
		if(input instanceof IFileEditorInput){
			IFile ret = ((IFileEditorInput)input).getFile();
			updateFilePath(ret);
			updateCurrentProject(ret);
			return ret;
		}
		Assert.isNotNull(input);
		return null;
	}
	
	/**
	 * @return file path associated with {@code this} editor
	 */
	public String getInputFilePath(){
		updateFilePath(getInputFile());
		updateCurrentProject(getInputFile());
		return filePath;
	}
	
	/**
	 * @return the offset of the current cursor 
	 */
	public int getCursorOffset(){
		ISelectionProvider selectionProvider = this.getSelectionProvider();
		ISelection selection = selectionProvider.getSelection();
		// Assumes the selection provider returns an ITextSelection.
		ITextSelection textSelection = (ITextSelection)selection;
		return textSelection.getOffset();
	}
	
	/**
	 * @return source code of the editing file
	 */
	public String getSourceCode()throws NullPointerException{
		// The NullPointerException is passed on so that init and setFocus can substitute
		// placeholder text.
		return FileDataUtility.getSourceCode(getInputFile());

	}


	
	/**
	 * @return the current text selection, or {@code null} if the selection is not textual
	 */
	public ITextSelection getSelection(){
		ISelection selection = this.getSelectionProvider().getSelection();
		if(selection instanceof ITextSelection){
			return (ITextSelection)selection;
		}
		else{
			return null;
		}
	}
	
	/**
	 * @return selected text
	 */
	public String getSelectedText(){
		ISelection selection = this.getSelectionProvider().getSelection();
		if(selection instanceof ITextSelection){
			return ((ITextSelection)selection).getText();
		}
		else{
			return null;
		}		
	}
	
	/**
	 * Only a TextSelection is deleted. For example, offset 10 with length 3 removes characters 10
	 * to 12, and a length of 0 removes nothing.
	 */
	public void delete(){
		final IDocument doc = getDocument();

		try {
			final ISelection selection = this.getSelectionProvider().getSelection();
			if(selection instanceof TextSelection){
				final int offset = ((TextSelection)selection).getOffset();
				final int length = ((TextSelection)selection).getLength();
				DeleteEdit ed = new DeleteEdit(offset, length);
				ed.apply(doc);
			}
		} catch (MalformedTreeException e) {
			e.printStackTrace();
		} catch (BadLocationException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * this method must be called when Commit menu is clicked.
	 */
	public static void breakOperation(){
		// Commits each open editor's undo manager, so the next edit starts a new undo operation.
		// Failures are ignored.
		List<MyCompilationUnitEditor> editors = getInstances();
		try{
			for(MyCompilationUnitEditor editor : editors){
				editor.breakOperation0();
			}
		}
		catch(Exception e){
			
		}
	}
	
	private void breakOperation0(){
		IDocumentUndoManager manager = null;
		try {
			// Expects a DocumentUndoManager. Any exception leaves the undo state untouched.
			manager = UndoHistoryAccessor.getDocUndoManager(getInputFile());
			((DocumentUndoManager)manager).commit();
		} catch (Exception e) {
		
		}		
	}
	
	private void resetUndoHistory(){
		IDocumentUndoManager manager = null;
		try {
			// Clears the undo history of this file's document and keeps its undo limit, which the
			// reset drops. Any exception leaves it as it was.
			manager = UndoHistoryAccessor.getDocUndoManager(getInputFile());
			int limit = GalvoTec.getDefaultOperationHistory().getLimit(manager.getUndoContext());
			((DocumentUndoManager)manager).reset();
			manager.setMaximalUndoLevel(limit);
			resetCount = history.getOperations().size();
		} catch (Exception e) {
			
		}			
	}

	/**
	 * Records a copy only when the active editor has a non-empty text selection.
	 */
	class ActionCopyListener implements IActionListener{
		@Override
		public void aboutToBeRun(IAction action) {
			MyCompilationUnitEditor activeEditor = MyCompilationUnitEditorActionContributor.getActiveEditor();
			if(activeEditor == null){
				return;
			}
			if(activeEditor.getSelectedText() == null){
				return;
			}
			if(activeEditor.getSelectedText().length() == 0){
				return;
			}
			CopyOperation ope = new CopyOperation(activeEditor.getCursorOffset(), activeEditor.getSelectedText(),
					Time.getCurrentTime(), getInputFilePath());
			InteractionHistoryManager.saveInteractionOperation(ope);

		}
		@Override
		public void haveRun(IAction action) {}
		
	}
	
	/**
	 * Cut, copy and paste are cleared first, and only copy is replaced. If the reflective lookup
	 * fails, copy stays unset as well.
	 */
	@Override
	protected void createActions(){
		super.createActions();
		setAction(ITextEditorActionConstants.CUT, null);
		setAction(ITextEditorActionConstants.COPY, null);
		setAction(ITextEditorActionConstants.PASTE, null);
		
		/* replace the copy action with one that records copy operations */
		try {
			// EditorMessages is not public, so its bundle of constructed keys is reached through
			// reflection.
			Class<?> editorMessages = Class.forName("org.eclipse.ui.texteditor.EditorMessages");
			Method m = editorMessages.getMethod("getBundleForConstructedKeys");
			m.setAccessible(true);
			MyTextOperationAction action = new MyTextOperationAction((ResourceBundle)m.invoke(null), "Editor.Copy.", this, ITextOperationTarget.COPY, true);
			action.setHelpContextId(IAbstractTextEditorHelpContextIds.COPY_ACTION);
			action.setActionDefinitionId(ITextEditorActionDefinitionIds.COPY);
			setAction(ITextEditorActionConstants.COPY, action);
			action.addActionListener(new ActionCopyListener());
		}catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}
	
	
	
}
