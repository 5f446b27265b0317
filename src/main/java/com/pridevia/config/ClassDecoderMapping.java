package com.pridevia.config;

/**
 * Structure that represents the binding of an entry in the ClassMapper
 * to a Decoder instance.
 */
class ClassDecoderMapping {
  Class mappedClass;
  Decoder decoder;
  /**
   * Both fields stay null until package code assigns them.
   */
  public ClassDecoderMapping() {}
}
