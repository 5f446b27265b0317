/*
 * Holds detach settings (class/field pairs to exclude or restrict to, a recursion depth and a
 * dirty flag) and tracks which state managers one detach pass has reached. Pairs added through
 * addExcluded and addRestrictTo are turned into FieldMetaData sets only in setPersistenceManager.
 * Any change to the pairs or to the dirty flag drops those sets, so setPersistenceManager must run
 * again before isFieldIncluded. During a pass, enterVisit and leaveVisit bracket each level of the
 * graph, and markVisited records each state manager with the shallowest depth it was reached at.
 * notifyVisitedStates then calls detachObject on each recorded manager.
 */
package com.pridevia.jcredo.core;

import com.pridevia.jcredo.excp.InvalidDetachInfo;
import com.pridevia.jcredo.pub.DetachDescriptor;
import com.pridevia.jcredo.util.CloneX;
import com.pridevia.util.Pair;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class DetachInfo extends DetachDescriptor implements CloneX
{
  /**
   * Indexed by VisitInfo.state, so a state has to stay within 0 to 2 for toString to work.
   */
  private static final String[] STATE_NAMES = { "marked", "detaching", "detached" };
  /**
   * Both pair sets start as the shared immutable empty set; addPair swaps in a HashSet on the
   * first addition, and clone copies non-empty sets so a clone does not share a mutable set with
   * its source.
   */
  private Set excluded = Collections.EMPTY_SET;
  private Set restrictedTo = Collections.EMPTY_SET;
  /**
   * Integer.MAX_VALUE, so depth is effectively unlimited until setRecursionDepth is called.
   */
  private int recursionDepth = 2147483647;

  private boolean detachDirty = true;

  private final Class defaultClass;
  /**
   * Cache key for excludedFields and restrictedFields: those sets are valid only for this manager
   * and are cleared together with it by resetFetchSets.
   */
  private transient PersistenceManagerImpl persistenceManager;
  private transient Set excludedFields;
  private transient Set restrictedFields;
  private transient int visitDepth;
  /**
   * Keyed by state manager identity, not equals; created lazily by the first markVisited.
   */
  private transient Map visitInfos;

  public DetachInfo(Class defaultClass)
  {
    this.defaultClass = defaultClass;
    resetFetchSets();
  }

  public DetachInfo()
  {
    this(null);
  }

  void setPersistenceManager(PersistenceManagerImpl persistenceManager)
  {
    // Resolves only when the manager changes; since resetFetchSets nulls the manager, any later
    // pair change forces a fresh resolution here.
    if (this.persistenceManager != persistenceManager) {
      restrictedFields = toFieldMetaDataSet(persistenceManager, restrictedTo);
      excludedFields = toFieldMetaDataSet(persistenceManager, excluded);
      this.persistenceManager = persistenceManager;

      resetVisits();
    }
  }

  boolean isFieldIncluded(FieldMetaData fmd)
  {
    if (excludedFields.contains(fmd)) {
      return false;
    }

    // With no restriction, a field is included if it is default-fetch or its fetch group is active
    // on the manager.
    if (restrictedFields.isEmpty()) {
      return (fmd.defaultFetch()) || (persistenceManager.getFetchManager().containsFetchGroup(fmd));
    }

    return restrictedFields.contains(fmd);
  }

  void resetVisits() {
    visitDepth = 0;
    visitInfos = null;
  }

  /**
   * Keeps the depth counter and drops the visit map only when no visit is open, so marks made
   * inside a nested visit survive.
   */
  void resetVisitsIfTopLevel() {
    if (isTopLevel()) {
      visitInfos = null;
    }
  }

  boolean isTopLevel()
  {
    return visitDepth == 0;
  }

  VisitInfo getVisitInfo(StateManagerImpl sm)
  {
    return visitInfos == null ? null : (VisitInfo)visitInfos.get(sm);
  }

  /**
   * Returns true when the caller should process sm at the current depth: on its first visit, or
   * when it is now reached shallower than before. Example: first seen at depth 3 gives true and
   * minDepth 3; then at depth 1 gives true and minDepth 1; then at depth 2 gives false.
   */
  boolean markVisited(StateManagerImpl sm, Object detached)
  {
    if (visitInfos == null) {
      visitInfos = new IdentityHashMap(64);
    }

    VisitInfo vi = getVisitInfo(sm);
    if (vi == null) {
      vi = new VisitInfo(detached, visitDepth);
      visitInfos.put(sm, vi);
      return true;
    }

    if (vi.minDepth <= visitDepth) {
      return false;
    }

    vi.minDepth = visitDepth;
    return true;
  }

  boolean isMarked(StateManagerImpl sm)
  {
    VisitInfo vi = getVisitInfo(sm);
    if (vi == null) {
      return false;
    }

    // With recursionDepth 2, an object whose shallowest visit was at depth 2 does not count as
    // marked, while one reached at depth 1 does.
    return vi.minDepth < recursionDepth;
  }

  void notifyVisitedStates()
  {
    if (visitInfos == null) {
      return;
    }

    for (StateManagerImpl sm : (Set<StateManagerImpl>) visitInfos.keySet())
      sm.detachObject(this);
  }

  boolean enterVisit()
  {
    // Fails without changing depth once the limit is reached, so leaveVisit must follow only a
    // true result. With recursionDepth 2 and starting from depth 0, two calls succeed and the
    // third returns false.
    if (visitDepth < recursionDepth) {
      ++visitDepth;
      return true;
    }
    return false;
  }

  void leaveVisit()
  {
    --visitDepth;
  }

  boolean isDetachDirty()
  {
    return detachDirty;
  }

  private void resetFetchSets()
  {
    this.excludedFields = (this.restrictedFields = Collections.EMPTY_SET);
    this.persistenceManager = null;
  }

  public void setDetachDirty(boolean btrans)
  {
    resetFetchSets();

    detachDirty = btrans;
  }

  /**
   * Each pair is a class and a field name; a null name stands for every persistent field of that
   * class. An unknown class or field raises InvalidDetachInfo.
   */
  private Set toFieldMetaDataSet(PersistenceManagerImpl pm, Set cp)
  {
    if (cp.isEmpty()) {
      return Collections.EMPTY_SET;
    }

    Set result = new HashSet(cp.size() * 2);

    for (Iterator iter = cp.iterator(); iter.hasNext(); ) {
      Pair p = (Pair)iter.next();
      Class cls = (Class)p.first;
      String fname = (String)p.second;

      pm.getManagedClass(cls);
      ClassMetaData cmd = pm.getMetaData(cls);
      if (cmd == null) {
        throw new InvalidDetachInfo(new StringBuilder().append("No MetaData for class ").append(cls.getName()).toString(), this);
      }

      if (fname == null) {
        result.addAll(Arrays.asList(cmd.getPersistentFields()));
      }
      else
      {
        FieldMetaData fmd = cmd.getField(fname);
        if (fmd == null) {
          throw new InvalidDetachInfo(new StringBuilder().append("Field ").append(fname).append(" can not be found in class ").append(cls.getName()).toString(), this);
        }

        result.add(fmd);
      }
    }
    return result;
  }

  private Set addPair(Set container, Class clz, String fieldname)
  {
    resetFetchSets();

    // A null class falls back to defaultClass; the caller must store the returned set, because an
    // empty container is replaced by a new HashSet.
    if (clz == null) {
      clz = this.defaultClass;
    }
    if (clz == null) {
      throw new InvalidDetachInfo("No default class specified, class can't be null", this);
    }

    if (container.isEmpty()) {
      container = new HashSet();
    }

    container.add(new Pair(clz, fieldname));

    return container;
  }

  public void setRecursionDepth(int depth)
  {
    // Zero is accepted, in which case enterVisit never succeeds.
    if (depth < 0) {
      throw new InvalidDetachInfo("Depth can not be negative", this);
    }
    recursionDepth = depth;
  }

  protected void addExcluded(Class clz, String fieldname)
  {
    this.excluded = addPair(this.excluded, clz, fieldname);
  }

  protected void addRestrictTo(Class clz, String fieldname)
  {
    this.restrictedTo = addPair(this.restrictedTo, clz, fieldname);
  }

  public Object clone()
  {
    DetachInfo result = (DetachInfo)super.clone();
    result.excluded = excluded.isEmpty() ? Collections.EMPTY_SET : new HashSet(excluded);
    result.restrictedTo = restrictedTo.isEmpty() ? Collections.EMPTY_SET : new HashSet(restrictedTo);
    // The clone starts with no resolved fields, no manager and no visit marks, so it needs its own
    // setPersistenceManager call before use.
    result.resetFetchSets();
    result.resetVisits();
    return result;
  }

  static String[] getStateNames()
  {
    return STATE_NAMES;
  }

  static final class VisitInfo
  {
    final Object object;
    /**
     * Shallowest visitDepth at which the object was reached; markVisited only ever lowers it.
     */
    int minDepth;
    int state;

    VisitInfo(Object object, int minDepth)
    {
      this.object = object;
      this.minDepth = minDepth;
      this.state = 0;
    }

    public String toString()
    {
      return new StringBuilder().append("Detached: ").append(this.object).append(" minDepthMarked: ").append(this.minDepth).append(" state: ").append(DetachInfo.getStateNames()[this.state]).toString();
    }
  }
}
