package seltato;

import java.util.LinkedList;
import java.util.NoSuchElementException;

class ObjectPool {
  private static Long ONE = new Long(1);
  private static long sequence = 1;
  private LinkedList<SmartCardData> idle;
  private LinkedList<SmartCardData> inUse;
  private Boolean closed;
  private boolean ready;
  private OcspException owner;
  private boolean available;
  private int capacity;

  private Long filterSlot; 
  private Long filterHandle;
  private Long filterTerminal;
  private boolean filterPinSet;
  private Boolean filterMatch;

  protected synchronized SmartCardData take(SignUnit unit, boolean wait) {
    if (!unit.matches(this.filterSlot, this.filterHandle,
                this.filterTerminal, this.filterPinSet,
                this.filterMatch)) {
      throw new NoSuchElementException();
    }
    SmartCardData result = null;
    while (null == result) {
      try {
        result = idle.removeFirst();
      } catch(NoSuchElementException nse) {
        if (!wait) {
          return null;
        }
        wait = false;
        if (0 < inUse.size()) {
          try {
            wait(50);
            // try again
          } catch(InterruptedException ie) {
            Logger.logInfo("Interrupted " + ie);
          }
        } else {
          throw nse;
        }
      }
    }
    inUse.add(result);
    return result;
  }
  protected synchronized void release(SmartCardData employee) {
    inUse.remove(employee);
    notifyAll(); // threads in take() might be waiting for a free entry
  }
  protected synchronized void returnToPool(SmartCardData employee) {
    idle.add(employee);
    inUse.remove(employee);
    notify(); // some thread may be waiting for a free entry
  }
  protected boolean isEmpty() {
    return idle.iterator().hasNext() ? false : true;
  }
  public boolean isAvailable() {
    return available;
  }
  public void setOwner(OcspException owner2, boolean empty) {
    owner = owner2;
    if (empty) {
      synchronized(closed) {
        ready = true;
        closed.notifyAll();
      }
    }
  }
  public int getCapacity() { return capacity; }
}
