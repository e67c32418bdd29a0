package seltato;

import java.beans.PropertyVetoException;

/**
 * Receives notifications from SignUnit instances.
 * 
 */
public interface SignEventListener extends CompletionListener {

    /**
     * Handle an event of a sign unit.
     * 
     * @param token the sign unit.
     * @param app the card application.
     * @param slot the slot information.
     * @throws PropertyVetoException to veto the event.
     */
    void handleEvent(SignUnit token, CardApplication app, CardFilter slot)
        throws PropertyVetoException;

} // interface SignEventListener
