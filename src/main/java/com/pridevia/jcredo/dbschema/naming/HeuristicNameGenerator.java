/*
 * Turns a NameOrigin into a database name that fits a maximum length, is not a dictionary keyword,
 * and has not been issued for another origin of the same type. Each attempt glues the origin
 * parts, letting the thesaurus replace one part. The glued name is cut to length. Aliases and the
 * regex chain are tried only when the cut form is a keyword. The result is then put into the
 * configured case. Names that clash with earlier names of the same type are dropped, and the fall
 * back generators are asked. Results are cached per origin, and init must run first because the
 * keyword check reads the dictionary.
 */
package com.pridevia.jcredo.dbschema.naming;

import com.pridevia.jcredo.config.Configuration;
import com.pridevia.jcredo.dbschema.DBDictionary;
import com.pridevia.jcredo.excp.InvalidDatabaseObjectNameException;
import com.pridevia.jcredo.logging.JcredoLogManager;
import com.pridevia.util.StringParser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Name generator that tries to fit a name into the maximum length by cutting it,
 * by thesaurus aliases and by regex replacements. If none of these gives a free name
 * that is not a keyword, the fall back name generators are asked
 * (by default a Rabin hash based {@link SimpleNameGenerator}).
 */
public class HeuristicNameGenerator implements NameGenerator {
   /**
    * replace letter-s at the end of word with letter z. 
    */
   static final Regex REPLACE_ENDING_S_WITH_Z = new Regex("(.*)(s)",new String[]{null,"z"}); 
   
   /**
    * By default the regex chain holds only the s-to-z rule, parts are joined by "_", and the one
    * fallback produces upper-case, "R"-prefixed Rabin hex names without the original text.
    */
   public HeuristicNameGenerator() {
      logger = JcredoLogManager.getLogger(this);
	  regexps = new ArrayList(4);
	  generated = new HashMap(512);
      addRegex(REPLACE_ENDING_S_WITH_Z);
      setNameGlue("_");
      SimpleNameGenerator fallback = new SimpleNameGenerator();
      fallback.setAlgorithm(SimpleNameGenerator.RABIN_ALGO);
      fallback.setPrefix("R");
      fallback.setSuffix(null);
      fallback.setCaseType(LC_TYPE_ALL_CAPS);
      fallback.setNameIncluded(false); 
      fallBackGens = Collections.singleton((NameGenerator)fallback); 
   }


   /**
    * The first call replaces the default singleton with a new list, so the built-in Rabin fallback
    * is no longer asked once any generator is added; a generator added after init gets the stored
    * dictionary at once.
    */
   public void addFallBackNameGenerator(NameGenerator gen) {
	   if(!(fallBackGens instanceof ArrayList )) {
	        fallBackGens = new ArrayList(2);
	   }
	   fallBackGens.add(gen);
	   if(dict!=null) {
	       gen.init(dict);
	   }
   }
   
   public void setCaseType(int type) {
	   // Values from 0 to LAST_LC_TYPE inclusive are accepted; any other value keeps the current
	   // case type and logs a warning.
	   if(type<LC_TYPE_NORMAL||type> LAST_LC_TYPE ) {
		   logger.warning("Case type not supported "+type);
		   return;
	   }
	   capsType=type;
   }
   private boolean  useAliases() { 
        return thesaurus!=null;
   }
   
   
   
   public static class Regex {
      private Pattern pattern;
      
      private String[] replace;

      /**
       * The value is a comma-separated list; a token "null", or one the configuration treats as
       * null, becomes a null entry, which keeps that group's text unchanged.
       */
      public void setReplace(String val) {
		  ArrayList list = new ArrayList();
		  StringParser strPar = new StringParser(val,',');
		  String token ;
		  while(strPar.hasMoreElements()) {
			  token = strPar.nextElement();
			  if("null".equals(token)||Configuration.isNull(token)) {
				 token=null; 
			  }
			  list.add(token);
		  }
		  replace = (String[]) list.toArray(new String[list.size()]);
	  }
      
      public void setPattern(String pattern) {
        this.pattern = Pattern.compile(pattern);
      }
     
      public Regex(String pattern, String[] replace) {
         this();
         setPattern(pattern);
		 this.replace = replace;
      }
      public Regex() {
      }
	  
      
      /**
       * With REPLACE_ENDING_S_WITH_Z, "orders" matches as group 1 "order" and group 2 "s"; the
       * null entry appends "order", and appendReplacement adds "z", giving "orderz". Greedy .*
       * takes the last s anywhere, so "class_id" becomes "clasz_id". With no match the buffer
       * stays empty and the input is returned unchanged.
       */
      public String  replace(String what) {
           Matcher m = pattern.matcher(what);
		   StringBuffer sb = new StringBuffer();
		   
		   int groups;
		   while(m.find()) {
               
			   groups = m.groupCount();
			   if(groups ==0) {
				  m.appendReplacement(sb,replace[0]);
				  continue;
			   }
			   for(int i =0;i<groups;i++) {
				   if(replace[i]==null) {
					   sb.append(m.group(i+1));
				   } else {
				      m.appendReplacement(sb,replace[i]);
				   }
			   }
		   }
		   if(sb.length()>0) {
		      m.appendTail(sb);
			  what = sb.toString(); 
		   }
		   return what;
	  } 
     
   }
   private final Collection regexps;
   private DBDictionary dict;
   private int capsType = LC_TYPE_NORMAL;
   private Thesaurus thesaurus;
   private String nameGlue;
   /**
    * One map holds two kinds of keys: each NameOrigin maps to its issued name, and each origin
    * type maps to the HashSet of names issued for that type.
    */
   private final Map generated;
   private final Logger logger;

   private Collection/*<NameGenerator>*/ fallBackGens;
   
   
   
   public void setThesaurus(Thesaurus thes) {
	   this.thesaurus = thes;
   }
   
   public void addRegex(Regex regex) {
      regexps.add(regex);
   }
   
   /**
    * Returns null only when the cut name is a keyword, so in replace a non-keyword name is
    * returned after cutting alone.
    */
   private String checkAndCut(String what ,int maxLen) {
	   if(what.length()>maxLen) {
          what = what.substring(0,maxLen);
	   }
	   if(dict.isKeyword(what)) {
          what = null; 
	   }
	   return what;
   }
  

   
   /**
    * The counter advances for every position, and glue follows every part before the trailing one
    * is removed; a null part adds only glue. For example, [order, customer] with replaced 1 and
    * the alias customer→cust gives "order_cust".
    */
   private String glueName(NameOrigin orig,int replaced) {
	   StringBuffer what = new StringBuffer(32);
	   int id = 0;
	   boolean useAliases = useAliases();
	   for(Iterator iter = orig.iterator();iter.hasNext();id++) {
		   String part = (String) iter.next();
		   if(part!=null) {
		      if(useAliases&& replaced ==id) {
		         Iterator aliases = thesaurus.getAllias(part);
		         part = aliases.hasNext()?(String)aliases.next():part;
		      }
		      what.append(part);
		   }
		   what.append(nameGlue);
	   }
	   what.setLength(what.length()-nameGlue.length());
       return what.toString();
   }
   
   /**
    * Set the glue placed between the parts of a name origin.
    */
   public void setNameGlue(String glue) {
       this.nameGlue=glue;
   }
   
   

   
   public void setLetterCase(String str) {
	   if(str==null) {
		   return; 
	   }
	   if("normal".equalsIgnoreCase(str)) {
		   setCaseType(LC_TYPE_NORMAL);
	   }
	   if("caps".equalsIgnoreCase(str)) {
		   setCaseType(LC_TYPE_ALL_CAPS);
	   } 
	   if("small".equalsIgnoreCase(str)) {
		   setCaseType(LC_TYPE_ALL_SMALL);
	   }
   }
   
   
   /**
    * Uniqueness holds per origin type, so the same name may be issued for origins of different
    * types.
    */
   private boolean containsName(NameOrigin nameOrigin, String candidate) {
	   Collection generated = (Collection) this.generated.get(nameOrigin.getType());
	   return generated!=null&&generated.contains(candidate);
   }

   
   private void storeGenerated(NameOrigin nameOrigin, String result) {
   	   generated.put(nameOrigin,result);
  	   Collection generated = (Collection) this.generated.get(nameOrigin.getType());
  	   if(generated == null) {
  		 generated = new HashSet();
  		 this.generated.put(nameOrigin.getType(), generated);
  	   }
   	   generated.add(result);
  	   
   }
   
   /**
    * Returns the name already generated for the origin, or tries each part of the origin
    * as the aliased one, then the fall back generators.
    */
   public String generateName(NameOrigin nameOrigin, int maxLength) {
	   // A cached name is returned without the clash check. Attempt i lets the thesaurus replace
	   // part i; without a thesaurus every attempt yields the same string.
	   String result = (String) generated.get(nameOrigin);
	   if(result==null) {
	     for(int i=0;i<nameOrigin.size();i++) {
		     String name = glueName(nameOrigin,i); 
		     result = generateName(name,maxLength);
		     if(result==null||containsName(nameOrigin,result)) {
		         result = null;
		     } else {
		         break;
		     }
	      }
	   }
	   
	   if(result==null) {
		   result = tryFallBacks(nameOrigin, maxLength); 
		   if(containsName(nameOrigin, result)) {
			  result = null; 
		   }
	   }
	   
	   
	   if(result==null) {
		  throw new InvalidDatabaseObjectNameException("Cannot generate name for "+nameOrigin,nameOrigin);
	   }
	   storeGenerated(nameOrigin, result);
	   return result;
   }
   

   /**
    * Returns the first fallback result that is non-null and not yet issued for this origin's type,
    * in the collection's iteration order.
    */
   protected String tryFallBacks(NameOrigin nameOrigin, int maxLength) { 
	   if(fallBackGens!=null) {
			for(Iterator iter = fallBackGens.iterator();iter.hasNext();) {
				  String result = ((NameGenerator)iter.next()).generateName(nameOrigin,maxLength);
				  if(result !=null&&!containsName(nameOrigin,result)) {
					 return result;
				  }
			}
	   }
	   return null;
   }


private String generateName(String simpleName,int maxLength) {
	   String name = replace(simpleName,maxLength);
	   if(name ==null) {
		   return name;
	   }
	   switch(capsType) {
	      case LC_TYPE_ALL_CAPS: {
	          name = name.toUpperCase();
	          break;
	      }
	      case LC_TYPE_ALL_SMALL: {
	          name = name.toLowerCase();
	          break;
	      }
	   }
       return name;
	}
   

   
   /**
    * Tries the cut name, then each thesaurus alias of the whole glued name, then the regexes; each
    * regex works on the previous one's output, so replacements accumulate. Returns null when every
    * form is a keyword.
    */
   private String replace(String simpleName,int max) {
      if(simpleName ==null) {
    	  throw new IllegalArgumentException("Name is null");
      }
	  String name = checkAndCut(simpleName,max);
	  if(name!=null) {
		  return name;
	  }
	  String aliasName = simpleName;
       
      if(useAliases()) {
       for(Iterator candis = thesaurus.getAllias(aliasName);candis.hasNext(); ) {
    	  name = checkAndCut((String) candis.next(),max);
		  if(name!=null) {
			 return name;
		  }
       } 
      }
      for(Iterator iter = regexps.iterator(); iter.hasNext(); ) {
    	  Regex regex = (Regex) iter.next();
    	  aliasName = regex.replace(aliasName);
    	  name = checkAndCut(aliasName,max);
    	  if(name!=null) {
    		  return name;
    	  }
      }
      return null;
   
   }

   

   
   public void init(DBDictionary dict) {
      this.dict = dict;
      for(Iterator iter = fallBackGens.iterator();iter.hasNext();) {
    	  ((NameGenerator)iter.next()).init(dict);
      }
   }
   
}
