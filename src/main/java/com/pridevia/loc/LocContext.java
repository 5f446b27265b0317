package com.pridevia.loc;

import java.util.ArrayList;

/**
 * Per-thread language state. Nested init calls push the previous language onto history.
 */
class LocContext {
  public LocContext(LocalizationManager mgr) {
    this.manager = mgr;
    this.history = new ArrayList(6);
  }
  
  public final void init(String lang) {
    this.language = lang;
    this.owner = Thread.currentThread();
    this.depth = 1;
  }

  /**
   * Initialize already initialized context
   * saving previous lang in stack
   */
  public final void reinit(String lang) {
    // init resets depth to 1, so the current depth is saved and incremented afterwards.
    int key = depth;
    
    // push old language to stack
    history.add(language);
    init(lang);
    
    depth = key + 1;
  }
  
  /**
   * @return how deep
   */
  public final int release() {
    // At the outermost level history is empty and the language is left as it is; the manager
    // clears it.
    depth--;
    if (!history.isEmpty()) {
      language = (String) history.remove(history.size()-1);
    }
    return depth;
  }
  
  LocalizationManager manager;
  String language;
  Thread owner;
  
  // nesting depth of init/reinit calls
  int depth;
  
  // stack of previous languages
  ArrayList history;
}
