/*
 * Extends the BCEL class path with a tag object and a way to list files by suffix. getFileNames
 * splits the stored path string on the platform path separator, walks each directory recursively
 * in sorted order and reads each archive's entries, collecting matching names into an
 * insertion-ordered set. Equality also requires equal tags, so two paths with the same entries but
 * different tags are unequal.
 */
package com.pridevia.jcredo.enhancer.util;

import com.pridevia.util.Equals;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.bcel.util.ClassPath;

public class ClassPathX extends ClassPath{

    private final Object tag;
    /**
     * The raw path text, split again by getFileNames on every call.
     */
    private final String path;

    public ClassPathX(final String path, final Object tag) {
        super(path);

        this.tag = tag;
        this.path = path;
    }

    /**
     * Names, relative to their class path entry and with '/' separators, of the files whose name
     * ends with the suffix, in the directories and the jar or zip files of this path. A name found
     * in several entries is listed once.
     */
    public final String[] getFileNames(final String suffix) {
        final Set names = new LinkedHashSet();
        // An entry that is neither an existing directory nor a file, such as a missing jar, is
        // skipped.
        for (StringTokenizer tok = new StringTokenizer(path, File.pathSeparator); tok.hasMoreTokens();) {
            final File entry = new File(tok.nextToken());
            if (entry.isDirectory()) {
                addFileNames(entry, "", suffix, names);
            } else if (entry.isFile()) {
                try {
                    final ZipFile zip = new ZipFile(entry);
                    try {
                        for (Enumeration e = zip.entries(); e.hasMoreElements();) {
                            final String name = ((ZipEntry) e.nextElement()).getName();
                            if (name.endsWith(suffix)) {
                                names.add(name);
                            }
                        }
                    } finally {
                        // Closed in finally so the archive is released even if reading its entries
                        // fails.
                        zip.close();
                    }
                } catch (IOException e) {
                    // not an archive: no names from this entry
                }
            }
        }
        return (String[]) names.toArray(new String[names.size()]);
    }

    private static final void addFileNames(final File dir, final String prefix, final String suffix, final Set names) {
        final File[] files = dir.listFiles();
        // listFiles returns null when the directory can't be read; that subtree then adds no
        // names.
        if (files == null) {
            return;
        }
        // Sorting keeps the listed order the same across file systems.
        Arrays.sort(files);
        for (int i = 0; i < files.length; i++) {
            final String name = prefix + files[i].getName();
            if (files[i].isDirectory()) {
                // The prefix grows by one level per directory, so the file C.class inside a/b
                // becomes "a/b/C.class".
                addFileNames(files[i], name + '/', suffix, names);
            } else if (name.endsWith(suffix)) {
                names.add(name);
            }
        }
    }

    public final boolean equals(final Object o) {
        if(super.equals(o) && o instanceof ClassPathX) {
            final ClassPathX classPathX = (ClassPathX)o;

            return Equals.equals(tag, classPathX.tag);
        }
        return false;
    }

    public final int hashCode() {
        // Adds the tag's hash so that objects equal under equals, which also compares tags, get
        // equal hashes.
        return super.hashCode() + Equals.hashCode(tag, null, null);
    }
}
