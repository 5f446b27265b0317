/*
 * LocalizationManagerTest writes an XML bundle file and starts a single LocalizationManager on it.
 * The bundle declares languages en, en_us and en_us_x and the phrases hello, greet and color. The
 * tests open language contexts with initContext and check lookups against them. They cover
 * fallback from a language to a shorter code, formatting and upper-casing, and nested contexts.
 * They also check that the text is reloaded once the file changes.
 */
package com.pridevia.loc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class LocalizationManagerTest {
  // Contexts are pooled statically and keep the manager that made them, so one manager serves
  // all tests.
  private static File file;
  private static LocalizationManager manager;

  /**
   * The hello text for en comes from the argument so the reload test can change it. Its en_us text
   * is tagged "EN_US", so finding Howdy under "en_us" shows that language ids match regardless of
   * case.
   */
  private static void write(String hello) throws IOException {
    String xml = "<bundles><langs>"
        + "<lang descr=\"English\" ord=\"2\">en</lang>"
        + "<lang ord=\"1\">en_us</lang>"
        + "<lang>en_us_x</lang>"
        + "</langs>"
        + "<phrase pid=\"hello\"><lang lid=\"en\">" + hello + "</lang>"
        + "<lang lid=\"EN_US\">Howdy</lang></phrase>"
        + "<phrase pid=\"greet\"><lang lid=\"en\">Hi {0}</lang></phrase>"
        + "<phrase pid=\"color\"><lang lid=\"en\">colour</lang>"
        + "<lang lid=\"en_us\">color</lang></phrase>"
        + "</bundles>";
    FileOutputStream out = new FileOutputStream(file);
    // UTF-8 is given explicitly so the bytes written do not depend on the platform default
    // charset.
    out.write(xml.getBytes("UTF-8"));
    out.close();
  }

  @BeforeClass
  public static void setUp() throws IOException {
    file = File.createTempFile("bundles", ".xml");
    write("Hello");
    manager = new LocalizationManager();
    manager.setFile(file.getPath());
    // With a check period of 0, the next initContext after the file changes picks up the new text,
    // which the first test relies on.
    manager.setCheckPeriod(0);
    manager.start();
  }

  @AfterClass
  public static void tearDown() {
    file.delete();
  }

  @Test
  public void lookupsFallBackToParentAndReloadOnChange() throws IOException {
    manager.initContext("en_us");
    try {
      assertEquals("Howdy", LocalizationManager.getString("hello"));
      // greet exists only under en, so the en_us context falls back to "Hi {0}" and formats it
      // with Bob into "Hi Bob".
      assertEquals("Hi Bob", LocalizationManager.format("greet", new Object[] {"Bob"}));
      assertEquals("HOWDY", LocalizationManager.toUpperString("hello"));

      manager.initContext("en");
      assertEquals("Hello", LocalizationManager.getString("hello"));
      assertEquals(new Locale("en"), LocalizationManager.getLocale());
      // Releasing the inner en context returns false because the outer en_us context is still
      // open, and lookups return to it, so hello is Howdy again.
      assertTrue(!manager.releaseContext());
      assertEquals("Howdy", LocalizationManager.getString("hello"));
    } finally {
      // Only releasing the outermost context returns true.
      assertTrue(manager.releaseContext());
    }

    long before = file.lastModified();
    write("Good day");
    // The timestamp is pushed 2 seconds ahead so the rewritten file is seen as newer even on a
    // file system with a coarse clock.
    file.setLastModified(before + 2000);
    manager.initContext("en");
    try {
      assertEquals("Good day", LocalizationManager.getString("hello"));
    } finally {
      manager.releaseContext();
    }
  }

  @Test
  public void parentIsTheLongestPrefixAndDescriptionDefaultsToCode() {
    manager.initContext("en_us_x");
    try {
      // en_us_x has no color text. The lookup uses its longest prefix en_us and gets "color", not
      // en's "colour".
      assertEquals("color", LocalizationManager.getString("color"));
    } finally {
      manager.releaseContext();
    }
    // "EN" finds en's description "English". en_us declares no descr, so its code comes back
    // instead, here as EN_US.
    assertEquals("English", manager.getLangDescrption("EN"));
    assertEquals("EN_US", manager.getLangDescrption("EN_US"));
  }
}
