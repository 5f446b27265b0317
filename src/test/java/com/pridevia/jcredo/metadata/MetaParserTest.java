/*
 * Writes a small JDO metadata file that uses the standard public DOCTYPE into a temporary folder.
 * It parses the file with MetaParser while HTTP goes through an unreachable proxy, then checks the
 * identity type, the element type of a collection field and a vendor extension value.
 */
package com.pridevia.jcredo.metadata;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MetaParserTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The usual JDO 1.0 DOCTYPE names a web address; the DTD must come from the class path. Web
	 * access goes to a closed loopback port here, so any attempt fails the parse.
	 */
	@Test
	public void standardDoctypeParsesOffline() throws Exception {
		File jdo = tmp.newFile("a.jdo");
		Files.write(jdo.toPath(), ("<?xml version=\"1.0\"?>\n"
				+ "<!DOCTYPE jdo PUBLIC \"-//Sun Microsystems, Inc.//DTD Java Data Objects Metadata 1.0//EN\""
				+ " \"http://java.sun.com/dtd/jdo_1_0.dtd\">\n"
				+ "<jdo><package name=\"p\"><class name=\"A\" identity-type=\"datastore\">"
				+ "<field name=\"items\"><collection element-type=\"p.B\"/></field>"
				+ "<extension vendor-name=\"jcredo\" key=\"k\" value=\"v\"/>"
				+ "</class></package></jdo>").getBytes("UTF-8"));
		// These are standard JDK proxy properties, so a fetch of the DTD URL through java.net
		// would be routed to port 1.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "1");
		MetaData md;
		try {
			md = new MetaParser(jdo.toURI().toURL()).parse();
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
		// The expected values come straight from the XML above: package p, class A with datastore
		// identity, field items with element type p.B, and extension k=v for vendor jcredo.
		MetaClass a = md.getMetaPackage("p").getMetaClass("A");
		assertEquals(MetaClass.IDENTITY_TYPE_DATASTORE, a.getIdentityType());
		assertEquals("p.B", ((MetaCollection) a.getMetaField("items").getMetaFieldContainer()).getElementType());
		assertEquals("v", a.getExtensionValueByName("k", "jcredo", null));
	}
}
