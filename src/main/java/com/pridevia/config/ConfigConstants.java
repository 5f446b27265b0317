/*
 * Defines the attribute and tag names of the XML configuration format; classes such as ListItem
 * implement the interface to use them unqualified.
 */
package com.pridevia.config;

interface ConfigConstants {
	// attributes
	public static final String ID_ATTRIBUTE = "id";
	public static final String CLASS_ATTRIBUTE = "class";
	public static final String METHOD_ATTRIBUTE = "method";
	public static final String EXEC_ATTRIBUTE = "exec";
	public static final String SIMPLE_ATTRIBUTE = "simple";
	/**
	 * ListItem.set looks up an element's text as a static field only when this attribute is
	 * exactly "true"; otherwise the text is passed as is.
	 */
	public static final String CONST_ATTRIBUTE = "const";
	// element tags
	public static final String CLASS_TAG = "class";
	public static final String INCLUDE_TAG = "include";
	public static final String EXCLUDE_TAG = "exclude";
	public static final String REM_TAG = "rem";
	public static final String MAPPER_TAG = "ClassMapper";
	public static final String REPOSITORYCLASS_ATTRIBUTE = "repositoryClass";
	public static final String REPOSITORYINSTANCE_ATTRIBUTE = "repositoryInstance";
	public static final String ALIASES_TAG = "Aliases";
	public static final String DECODERS_TAG = "Decoders";
	public static final String ALIAS_TAG = "alias";
	public static final String DECODER_TAG = "decoder";
	public static final String ENTRY_TAG = "entry";
}
