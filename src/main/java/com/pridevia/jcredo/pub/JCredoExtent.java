/*
 * Extent that can report its element count and owns a fetch manager; JCredoHelper's collection
 * view relies on both.
 */
package com.pridevia.jcredo.pub;

import com.pridevia.jcredo.core.FetchManager;

import javax.jdo.Extent;

public interface JCredoExtent extends Extent, FetchManager.FetchManagerOwner
{
   public int size();
}
