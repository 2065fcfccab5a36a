package galvotec.util;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import galvotec.operation.IOperation;
import galvotec.operations.OperationHistory;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.jobs.Job;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes a history as XML into the project's folder .galvotec, one file per write named by the
 * write time. Each operation is an element named after its class whose attributes are its fields;
 * the operations of a compound are its child elements.
 */
public class OperationHistoryWriter {
	public static final String FOLDER = ".galvotec";

	public void write(OperationHistory history, IProject project) {
		Assert.isNotNull(history);
		Assert.isNotNull(project);
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = doc.createElement("OperationHistory");
			doc.appendChild(root);
			for (IOperation op : history.getOperations()) {
				root.appendChild(toElement(doc, op));
			}
			IFolder folder = project.getFolder(FOLDER);
			File directory = folder.getLocation().toFile();
			directory.mkdirs();
			long time = Time.getCurrentTime();
			File file = new File(directory, time + ".xml");
			for (int i = 1; file.exists(); i++) {
				file = new File(directory, time + "_" + i + ".xml");
			}
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.transform(new DOMSource(doc), new StreamResult(file));
			refresh(folder);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Lets the workspace see the written file. While the resource tree is locked, as when an
	 * editor's input moves during a refactoring, this is left to a job.
	 */
	private void refresh(IFolder folder) throws CoreException {
		if (ResourcesPlugin.getWorkspace().isTreeLocked()) {
			Job.create("Refresh " + folder.getFullPath(), monitor -> {
				folder.refreshLocal(IResource.DEPTH_ONE, monitor);
			}).schedule();
		} else {
			folder.refreshLocal(IResource.DEPTH_ONE, null);
		}
	}

	private Element toElement(Document doc, Object op) throws IllegalAccessException {
		Element element = doc.createElement(op.getClass().getSimpleName());
		for (Field field : op.getClass().getDeclaredFields()) {
			if (Modifier.isStatic(field.getModifiers())) {
				continue;
			}
			field.setAccessible(true);
			Object value = field.get(op);
			if (value instanceof List) {
				for (Object child : (List<?>) value) {
					element.appendChild(toElement(doc, child));
				}
			} else if (value != null) {
				element.setAttribute(field.getName(), value.toString());
			}
		}
		return element;
	}
}
