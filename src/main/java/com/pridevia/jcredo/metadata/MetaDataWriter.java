/*
 * Serializes a MetaData tree to JDO XML. Each write call first rebuilds the shared document field:
 * it wraps the metadata in a MetaJDO root and walks it recursively, emitting each node's
 * attributes, then its extensions, then its members, then a field's container. The finished DOM
 * then goes through an identity Transformer to the stream, with the XML method, a jdo.dtd system
 * DOCTYPE and indentation. The helpers all write into the document field, so they only work after
 * createDocument has created it.
 */
package com.pridevia.jcredo.metadata;

import com.pridevia.jcredo.util.DBFactoryHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class MetaDataWriter
{
   
   protected MetaData metaData;
   protected Document document;
   /**
    * Spaces per nesting level passed to the transformer; it stays 2 unless setIndent changes it,
    * and zero or less leaves the transformer's own indent amount in place.
    */
   private int indent;
   
   public MetaDataWriter(MetaData metaData)
   {
      this.metaData = metaData;
      indent = 2; // default indent
   }
   
   /**
    * Opens the file, writes the whole document, then closes the stream, ignoring any error raised
    * by close.
    */
   public final void write(File file)
      throws MetaException, IOException
   {
      OutputStream out = new FileOutputStream(file);
      write(out);
      try {
         out.close();
      } catch (IOException ignore) { }
   }
   
   public final void setIndent(int indent)
   {
      this.indent = indent;
   }
   
   /**
    * Leaves the stream open for the caller. Any failure from creating the transformer or from
    * transforming, checked or unchecked, comes back as MetaException.
    */
   public final void write(OutputStream out) throws MetaException
   {
      createDocument();
      Source source = new DOMSource(document);
      Result result = new StreamResult(out);
      Transformer transformer = null;
      TransformerFactory factory = TransformerFactory.newInstance();
      try {
         transformer = factory.newTransformer();
         transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, "jdo.dtd");
         transformer.setOutputProperty(OutputKeys.METHOD, "xml");
         transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            if (indent > 0) {
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", String.valueOf(indent));
            }
         transformer.transform(source, result);
      } catch (Exception e) {
         throw new MetaException("Error writing the metadata", e);
      }
   }
   
   protected final void createDocument() throws MetaException
   {
      try {
         // The builder is marked validating, and the new empty document receives the MetaJDO root
         // as its only child.
         DocumentBuilderFactory documentBuilderFactory = DBFactoryHelper.newDocumentBuilderFactory();
         documentBuilderFactory.setValidating(true);
         document =
            documentBuilderFactory.newDocumentBuilder().newDocument();
         MetaJDO metaJDO = new MetaJDO(metaData);
         writeElement(metaJDO, document);
      } catch (Exception e) {
         throw new MetaException("Error occured while writing metadata: ", e);
      }
   }
   
   /**
    * Children are built into the new element before it is appended to node, so a class holding a
    * field with a collection yields class, field and collection nested in that order; extension
    * elements come before member elements.
    */
   protected final void writeElement(MetaBase metaBase, Node node)
   {
      MetaBase member;
      Element element = document.createElement(metaBase.getElementName());
      writeAttributes(metaBase, element);
      Iterator iter;
      iter = metaBase.getExtensionsIterator();
      while (iter.hasNext()) {
         MetaExtension extension = (MetaExtension) iter.next();
         writeExtension(extension, element);
      }
      iter = metaBase.getMembersIterator();
      while (iter.hasNext()) {
         member = (MetaBase) iter.next();
         writeElement(member, element);
      }
      if (metaBase instanceof MetaField) {
         MetaFieldContainer fieldContainer =
            ((MetaField) metaBase).getMetaFieldContainer();
         if (fieldContainer != null)
            writeElement(fieldContainer, element);
      }
      node.appendChild(element);
   }
   
   /**
    * Writes the name attribute first when present, then the remaining attributes in
    * attributeOrder; keys whose value is null are skipped, and the others are written through
    * toString.
    */
   protected final void writeAttributes(MetaBase metaClass, Element element)
   {
      String name;
      Object value;
      List keys;
      if ((name = metaClass.getName()) != null)
         element.setAttribute("name", name);
      keys = metaClass.listAttributeKeys();
      Collections.sort(keys, attributeOrder);
      for (Iterator iter = keys.iterator(); iter.hasNext(); ) {
         MetaAttribute metaAttribute = (MetaAttribute)iter.next();
         name = metaAttribute.attributeName;
         value = metaClass.getAttribute(metaAttribute);
         if (value != null)
            element.setAttribute(name, value.toString());
      }
   }
   
   protected final void writeExtension(MetaExtension metaExtension, Element element)
   {
      Element node = document.createElement(metaExtension.getElementName());
      writeAttributes(metaExtension, node);
      Iterator iter = metaExtension.getExtensionsIterator();
      while (iter.hasNext()) {
         MetaExtension extension = (MetaExtension) iter.next();
         writeExtension(extension, node);
      }
      element.appendChild(node);
   }
   
   /**
    * Fixed-size list whose positions, key at 0 and value at 1, give the extension attributes their
    * ranks in attributeOrder.
    */
   private static final List extensionAttributeNames = Arrays
      .asList(new String[]{MetaAttribute.ATTR_EXTENSION_KEY.attributeName,
         MetaAttribute.ATTR_EXTENSION_VALUE.attributeName});
   
   static final List getExtensionAttributeNames()
   {
      return extensionAttributeNames;
   }
   
   /**
    * Sorts other attributes alphabetically, followed by the extension
    * key and value attributes.
    */
   private static final Comparator attributeOrder = new Comparator() {
      
      // Two ordinary attributes compare by name, ignoring case, and an ordinary attribute always
      // sorts before an extension attribute. Two extension attributes return index2 - index1, so
      // comparing key (0) with value (1) gives 1 - 0 = 1 and value is placed before key.
      public final int compare(Object o1, Object o2)
      {
         MetaAttribute attr1 = (MetaAttribute)o1;
         MetaAttribute attr2 = (MetaAttribute)o2;
         int index1 = getExtensionAttributeNames().indexOf(attr1.getAttributeName());
         int index2 = getExtensionAttributeNames().indexOf(attr2.getAttributeName());
         if (index1 < 0 && index2 < 0)
            return attr1.getAttributeName().compareToIgnoreCase(attr2.getAttributeName());
         else if (index1 >= 0 && index2 < 0)
            return 1;
         else if (index1 < 0 && index2 >= 0)
            return -1;
         else if (index1 >= 0 && index2 >= 0)
            return index2 - index1;
         return 0;
      }
      
   };
   
}
