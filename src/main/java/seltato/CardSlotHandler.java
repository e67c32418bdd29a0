package seltato;

/**
 * Pass up notifications from SignUnit instances.
 * 
 */
public interface CardSlotHandler
{

    /**
     * Get the slot information for the given card slot.
     */
    public abstract CardFilter getSlotInfo(int slotNumber);
    
    /**
     * Get an event listener for the SignUnit at the specified card slot.
     * @return the listener for this slot, or null to use only the default listener.
     */
    public abstract SignEventListener getListener(int slotNumber);
    
    /**
     * Set a description for a card slot.
     * @param slotNumber the card slot.
     * @param name the description.
     */
    public abstract void setSlotLabel(int slotNumber, String name);
    
    /**
     * Notify the implementor about an inserted token.
     * @param slotNumber the card slot.
     * @see #setSlotLabel
     */
    public abstract void onCardInserted(int slotNumber);
    
    /**
     * Notify the implementor about a removed token.
     * @param slotNumber the card slot.
     * @see #setSlotLabel
     */
    public abstract void onCardRemoved(int slotNumber);

    /**
     * Notify the implementor about an operation of a sign unit on its card.
     * @param operation 0 to 100: percentage of the random bytes read from the card; 101: the card's random generator was created.
     */
    public abstract void recordOperation(int operation);


} // interface CardSlotHandler
