/*
 * Receives queued events together with the manager delivering them.
 */
package unnamed;

import com.belnelor.jamse.Event;
import com.belnelor.jamse.EventManager;

public interface EventListener
{
    public void receiveEvent(EventManager sender, Event event);
}
