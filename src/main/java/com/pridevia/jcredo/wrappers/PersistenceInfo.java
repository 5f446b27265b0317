/*
 * Names the owning object and field of a wrapped collection; markDirty reports a change through
 * WrapperHelper, and clear detaches both.
 */
package com.pridevia.jcredo.wrappers;

class PersistenceInfo
{
	Object owner;
    String fieldName;


	PersistenceInfo(Object owner, String s)
	{
        this.owner = owner;
        fieldName = s;
    }

    final void markDirty()
    {
        WrapperHelper.makeDirty(this);
    }

    final void clear() 
    {
        owner = null;
        fieldName = null;
    }
}
