package seltato;

import java.util.LinkedList;
import java.util.NoSuchElementException;

/**
 * The sign requests of one job, taken by the sign threads of the sign units it is handed to.
 */
class ObjectPool {
  private static Long ONE = new Long(1);
  private static long sequence = 1;
  private LinkedList<SmartCardData> idle = new LinkedList<SmartCardData>();
  private LinkedList<SmartCardData> inUse = new LinkedList<SmartCardData>();
  private Boolean closed = new Boolean(false);
  private boolean ready;
  private OcspException owner;
  private boolean available;
  private int capacity;

  private Long filterSlot; 
  private Long filterHandle;
  private Long filterTerminal;
  private boolean filterPinSet;
  private Boolean filterMatch;
  private long waitTimeout;

  /**
   * @param requests the sign requests.
   * @param waitTimeout negative if a sign unit that cannot sign now shall give the requests up, else 0.
   * @param available true if a request that failed in one sign unit may be taken by another.
   */
  ObjectPool(SmartCardData[] requests, long waitTimeout, boolean available) {
    idle.addAll(java.util.Arrays.asList(requests));
    this.waitTimeout = waitTimeout;
    this.available = available;
  }

  protected synchronized SmartCardData take(SignUnit unit, boolean wait) {
    if (!unit.isValidCombination(this.filterSlot, this.filterHandle,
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
  /** @return negative if a sign unit that cannot sign now gives the requests up. */
  public long getWaitTimeout() { return waitTimeout; }
  /** @return the error of the last request that failed, null if none failed. */
  public OcspException getOwner() { return owner; }

}
