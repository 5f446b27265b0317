/*
 * Ant task that joins the source path entries into one platform path string and passes it, with an
 * optional destination, to the shared enhancement helper. init resets every setting, the setters
 * fill them from the build file, and execute fails unless a source path was given.
 */
package com.pridevia.jcredo.ant;

import com.pridevia.jcredo.util.IntegrationHelper;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.Path;

public class Enhancer extends Task {

  private Path sourcePath;
  private File destinationPath;
  private boolean analyze = true;
  private boolean overwrite;

  public final void init() throws BuildException {
    analyze = true;
    overwrite = false;
    destinationPath = null;
    sourcePath = null;
  }

  public final void execute() throws BuildException {

    if (sourcePath == null)
      throw new BuildException("No source path defined!");

    String[] paths = sourcePath.list();
    StringBuffer buf = new StringBuffer(64);
    for (int i = 0; i < paths.length; i++) {
      buf.append(paths[i]).append(File.pathSeparatorChar);
    }
    // Drops the separator appended after the last entry, e.g. "a:b:" becomes "a:b".
    if (buf.length() > 0)
      buf.setLength(buf.length() - 1);

    // With exactly one source entry and no destination given, the output goes back into that same
    // entry; with several entries and no destination, null is passed on.
    if (paths.length == 1 && destinationPath == null)
      destinationPath = new File(paths[0]);

    IntegrationHelper.instance.enhance(buf.toString(), destinationPath == null ? null : destinationPath.getAbsolutePath(), analyze, overwrite);
  }

  public final void setSourcepath(Path sourcepath) {
    this.sourcePath = sourcepath;
  }

  public final void setSourcePath(Path sourcePath) {
    setSourcepath(sourcePath);
  }

  public final void setDestinationPath(File destinationPath) {
    setDestinationpath(destinationPath);
  }

  public final void setDestinationpath(File destinationpath) {
    destinationPath = destinationpath;
  }

  public final void setAnalyze(boolean analyze) {
    this.analyze = analyze;
  }

  public final void setOverwrite(boolean overwrite) {
    this.overwrite = overwrite;
  }
}
