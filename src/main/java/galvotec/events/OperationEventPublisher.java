package galvotec.events;

import java.util.ArrayList;
import java.util.List;

import galvotec.listeners.IOperationEventListener;
import galvotec.operation.IOperation;
import galvotec.operation.ITextOperation;

import org.eclipse.core.runtime.Assert;

/**
 * call historyNotification() of IOperationEventListeners when an operation is
 * recorded
 *
 */
public class OperationEventPublisher {
	/**
	 * Single shared publisher: listeners added through getInstance receive every event accepted by
	 * it.
	 */
	private static OperationEventPublisher instance = new OperationEventPublisher();

	private OperationEventPublisher() {
	}

	public static OperationEventPublisher getInstance() {
		return instance;
	}

	/**
	 * Listeners are called in registration order. Adding the same listener twice makes it receive
	 * each event twice, and removeListener drops only one of those entries.
	 */
	private List<IOperationEventListener> listeners = new ArrayList<>();

	public void addListener(IOperationEventListener listener) {
		listeners.add(listener);
	}

	public void removeListener(IOperationEventListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Distribute an operation event to listeners.<br/>
	 * (Currently <b>an operation</b> is considered as <b>an OperationEvent</b>)
	 * 
	 * @param e
	 *            the operation event
	 */
	public void acceptEvent(OperationEvent e) {
		Assert.isNotNull(e);

		// text operations are not distributed
		final IOperation o = e.getOperation();
		// Because of this, listeners only ever receive non-text operations.
		if (o instanceof ITextOperation) {
			return;
		}

		notify(e);
	}

	private void notify(final OperationEvent e) {
		Assert.isNotNull(e);

		// distribution

		for (IOperationEventListener listener : listeners) {
			// A listener that adds or removes listeners from inside this call makes the ArrayList
			// iterator throw ConcurrentModificationException.
			listener.historyNotification(e);
		}

	}

}
