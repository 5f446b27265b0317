package com.pridevia.jcredo.dbschema.naming;

import com.planetj.math.rabinhash.RabinHashFunction;
import com.pridevia.jcredo.config.Configuration;
import com.pridevia.jcredo.dbschema.DBDictionary;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;

/**
 * Simple name generator.
 * Builds names from prefix, the name (or its hash, when an algorithm is set) and suffix,
 * changes their case and truncates them to the maximum length, ending with the truncate suffix.
 * If the algorithm is not available, names are generated without hashing.
 *
 * See code sample:<br><br>
 *<pre>
    SimpleNameGenerator generator = new SimpleNameGenerator();
	generator.setAlgorithm(SimpleNameGenerator.RABIN_ALGO);
	generator.setMaxLength(12);
	generator.setCaseType(SimpleNameGenerator.LC_TYPE_ALL_CAPS);
	
	String substitute = generator.generateName("emptyCustomerIdManagAcount", 10);
	System.out.println(substitute);
</pre>

 */ 
public class SimpleNameGenerator implements NameGenerator {
   

	/**
	 *  Name of the Rabin hash algorithm, a 32 bit hash.
	 */
	public static final String RABIN_ALGO = "Rabin";
   
   private DBDictionary dict;
   
   private String nameSeparator = "_";
   
   private String algorithm = null;

   
   
   private int maxLength;
   
   /**
    * Suffix marking truncated names
    */
private static final String TRUNCATED_NAME_SUFFIX = "_z";
   private int caseType = LC_TYPE_ALL_CAPS;
   private String truncSuffix;
   
   private String prefix = "R_";
   
   private String suffix = "";
   
   private boolean nameIncluded = true;
   
   

public SimpleNameGenerator(String algorithm)  {
	   this();
	   this.algorithm= algorithm;
	   // Only the hash is kept, not the name in front of it.
	   nameIncluded = false;
   }



  public SimpleNameGenerator(String prefix, String suffix, String algorithm)  {
	  this(algorithm);
	  this.prefix = prefix;
	  this.suffix = suffix;
  }

  
  /**
      @param algorithm as defined by the JCA Provider i.e. MD5, SHA-1 or Rabin
   **/
  
  public void setAlgorithm(String algorithm) {
	  this.algorithm= algorithm;
  }
  
  
  private static String encPrefSuf(String str) {
	   // A null-like value becomes "", and anything else is trimmed.
	   return Configuration.isNull(str)?"":str.trim(); 
  }
  
  /**
   * Sets the prefix prepended to generated names that do not already start with it.
   */
  public void setPrefix(String prefix) {
	   this.prefix=encPrefSuf( prefix );
  }

  /***
   * Sets the suffix appended to generated names that do not already end with it.
   * @param suffix
   */
  public void setSuffix (String suffix) {
	   this.suffix= encPrefSuf(suffix);
  }
  
 
  /**
   * Set whether the name is kept in front of its hash.
   */
  public void setNameIncluded(boolean nameIncluded) {
	  this.nameIncluded= nameIncluded;
  }
  
  /**
   * Sets the case type by name: "normal", "caps" or "small".
   * @param type
   */
  public void setLetterCase(String type) {
	   if(type==null) {
		   return; 
	   }
	   if("normal".equalsIgnoreCase(type)) {
		   setCaseType(LC_TYPE_NORMAL);
	   }
	   if("caps".equalsIgnoreCase(type)) {
		   setCaseType(LC_TYPE_ALL_CAPS);
	   } 
	   if("small".equalsIgnoreCase(type)) {
		   setCaseType(LC_TYPE_ALL_SMALL);
	   }
   }
  
  
  /**
   * Sets the case of generated names; only all caps and all small are accepted.
   */
  public void setCaseType(int type) {
    if(type>LC_TYPE_NORMAL&&type<LAST_LC_TYPE) {
       caseType=type;
    }
  }
  
  /**
   * Sets the maximum name length, which must be longer than the truncate suffix.
   * 
   * @param MAX_NAME_LENGTH
   */
  public void setMaxLength(int MAX_NAME_LENGTH) {
	// The limit must exceed the truncate suffix length, so truncation always leaves room for the
	// suffix.
	if(MAX_NAME_LENGTH> truncSuffix.length()) {  
		this.maxLength = MAX_NAME_LENGTH;
	}  else {
	    throw new IllegalArgumentException("Too short names!");	
	}
  }
  
  
  
  public void setTruncateSuffix(String suffix) {
	  this.truncSuffix = encPrefSuf(suffix);
  }
  
  
  public SimpleNameGenerator () {
     // The truncate suffix must be set before setMaxLength, which reads its length.
     setTruncateSuffix(TRUNCATED_NAME_SUFFIX);
     setMaxLength(30);
  }
  
  /**
   * Formats a byte array in hex notation
   * @param fromBytes the byte array to format
   * @return the formated string in hex notation
   */
  private String encode (byte[] fromBytes) {
	
	// toHexString does not pad, so output width varies: bytes 0x0A and 0xFF give "aff".
	StringBuffer encoded = new StringBuffer (fromBytes.length * 2);
	
	for (int i=0; i < fromBytes.length; i++) {
          // Need an unsigned value for the byte.
          int b = fromBytes[i] & 0xFF;
                
          // Print the byte in Hex Notation
          encoded.append (Integer.toHexString (b));
	}
	return (encoded.toString());
  }

  

  public String generateName(String nameH, int maxName) {
      
	  // The effective limit is the smaller of the argument and the configured maximum, which
	  // defaults to 30.
	  maxName = Math.min(maxName, maxLength);
	  String name = nameH;
	   if (algorithm != null) {
	      try {
	        byte[] digested;
            if (RABIN_ALGO.equals(algorithm)) {                	
                int thash = RabinHashFunction.getDefaultHashFunction().hash(name);
             
                // Splits the 32-bit hash into four bytes, high byte first.
                digested = new byte[] {(byte)((thash>>>24)&255), (byte)((thash>>>16)&255), (byte)((thash>>>8)&255), (byte)(thash&255)};
            } else {
                MessageDigest md = MessageDigest.getInstance (algorithm);
                digested = md.digest (name.getBytes());
              
            }
	        // Byte Array converted to hex representation
	        String tmp = encode(digested);
	        name = nameIncluded?name + tmp:tmp;
	      } catch (NoSuchAlgorithmException ex) {
               // An unavailable algorithm is cleared for good, so this name and every later one
               // are built without hashing.
               algorithm = null; 
	      }
	   }

	   StringBuffer result= new StringBuffer(name.length()+prefix.length()+suffix.length());
	   
	   // The prefix and suffix are not added twice when the name already has them.
	   if(!name.startsWith(prefix)) {
           result.append(prefix);
	   }
       result.append(name);
	   if(!name.endsWith(suffix)) {
		  result.append(suffix); 
	   }  
	   
	   name = toCase(result.toString());
	   // For example, "R_CUSTOMERORDER" with a limit of 10 is cut to "R_CUSTOMER" and ends as
	   // "R_CUSTOM_Z".
	   return name.length()<=maxName?name:truncate(name,maxName);
	  
  }

private String toCase(String name) {
    switch(caseType) {
	 case LC_TYPE_ALL_CAPS: {
	     name = name.toUpperCase();
	     break;
	 }
	 case LC_TYPE_ALL_SMALL: {
	     name= name.toLowerCase();
	 }
	}
    return name;
}

private String truncate(String name, int maxName) {
	String result =  name.substring(0,maxName);
	if(truncSuffix.length()==0) {
		return result;
	}
	// The suffix is cased like the name, so "_z" becomes "_Z" under all caps.
	String lsuffix = toCase(truncSuffix);
	if(result.endsWith(lsuffix)) {
		return result;
	}
	result = result.substring(0,result.length()-lsuffix.length());
	return result+lsuffix;
}

public void init(DBDictionary dictionary) {
 this.dict=dictionary;
}   
 
/**
 * Set the separator that is used to separate multiple name parts.
 * By default nameSeparator is set to {@code "_"}  
 * This separator gets used only in composed {@code com.pridevia.jcredo.dbschema.naming.NameOrigin}  
 * @param name
 */
public void setNameSeparator(String name) {
	this.nameSeparator = encPrefSuf(name);
}

protected String glueName(NameOrigin origin) {
	   // Null parts are skipped. The separator is not doubled after a part that already ends with
	   // it: ["ORDER_","ITEM"] gives "ORDER_ITEM".
	   if(origin.size()==1) {
		   return (String) origin.iterator().next();
	   }
	   StringBuffer result = new StringBuffer(64);
	   for(Iterator iter = origin.iterator();iter.hasNext(); ) {
		   String name = (String) iter.next();
		   if(name==null) {
			  continue;
		   }
		   result.append(name);
		   if(iter.hasNext()&&!name.endsWith(nameSeparator)) {
		      result.append(nameSeparator);
		   }
	   }
       return result.toString();
}

public String generateName(NameOrigin nameOrigin, int maxLength) {
	   return generateName(glueName(nameOrigin),maxLength);
}
}
