/*
 * SAX handler run from main against one local file. It prints every element start and end, every
 * attribute and every text event, and meanwhile builds a compact summary string. The summary lives
 * in a static field shared by all instances and is printed when the document ends.
 */
package com.ralreno.crmipd.inter.test.adapter_test;

import java.io.File;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SaxParser extends DefaultHandler{
    private static String xml="";
	public static void main(String[] argv){
		try {  
      		//得到一个SAXParser的工厂
      		SAXParserFactory spfactory=SAXParserFactory.newInstance();	      		  
	  		SAXParser parser=spfactory.newSAXParser();	      
			//解析文档  	 
	 		parser.parse(new File("E:/workspace/http+xml/src/com/demo/test/普通工单请求包体(v1.0.2).xml"), new SaxParser()); 	
      		}
    		catch(Exception e){
        		e.printStackTrace(); 
      	}    	      
  	}	
  	//文档开始调用的方法  
  	public void startDocument(){  
	  	System.out.println("start parser ......");	 	  
  	}	
  	//节点开始时调用该方法  
    public void startElement(String uri,String localName,String qName,Attributes attributes)throws SAXException{  	
    	System.out.println("节点开始："+qName); 	
    	for(int i=0;i<attributes.getLength();i++){	
	    	System.out.println("节点属性名称："+attributes.getQName(i)); 			
    		System.out.println("节点属性值："+attributes.getValue(i)); 			
    	}
    	// Names are appended with no separator, so <a><b>1</b></a> gives the summary ab=1,.
    	xml+=qName;
   	}  	
  	//读取节点中的内容时调用  
    public void characters(char[] ch,int offset,int length)throws SAXException{  	
    /**  
     *char[]:当前缓冲区  
     *offset：节点中内容在缓冲区的位移量 
     *length：内容长度 
     */   	
	    String data = new String(ch,offset,length).trim();
    	System.out.println("节点数据："+new String(ch,offset,length)); 	
    	// A parser may deliver one text node in several chunks, and each chunk adds its own =text,
    	// piece; whitespace-only chunks add nothing.
    	if(!data.equals("")){
    		xml+="="+data+",".trim();
    	}
    }
    //结束节点调用该方法  
 	public void endElement(String uri, String localName, String qName) {  	
	    System.out.println("节点结束："+qName); 	
 	} 
 	//结束文档解析调用  
	public void endDocument(){  
	    System.out.println("****文件解析完毕****");	
	    System.out.println(xml);
	    // Prints twelve spaces, then 0, their length after trimming.
	    String tempData = "            ";
	    System.out.println(tempData);
	    System.out.println(tempData.trim().length());
	}	
}
