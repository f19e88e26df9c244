/*
 * Reads a fixed XML file, turns its generateCfg paths into comma-joined "parent.child=child"
 * pairs, and prints those pairs and then the unbind stylesheet built from them.
 */
package com.ralreno.crmipd.inter.deploy.tools;

public class XMLDeployUtilTest {

	public static void main(String[] args) throws Exception {
		String fileName = "C:/Documents and Settings/Administrator/桌面/testc.xml";
		XMLDeployUtil util = WebServiceDeployUtilFactory.xmlUtil();
		String xml = util.readFile(fileName);
		
    	String cfg = util.generateCfg(xml);
    	String[] temp = cfg.split("[,]");
    	String ts = "";
    	for( int i=0 ; i<temp.length ; i++ )
    	{
    		String t = temp[i];
    		// For example, "head.code" yields "head.code=code".
    		int index = t.indexOf(".");
    		String l = t.substring(index+1);
    		ts = ts.concat(t).concat("=").concat(l);
    		if( i!=temp.length-1 )
    		{
    			ts = ts.concat(",");	
    		}
    	}
    	System.out.println(ts);
    	String parse = util.generateUnBindXSLTFile(ts);
    	System.out.println(parse);
	}
}
