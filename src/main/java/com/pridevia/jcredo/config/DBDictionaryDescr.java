package com.pridevia.jcredo.config;

/**
 * Database dictionary settings.
 */
public class DBDictionaryDescr {

  private String mysqlTableType;

  private boolean storeBigNumbersAsString;

  /**
   * JDO column order is obeyed unless it is switched off.
   */
  private boolean obeyJDOColumnOrder = true;

  /** dictionary implementation class name */
  private String dictionaryClass;
  
  /** Unique id column name for Sybase. */
  private String sybaseUniqueIdColumnName;


  public DBDictionaryDescr() {
    this.mysqlTableType = null;
    // The marker instance tells an unset column name apart from a configured one;
    // Configuration.isDefined detects it by identity. An empty string that was set explicitly
    // counts as defined. For mysqlTableType, null means unset.
    this.sybaseUniqueIdColumnName = Configuration.INSTEAD_OF_NULL;
  }

  final void setMysqlTableType(String type) {
    this.mysqlTableType = type;
  }

  public final String getMysqlTableType() {
    return mysqlTableType;
  }

  final void setStoreBigNumbersAsString(boolean asString) {
    this.storeBigNumbersAsString = asString;
  }

  /** Tells if big numbers are stored as strings. */
  public final boolean getStoreBigNumbersAsString() {
    return storeBigNumbersAsString;
  }

  public final boolean getObeyJDOColumnOrder() {
    return obeyJDOColumnOrder;
  }

  final void setObeyJDOColumnOrder(boolean obey) {
    obeyJDOColumnOrder = obey;
  }

  public final String getDictionaryClass() {
    return dictionaryClass;
  }

  final void setDictionaryClass(String name) {
    this.dictionaryClass = name;
  }

  /**@return configured unique id column name, {@link Configuration#INSTEAD_OF_NULL} if undefined*/
  public final String getSybaseUniqueIdColumnName(){
    return this.sybaseUniqueIdColumnName;
  }

  final void setSybaseUniqueIdColumnName(String name) {
    this.sybaseUniqueIdColumnName = name;
  }
}
