/*
 * A ResourceBundle that holds one language's phrases read from an XML document. getBundles parses
 * the document once and reads each language id listed under the single "langs" element. It builds
 * one bundle per id, as an instance of the subclass registered by setClassImpl when there is one.
 * Each bundle's init collects, for every "phrase" element, the content of the nested "lang" entry
 * whose "lid" matches its language. Bundles sort by an order number that follows document position
 * unless an "ord" attribute sets it.
 */
package com.pridevia.loc;

import com.pridevia.config.XMLUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XMLBundle 
    extends ResourceBundle
    implements Comparable {

  public XMLBundle(Document doc, String langId) {
    this();
    
    // select lang 
    init(doc, langId);
  }

  private XMLBundle() {
    phrases = new HashMap();
  }

  /**
   * The id is stored upper-case for map keys and comparisons, while the Locale is built from the
   * lower-case form. order starts at Integer.MAX_VALUE and is lowered in getBundles.
   */
  public final void init(Document doc, String langId) {
    this.languageId = langId.toUpperCase();
    this.locale = new Locale(langId.toLowerCase());
    
    order = Integer.MAX_VALUE;
    
    loadPhrases(doc);
  }
  
  /**
   * Phrases without a non-empty "pid" are skipped, as are phrases with no entry for this language.
   * The "lid" match ignores case, and the first matching entry wins.
   */
  final void loadPhrases(Document doc) {
    NodeList phraseList = doc.getElementsByTagName(_PHRASE);
    int count = phraseList.getLength();
    
    for (int i=0; i<count; i++) {
      Element ph = (Element) phraseList.item(i);
      String id = ph.getAttribute("pid");
      if (id == null || id.length() == 0) {
        continue;
      }
      
      Element langElement = null;
      NodeList nodeList = ph.getElementsByTagName("lang");
      int nNodes = nodeList.getLength();

      for (int x=0; x<nNodes; x++) {
        Element elem = (Element) nodeList.item(x);
        String eLang = elem.getAttribute("lid");
        if (languageId.equalsIgnoreCase(eLang)) {
          langElement = elem;
          break;
        }
      }

      if (langElement != null) {
        String dat = XMLUtils.getElementContent(langElement);
        phrases.put(id, dat);
        
        onPhraseLoaded(langElement);
      }
    }
  }
  
  protected final void onPhraseLoaded(Element element) {
  }
  
  /**
   * Enumerates a copy of this bundle's own phrase ids, without any parent's keys.
   */
  public final Enumeration getKeys() {
    return new Vector(phrases.keySet()).elements();
  }
  
  /**
   * A null result for an unknown key lets ResourceBundle look in the parent bundle.
   */
  protected final Object handleGetObject(String key) {
    return phrases.get(key);
  }
  
  /**
   * Returns the upper-case language id of this bundle.
   */
  public final String _getLocale() {
    return languageId;
  }

  /**
   * Widened so LocalizationManager in the same package can link parents.
   */
  protected final void setParent(ResourceBundle bundle) {
    super.setParent(bundle);
  }
  
  String languageId;
  Locale locale;
  private int order;
  private String description;
  private HashMap phrases;
  
  private static final String _PHRASE = "phrase";
  
  private static Class implClass;
  
  /**
   * Only classes assignable to XMLBundle are accepted; any other class is ignored and the previous
   * choice stays. The XMLBundle class object is looked up once and kept in bundleClass.
   */
  public static final void setClassImpl(Class impl) {
    Class c = bundleClass == null
           ? (bundleClass = classForName("com.pridevia.loc.XMLBundle"))
           : bundleClass;
    if (c.isAssignableFrom(impl)) {
      implClass = impl;
    }
  }
  
  public static final XMLBundle[] getBundles(InputStream in) 
      throws IOException, SAXException, ParserConfigurationException {
    
    // Uses the class set by setClassImpl, or XMLBundle itself when none was set.
    return getBundles(in, implClass);
  }
  
  public static final XMLBundle[] getBundles(InputStream in, 
                                             Class implClazz) 
                      throws IOException, 
                             SAXException, 
                             ParserConfigurationException {
    ArrayList retList = new ArrayList();
    
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // external entities and external DTDs are not resolved
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    DocumentBuilder db = factory.newDocumentBuilder();
    Document doc = db.parse(in);
    
    NodeList nl = doc.getElementsByTagName("langs");
    // Exactly one "langs" element is required; zero or several raise an exception.
    if (nl.getLength() != 1) {
      throw new IllegalMonitorStateException("No Langs Defined");
    }
    
    Element langs = (Element) nl.item(0);
    NodeList langNodes = langs.getElementsByTagName("lang");
    int langsCount = langNodes.getLength();
    
    for (int i=0; i<langsCount; i++) {
      Element lang = (Element) langNodes.item(i);
      String langId = XMLUtils.getElementContent(lang);
      if (langId == null) {
        continue;
      }
      
      XMLBundle bundle;
      // A registered class is created through its no-argument constructor, and any failure there
      // becomes IllegalArgumentException.
      if (implClazz == null) {
        bundle = new XMLBundle();
      }
      else {
        try {
          bundle = (XMLBundle) implClazz.newInstance();
        } 
        catch (Exception e) {
          System.err.println(e);
          throw new IllegalArgumentException("Passes class must be subclass of "
                                             + "XMLBundle");
        }
      }
      
      bundle.init(doc, langId.trim());
      
      bundle.description = lang.getAttribute("descr");
      // With 3 languages, the first gets order MAX_VALUE-3, the second MAX_VALUE-2 and the third
      // MAX_VALUE-1, so document order is the default sort order.
      bundle.order -= langsCount - i;
      
      // order can be defined
      String ordment = lang.getAttribute("ord");
      // A missing attribute reads as an empty string, which fails parsing and keeps the
      // position-based order.
      if (ordment != null) {
        try {
          bundle.order = Integer.parseInt(ordment);
        }
        catch (NumberFormatException e) {
          // ignore
        }
      }
          
      retList.add(bundle);
    }
    
    return (XMLBundle[]) retList.toArray(new XMLBundle[retList.size()]);
  }
  
  protected final String describe() {
    // the language code is used if there is no description
    return description == null || description.length() == 0 ? _getLocale() : description;
  }
  
  public final Locale getLocale() {
    return locale;
  }
  
  /**
   * Between bundles the order numbers are subtracted; against any other object the language id is
   * compared with that object's string form.
   */
  public final int compareTo(Object o) {
    if (o instanceof XMLBundle)
      return order - ((XMLBundle) o).order;
    else {
      return languageId.compareTo(o.toString());
    }
  }
  
  static Class bundleClass;
  /**
   * A missing class is rethrown as NoClassDefFoundError.
   */
  static final Class classForName(String clazz) {
    try {
      return Class.forName(clazz);
    } 
    catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage()); 
    }
  }
}
