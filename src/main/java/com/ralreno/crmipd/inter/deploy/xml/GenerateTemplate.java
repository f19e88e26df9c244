/*
 * Builds XSLT 2.0 stylesheets and a flat field list from sample XML messages. generateBindXSLTFile
 * parses the input, rewrites the tree in place so that each leaf below the root sits in an xsl:if
 * with an xsl:value-of, and gathers one xsl:variable per leaf; the variables and the rewritten
 * tree then go into a single template. generateCfg walks the same kind of tree and lists every
 * element as parent.child. generateUnBindXSLTFile works in the other direction: from key=value
 * items it builds a text-output stylesheet that extracts each keyed path. Both XML inputs are
 * parsed by createElement, and readFile, writeCFG and writeXSLT move the strings to and from disk.
 */
package com.ralreno.crmipd.inter.deploy.xml;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;

public class GenerateTemplate {
	/**
	 * Shared by both stylesheet generators: every xsl:* element they create is qualified with this
	 * prefix and the XSLT namespace.
	 */
	private Namespace xslNS = new Namespace("xsl","http://www.w3.org/1999/XSL/Transform");
	/*
	 * 该方法的功能是完成xml向xslt的转换
	 */
	public String generateBindXSLTFile(String xml) throws DocumentException{
		// Only the root's descendants are rewritten; the root element itself is kept and later
		// becomes the template's literal output element.
		Element root = createElement(xml);
		//遍历当前元素
		List <Element> children = root.elements();
		int chindrenSize = children.size();		
		// Filled by processElement with one xsl:variable per leaf, in depth-first order.
		List<Element> variables = new ArrayList<Element>();
		for(int i=0;i<chindrenSize;i++){
			processElement(variables,children.get(i));		
		}
		//生成xml文件
		Document doc = DocumentHelper.createDocument();
		//xsl部分
		Element newRoot = doc.addElement(new QName("stylesheet",xslNS));
		newRoot.addAttribute("version","2.0");
		newRoot.addNamespace("xs","http://www.w3.org/2001/XMLSchema");
		newRoot.addNamespace("fn","http://www.w3.org/2005/xpath-functions");
		newRoot.addNamespace("xalan","http://xml.apache.org/xalan");		
		Element output = newRoot.addElement(new QName("output",xslNS));
		output.addAttribute("method","xml");
		output.addAttribute("version","1.0");
		output.addAttribute("encoding","UTF-8");
		output.addAttribute("indent","yes");
		Element template = newRoot.addElement(new QName("template",xslNS));
		template.addAttribute("match","/");
		// Variables go in before the tree because an XSLT local variable is visible only to its
		// following siblings and their descendants, so every $parent.child reference inside root
		// must come after its declaration.
		int size = variables.size();
		for(int i=0;i<size;i++){
			template.add(variables.get(i));
		}
		// For <req><user><id/></user></req> the template ends up as the variable user.id followed
		// by <req><user><xsl:if test="$user.id != ''"><id><xsl:value-of
		// select="$user.id"/></id></xsl:if></user></req>.
		template.add(root);
		// 输出转换后xslt的内容
		StringBuffer xslt = null;
		try{
			StringWriter stringWriter = new StringWriter();
			OutputFormat format = OutputFormat.createPrettyPrint();
			format.setEncoding("UTF-8");
			XMLWriter writer = new XMLWriter(stringWriter, format);
			writer.write(doc);
			writer.close();
			xslt = stringWriter.getBuffer();			
			return xslt.toString().trim();
		}catch(Exception e){
			// Any failure while writing returns the original input string instead of a stylesheet.
			return xml;
		}		
	}
	/**
	 * 该方法的功能是完成增加xml中节点中的if选择语句
	 * @param variables
	 * @param current
	 */
	private void processElement(List variables, Element current){
		// 字段名称
		String name = current.getName();
		//遍历当前元素
		List childCurrent = current.elements();
		// 遍历该元素是否有子元素
		if(childCurrent != null && childCurrent.size() != 0){
			int c = childCurrent.size();
			Element parent = current.getParent();
			// Removing and re-adding moves the element to the end of its parent's content, behind
			// any xsl:if blocks already created for earlier siblings; its own children move with
			// it.
			parent.remove(current);
			parent.add(current);
			for(int i=0;i<c;i++){
				processElement(variables,(Element)childCurrent.get(i));
			}
		}else{
			// Leaf case: an element with no child elements; any text it holds stays in it, next to
			// the new xsl:value-of.
			Element parent = current.getParent();
			String parentName = parent.getName();
			parent.remove(current);
			//生成变量名称
			String variableName = parentName.concat(".").concat(name);
			// 增加test的if标签
			Element testIFLabel = parent.addElement(new QName("if",xslNS));
			// For parent user and leaf id the test is $user.id != '', so the leaf is output only
			// when the variable compares unequal to the empty string.
			testIFLabel.addAttribute("test","$".concat(variableName).concat(" != ''"));			
			// 增加xsl:value_of的标签
			Element valueofLabel = current.addElement(new QName("value-of",xslNS));
			valueofLabel.addAttribute("select","$".concat(variableName));
			
			// The xsl:if was appended as the parent's last child, so leaves come out in the order
			// they were processed.
			testIFLabel.add(current);
			// 增加全局静态变量
			Element variable = DocumentHelper.createElement(new QName("variable",xslNS));			
			variable.addAttribute("name", variableName);
			// The XPath uses the same dotted name, so //user.id[text()] matches elements literally
			// named user.id that have a text node, anywhere in the source.
			variable.addAttribute("select", "//".concat(parentName).concat(".").concat(name).concat("[text()]"));
			// Collected rather than inserted, because generateBindXSLTFile places all variables
			// ahead of the tree.
			variables.add(variable);
		}
	}
	/**
	 * 读取文件的内容
	 * @param fileName文件相对路径名称
	 * @return
	 * @throws IOException 
	 */
	public String readFile(String fileName) throws IOException{
		StringBuffer stringBuffer = new StringBuffer();
		BufferedReader bf = new BufferedReader(new FileReader(fileName));
		String line = "";
		// Each line is re-terminated with \n, so \r\n endings become \n and a non-empty file
		// always ends with a newline; FileReader decodes with the platform default charset.
		while((line = bf.readLine())!= null){
			stringBuffer.append(line);
			stringBuffer.append("\n");
		}
		bf.close();
		return stringBuffer.toString();
	}
	/**
	 * 将xml解析为Element对象
	 * @param xml
	 * @return
	 * @throws DocumentException 
	 */
	private Element createElement(String xml) throws DocumentException{
		// A parser that does not support one of the features below raises SAXException, which is
		// rethrown as DocumentException so callers see only one exception type.
		SAXReader reader = new SAXReader();
		try{
			// 禁止解析外部实体
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		}catch(SAXException e){
			throw new DocumentException(e);
		}
		Document document = reader.read(new StringReader(xml));
		return document.getRootElement();
	}
    /**
     * 生成xml到inter的交易配置语句
     * @param xml
     * @return
     * @throws DocumentException 
     */
    public String generateCfg(String xml) throws DocumentException{
    	// 创建根元素
    	Element root = createElement(xml);
    	// 对根元素的子元素进行遍历   
    	List children = root.elements();
    	// Returned as an empty string when the root has no child elements.
    	String cfg = "";
        if(children != null){
		   StringBuffer cfgs = new StringBuffer();
		   int s = children.size();
		   for(int i=0;i<s;i++){
			 // Each direct child starts a depth-first walk, so
			 // <req><user><id/><name/></user></req> gives req.user,user.id,user.name, with a
			 // trailing comma.
			 processElement(cfgs, (Element)children.get(i));  
		   }
		   cfg = cfgs.toString();
        }
		return cfg;
    }
    /**
     * 生成xml到inter的交易配置语句的递归调用
     * @param cfgs
     * @param current
     */
    private void processElement(StringBuffer cfgs,Element current){		 
    	Element parent = current.getParent();
    	if(parent != null){    			
			//父节点
			String parentName = parent.getName();
			//当前节点
			String currentName = current.getName();
			// Only the immediate parent's name is used, so paths such as a/x/id and b/x/id both
			// produce x.id.
			cfgs.append(parentName);
			cfgs.append(".");
			cfgs.append(currentName);
			cfgs.append(",");
			// 遍历当前元素
			List children = current.elements();
			// 遍历当前元素是否有子元素
			if(children != null){
			    // Children are appended right after their parent's entry, which gives pre-order.
			    int s = children.size();  
			    for(int i=0;i<s;i++){
				   processElement(cfgs, (Element)children.get(i));    			
			    }
			    return;
		    }
    	} 		 
    }
    /**
     * 将生成的汇聚到inter格式写到指定的文件处
     * @param CFG
     * @param filePath
     * @throws IOException 
     */
    public void writeCFG(String CFG,String filePath) throws IOException{
       // The file is created or overwritten and is encoded with the platform default charset.
       FileWriter writer = new FileWriter(new File(filePath));
       // Each comma-separated item is expected as key=value and is written as value=key, one per
       // line.
       String[] CFGs = CFG.split(",");
       int length = CFGs.length;
       for(int i=0;i<length;i++){
    	   String cfg = CFGs[i];
    	   // Empty items, such as those from two adjacent commas, are skipped.
    	   if(cfg != null && cfg.length() > 0){
    	      int index = cfg.indexOf("=");
    	      // An item without '=' gives index -1, and substring(0, -1) throws
    	      // StringIndexOutOfBoundsException; otherwise only the first '=' splits, so
    	      // user.id=UID becomes the line UID=user.id.
    	      String key = cfg.substring(0, index);
    	      String value = cfg.substring(index+1);
    	      writer.write(value.concat("=").concat(key).concat("\n"));
    	   }
       }
       writer.close();
    }
    /**
     * 将生成的xslt串写入到文件中
     * @param xslt
     * @param filePath
     * @throws IOException 
     */
    public void writeXSLT(String xslt,String filePath) throws IOException{
       FileWriter writer = new FileWriter(new File(filePath));
       writer.write(xslt);
       writer.close();
    }
    public void writeConfig(String transcode,String appid,String type,String filePath,String siteName,String url) {

    }
    //////////////////////////////////////////逆转换//////////////////////////////////////////
    /**
     * 生成从xml中提取配置项内容的xslt
     * @param cfgs
     * @return
     * @throws Exception 
     */
    public String generateUnBindXSLTFile(String cfgs) throws Exception{
    	Document document = DocumentHelper.createDocument();
		Element root = document.addElement(new QName("stylesheet", xslNS));
		root.addNamespace("fo", "http://www.w3.org/1999/XSL/Format");
		root.addNamespace("xs", "http://www.w3.org/2001/XMLSchema");
		root.addNamespace("fn", "http://www.w3.org/2005/xpath-functions");
		root.addNamespace("xalan", "http://xml.apache.org/xalan");
		root.addAttribute("version", "2.0");
		Element output = root.addElement(new QName("output", xslNS));
		// Text output, with whitespace-only text nodes stripped from every element, so only the
		// xsl:text pieces and the selected values reach the result.
		output.addAttribute("method","text");		
		Element strip_space = root.addElement(new QName("strip-space", xslNS));
		strip_space.addAttribute("elements","*");
		
		Element template = root.addElement(new QName("template",xslNS));
		template.addAttribute("match", "/");
		
		// 处理cfgs
		String[] CFGs = cfgs.split(",");
		int size = CFGs.length;		
		for(int i = 0;i<size;i++){
			String item = CFGs[i];
			if(item != null && item.length() >0){
				// As in writeCFG, an item without '=' makes substring throw.
				int index = item.indexOf("=");
				String key = item.substring(0, index);
				// The regex [.] matches a literal dot, which turns user.id into the path user/id.
				key = key.replaceAll("[.]", "/");
				String value = item.substring(index+1);
				// 添加<xsl:text>
				Element text = template.addElement(new QName("text",xslNS));
				text.addText(value.concat("="));
				// 添加<xsl:for-each>
				Element for_each = template.addElement(new QName("for-each",xslNS));
				// The leading // searches the whole source, so every matching element at any depth
				// contributes a value.
				for_each.addAttribute("select", "//".concat(key));
				// 添加<xsl:value-of>
				Element value_of = for_each.addElement(new QName("value-of",xslNS));
				value_of.addAttribute("select",".");
				// 添加<xsl:if>
				Element test_if = for_each.addElement(new QName("if",xslNS));
				// The | separator is written after every match except the last.
				test_if.addAttribute("test", "position()!=last()");
				// 添加<xsl:text>
				text = test_if.addElement(new QName("text",xslNS));
				text.addText("|");
				// Uses the raw split index, so the comma is left out only after the final array
				// entry.
				if(i != size-1){
				    // 添加<xsl:text>
				    text = template.addElement(new QName("text",xslNS));
				    text.addText(",");
				}
			}
		}
	// 输出转换后xslt的内容
    	StringBuffer xslt = null;
		StringWriter stringWriter = new StringWriter();
    	try{
			OutputFormat format = OutputFormat.createPrettyPrint();
			format.setEncoding("UTF-8");
			XMLWriter writer = new XMLWriter(stringWriter, format);
			writer.write(document);
			writer.close();
    	}catch(Exception e){
    		// On a write failure the trace is printed and whatever was written so far, possibly
    		// nothing, is returned untrimmed.
    		e.printStackTrace();
    	}
		xslt = stringWriter.getBuffer();
		stringWriter.close();
		return xslt.toString();
    }

}
