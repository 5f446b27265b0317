/*
 * Collects database-specific name/value pairs. The first getProps call wraps them in a read-only
 * map and drops the mutable map, so any addProperty or setProperty call after that throws
 * NullPointerException.
 */
package com.pridevia.jcredo.config;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 
 * There might be pre-configured DB specific property name/value pairs.
 */
public class DBProps {
  private Map props;
  private Map unmodifProps;

  public DBProps() {
    this.props = new HashMap();
  }

  final void addProperty(PropertyPair p) {
    props.put(p.getKey(), p.getValue());
  }

  final void setProperty(PropertyPair p) {
    addProperty(p);
  }

  final Map getProps() {
    if (unmodifProps == null){
      unmodifProps=Collections.unmodifiableMap(this.props);
      props = null;
    }
    return unmodifProps;
  }
}
