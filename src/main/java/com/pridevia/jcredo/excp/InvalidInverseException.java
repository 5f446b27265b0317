package com.pridevia.jcredo.excp;

import com.pridevia.jcredo.core.FieldMetaData;

import javax.jdo.JDOFatalUserException;

/**
 * <code>InvalidInverseException</code> is thrown when the inverse field of a
 * bidirectional association is invalid.
 */
public class InvalidInverseException extends JDOFatalUserException {

  /**
   * The field name becomes the message and the field metadata becomes the failed object.
   */
  public InvalidInverseException(String originalFieldName,
		  							 FieldMetaData originalField) {
    super(originalFieldName, originalField);
  }
}
