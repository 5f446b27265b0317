/*
 * Combines Query with closing support, fetch-manager ownership and serialization, and adds no
 * methods of its own.
 */
package com.pridevia.jcredo.pub;

import com.pridevia.jcredo.core.CloseSupport;
import com.pridevia.jcredo.core.FetchManager;

import java.io.Serializable;

import javax.jdo.Query;

public interface JCredoQuery extends Query, CloseSupport, FetchManager.FetchManagerOwner, Serializable
{
}
