/*
 * Supplies a DataOutputStream for a given class name, or fails with IOException.
 */
package com.pridevia.jcredo.pub;

import java.io.DataOutputStream;
import java.io.IOException;

public interface EnhancerStorage
{
   public DataOutputStream createOutput(String className)
      throws IOException;
}
