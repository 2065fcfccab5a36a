package galvotec.listeners;

import galvotec.events.OperationEvent;

/**
 * Receives an event for each recorded non-text operation. Register it with
 * OperationEventPublisher.getInstance().addListener.
 */
public interface IOperationEventListener {
	void historyNotification(OperationEvent e);
}
