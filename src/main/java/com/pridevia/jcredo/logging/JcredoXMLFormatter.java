package com.pridevia.jcredo.logging;

import java.nio.charset.Charset;
import java.util.logging.Handler;
import java.util.logging.XMLFormatter;


/**
 * This class is a subclass of {@link XMLFormatter} which does not
 * write the XML header when data is appended to an existing log.
 * 
 */
public class JcredoXMLFormatter extends XMLFormatter {

  /**
   * This constructor allows to construct the formatter for existing logs.
   * @param isExistingLog <code>boolean</code> <code>true</code> indicates we add
   * for an existing log
   */
  public JcredoXMLFormatter(boolean isExistingLog) {
    // True when records are appended to a file that already exists.
    existingLog = isExistingLog;
  }

  boolean existingLog;
  
  /**
   * Write the XML declaration and the opening root tag, unless
   * data is appended to an existing log
   */
  public final String getHead(Handler h) {
    //if existing log, don't write the header, since we are appending data
    if(existingLog) {
      // The appended records continue the root element left open after the closing tag was
      // truncated.
      return "";
    }
    StringBuffer buf = new StringBuffer();
    buf.append("<?xml version=\"1.0\"");

    String encoding = h.getEncoding();
    if (encoding == null) {
      // Figure out the default encoding.
      encoding = java.nio.charset.Charset.defaultCharset().name();
    }
    // Try to map the encoding name to a canonical name.
    // Punt if we have any problems.
    try {
      // Canonicalizes the encoding name, for example "utf8" becomes "UTF-8". Unknown names are
      // written as given.
      Charset cs = Charset.forName(encoding);
      encoding = cs.name();
    } catch (Exception ex) {
      // Nothing to do.
    }
    buf.append(" encoding=\"");
    buf.append(encoding);
    buf.append("\"");
    buf.append(" standalone=\"no\"?>\n");

    buf.append("<");
    buf.append("log");
    buf.append(">\n");
    return buf.toString();
  }
}
