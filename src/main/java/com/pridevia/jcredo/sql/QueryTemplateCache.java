/*
 * Hands out Schema templates by name, building each on its first request with this cache passed to
 * its constructor, and keeps them for later requests.
 */
package com.pridevia.jcredo.sql;

import com.pridevia.jcredo.core.PersistenceManagerFactoryImpl;
import com.pridevia.jcredo.dbschema.DBDictionary;

import java.util.HashMap;
import java.util.Map;

/**
 * Create basic templates for use within a QueryBuilder object.
 */
public class QueryTemplateCache
{
  private final Map cache = new HashMap(2);

  protected final PersistenceManagerFactoryImpl factory;

  protected final DBDictionary dictionary;

  public QueryTemplateCache(PersistenceManagerFactoryImpl pmf,
      DBDictionary dictionary)
  {
    this.dictionary = dictionary;
    factory = pmf;
  }

  /**
   * @return Returns the query object with a given name
   */
  public final Schema getExpression(String theName)
  {
    Schema template = (Schema) cache.get(theName);
    // On a miss the template is created, named and stored under that name, so later lookups with
    // an equal name return this same instance.
    if (template == null) {
      template = createExpression();
      template.setName(theName);
      cache.put(theName, template);
    }
    return template;
  }

  protected final Schema createExpression()
  {
    return new Schema(this);
  }
}
