/*
 * A command-line check. It reads a fixed configuration file, parses it into a Configuration, and
 * prints the regenerated XML to standard output. Any parse or configuration error propagates out
 * of main.
 */
package com.ralreno.crmipd.inter.deploy.tools.parseconfig;

import com.ralreno.crmipd.inter.exception.ConfigErrorException;
import com.ralreno.crmipd.inter.util.Util;

import java.io.IOException;

import org.dom4j.DocumentException;

public class ParseConfig {
	
	public static void main(String[] args) throws ConfigErrorException, DocumentException, IOException{	
		
		String fileName = "C:/Documents and Settings/Administrator/桌面/XmlAdapterConfiguration.xml";
		String content = Util.readFile(fileName);
	    Configuration  config = new Configuration(content);
	    content = config.asXML();
	    System.out.println(content);
	    
	}	
}
