package com.pridevia.jcredo.util;

import com.pridevia.jcredo.excp.LockInterruptedException;
import com.pridevia.synch.CriticalSection;

public class Lock extends CriticalSection {

  /**
   * Enter in critical section.
   * @throws LockInterruptedException if the waiting is interrupted
   */
  public final void enter() {
    try {
      super.enter();
    } catch (InterruptedException ex) {
      throw new LockInterruptedException(ex);
    }
  }
}
