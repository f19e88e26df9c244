/*
 * Declares operations to read an XML file, list its dotted element paths, build bind and unbind
 * XSLT stylesheets from them, and write CFG, XSLT and config output to files.
 */
package com.ralreno.crmipd.inter.deploy.tools;

public interface XMLDeployUtil {
	
	String generateBindXSLTFile(String xml) throws Exception;
	
	String generateUnBindXSLTFile(String cfgs) throws Exception;
	
	String generateCfg(String xml) throws Exception;
	
	String readFile(String fileName) throws Exception;
	
	void writeCFG(String CFG,String filePath) throws Exception;
	void writeXSLT(String xslt,String filePath) throws Exception;
	
	void writeConfig(String transcode, String appid, String type, String filePath,String siteName,String url);

}
