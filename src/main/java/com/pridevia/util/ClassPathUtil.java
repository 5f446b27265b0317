/*
 * Turns a path string into an ordered array of URLs and builds URLClassLoaders over it. parsePath
 * takes each entry that StringParser yields using the platform path separator. An entry that names
 * an existing file becomes a file URL; any other entry is tried as a URL and dropped if malformed.
 * Only path is serialized, and readObject reparses it to rebuild the transient urls.
 */
package com.pridevia.util;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collection;
import java.util.LinkedHashSet;

public class ClassPathUtil implements Serializable{

	private final String path;
	private transient URL[] urls;
	
	public ClassPathUtil(String path){
		this.path=path;
		parsePath();
	}
	 
	protected final File getFile(String str){
		return new File(str);
	}
	protected final URL getURL(String str){
		try{
			return new URL(str);
		}catch(MalformedURLException er){
			return null;
		}
	}
	private final void parsePath(){
		StringParser sp=new StringParser(path,File.pathSeparatorChar);
		// LinkedHashSet keeps the first-seen order and drops repeated URLs.
		Collection urlList=new LinkedHashSet();
		while(sp.hasMoreElements()){
			String str=(String)sp.nextElement();
			File file=getFile(str);
			if (file.exists()){
				try{
					urlList.add(file.toURL());
				}catch(MalformedURLException er){
				}
			}else{
				URL url=getURL(str);
				if (url!=null)
					urlList.add(url);
			}
		}
		urls=new URL[urlList.size()];
		urlList.toArray(urls);
	}
	
	public final URL[] getParsedPath(){
		return (URL[])urls.clone();
	}
	
	public final URLClassLoader createClassLoader(){
		return createClassLoader(null);
	}
	
	/**
	 * A null parent selects newInstance's default parent loader.
	 */
	public final URLClassLoader createClassLoader(ClassLoader parent){
		return parent==null?URLClassLoader.newInstance(urls):
							URLClassLoader.newInstance(urls,parent);
	}
	
	private final void readObject(ObjectInputStream ois)throws ClassNotFoundException,IOException{
		ois.defaultReadObject();
		parsePath();
	}
}
