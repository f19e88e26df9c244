/*
 * Runs a one-shot console dialogue that turns an XML file into an XSLT template. It reads lines
 * from standard input until one names an existing regular file, then asks for P or B, ignoring
 * case. P prints the unbind stylesheet built from "path=childName" pairs made from generateCfg
 * output; B prints "childName=path" lines and then the bind stylesheet of the whole document. The
 * flag variable switches the outer loop from path entry to the choice, and the session ends once
 * one template is printed.
 */
package com.ralreno.crmipd.inter.deploy.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

public class XMLAdapterTools {
	public static void main(String[] args) {
		
		BufferedReader br = null;
		try {
			XMLDeployUtil xmlUtil = XMLDeployUtilFactory.xmlUtil();
			br = new BufferedReader(new InputStreamReader(System.in));
			String temp;
			boolean flag = false;
			System.out.println("请输入XML文件路径：");
			String xmlfile = "";
			while( true )
			{
				if( flag )
				{	
					System.out.println("需要生成解析数据的模板还是绑定数据的模板(请选择P/B)");
					while( true )
					{
						temp = "";
						temp = br.readLine();
						if( temp.trim().equals("") )
						{
							System.out.println();
							continue;
						}
						// The file is read again and its paths regenerated for every non-blank
						// answer, even one that is neither P nor B.
						String xml = xmlUtil.readFile(xmlfile);
				    	String cfgs = xmlUtil.generateCfg(xml);
				    	// generateCfg output ends with a comma, and split drops the trailing empty
				    	// string.
				    	String[] cfgArr = cfgs.split("[,]");
				    	if( temp.toLowerCase().equals("p") )
				    	{
							// builds "parent.child=child" pairs separated by commas
							String tempStr = "";
							for( int i=0 ; i<cfgArr.length ; i++ )
							{
								String t = cfgArr[i];
								// For example, "head.code" gives index 4 and l = "code", so the
								// pair is "head.code=code".
								int index = t.indexOf(".");
								String l = t.substring(index+1);
								tempStr = tempStr.concat(t).concat("=").concat(l);
								if( i!=cfgArr.length-1 )
								{
									tempStr = tempStr.concat(",");
								}
							}
					    	String parse = xmlUtil.generateUnBindXSLTFile(tempStr);
					    	System.out.println("生成解析数据的模板：");
					    	System.out.println(parse);
					    	break;
				    	}
						if( temp.toLowerCase().equals("b") )
				    	{
							System.out.println("生成默认绑定报文的cfg配置：");
							int index = 0;
							for( int i=0 ; i<cfgArr.length ; i++ )
							{
								String t = cfgArr[i];
								if( (index = t.indexOf("."))>0 )
								{
									String l = t.substring(index+1);
									System.out.println(l.concat("=").concat(t));
								}
							}
							System.out.println("***********************");
							System.out.println("生成绑定数据的模板：");
							String xslt = xmlUtil.generateBindXSLTFile(xml);
							System.out.println(xslt);
					    	break;
				    	}
						System.out.println("输入参数不正确，请重新输入");
					}
					break;
				}
				else
				{
					xmlfile = br.readLine();
					System.out.println();
					while( true )
					{
						if( xmlfile.trim().equals("") )
						{
							xmlfile = br.readLine();
							System.out.println();
							continue;
						}
						File f = new File(xmlfile);
						if( !f.exists() || f.isDirectory() )
						{
							System.out.println("输入的XML文件路径不正确，检查后重新输入：");
							break;
						}
						flag = true;
						break;
					}
				}
			}
		} catch( Exception ex ) {
			ex.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
