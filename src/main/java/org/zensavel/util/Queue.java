package org.zensavel.util;

import java.util.Vector;

/**
 * Queue class.
 */
public class Queue extends Vector {
  private int mode;
  
  /**
   * Constructor.
   */
  public Queue() {
    super();
  }
  
  /**
   * Constructor.
   * @param size int.
   */
  public Queue(int size) {
    super(size);
  }

  /**
   * Push onto the Queue.
   * @param obj The object.
   */
  public synchronized void push(Object obj) {
    add(obj);
  }

  /**
   * Peek at the top of the Queue.
   * @return The object on the top of the Queue.
   */
  public synchronized Object peek() {
    if (isEmpty())
      return null;
    else
      return get(0);
  }
  
  /**
   * Pop off the top of the Queue.
   * @return The object on the top of the Queue.
   */
  public synchronized Object pop() {
    // An empty queue returns null rather than throwing, so a stored null element cannot be told
    // apart from emptiness.
    if (size() == 0)
      return null;
    Object obj = get(0);
    // Removing index 0 shifts every remaining element down one slot, so pop costs time
    // proportional to the queue's size; elements leave in the order push added them.
    remove(0);
    return obj;
  }

  public synchronized int getMode() { return mode; }
  public synchronized void setMode(int mode) { this.mode = mode; }
  
}
