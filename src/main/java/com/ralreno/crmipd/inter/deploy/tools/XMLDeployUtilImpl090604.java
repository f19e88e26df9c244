/*
 * Converts a sample XML document into XSLT stylesheets and dotted path lists with dom4j.
 * generateCfg emits a "parent.child," entry for each element below the root, in pre-order.
 * generateBindXSLTFile mutates the parsed tree so every leaf prints an xsl:variable through xsl:if
 * and xsl:value-of, then nests that tree in a match="/" template after the variables.
 * generateUnBindXSLTFile produces a text-output stylesheet from "path=name" pairs. The List and
 * StringBuffer overloads of processElement are independent recursions that serve the bind and the
 * cfg paths.
 */
package com.ralreno.crmipd.inter.deploy.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public class XMLDeployUtilImpl090604 implements XMLDeployUtil {

	public String generateBindXSLTFile(String xml) throws DocumentException {
		// Parsing here yields a tree that processElement changes in place; the root stays as
		// literal output once it is moved into the template.
		Element root = this.createElement(xml);

		List children = root.elements();
		int childrenSize = children.size();

		// Filled with one xsl:variable per leaf, in the order the depth-first walk reaches them.
		List variables = new ArrayList();
		for (int i = 0; i < childrenSize; i++)
			processElement(variables, (Element) children.get(i));

		Document doc = DocumentHelper.createDocument();
		Element newRoot = doc.addElement(new QName("xsl:stylesheet"));

		newRoot.addAttribute("version", "2.0");

		newRoot.addNamespace("xsl", "http://www.w3.org/1999/XSL/Transform");
		newRoot.addNamespace("xs", "http://www.w3.org/2001/XMLSchema");
		newRoot.addNamespace("fn", "http://www.w3.org/2005/xpath-functions");
		newRoot.addNamespace("xalan", "http://xml.apache.org/xalan");

		Element output = newRoot.addElement(new QName("xsl:output"));
		output.addAttribute("method", "xml");
		output.addAttribute("version", "1.0");
		output.addAttribute("encoding", "UTF-8");
		output.addAttribute("indent", "yes");

		Element template = newRoot.addElement(new QName("xsl:template"));
		template.addAttribute("match", "/");

		// Declaring the variables ahead of the rewritten root keeps each $parent.child use after
		// its definition.
		int variableSize = variables.size();
		for (int i = 0; i < variableSize; i++) {
			template.add((Element) variables.get(i));
		}
		template.add(root);

		// On any serialization exception nothing is reported and the original xml string is
		// returned.
		try {
			StringWriter stringWriter = new StringWriter();
			OutputFormat format = OutputFormat.createPrettyPrint();
			format.setEncoding("UTF-8");
			XMLWriter writer = new XMLWriter(stringWriter, format);
			writer.write(doc);
			writer.close();

			StringBuffer xslt = stringWriter.getBuffer();
			return xslt.toString().trim();
		} catch (Exception e) {

		}

		return xml;
	}

    // leaf elements are wrapped in xsl:if/xsl:value-of and get a matching xsl:variable
    private void processElement(List variables, Element current) {
        // Example: leaf <id> inside <body> is wrapped as <xsl:if test="$body.id != ''"><id>…
        // <xsl:value-of select="$body.id"/></id></xsl:if>, with a variable selecting
        // "//body.id[text()]".
        String name = current.getName();
        List children = current.elements();

        if ((children != null) && (children.size() != 0)) {
            int childrenSize = children.size();

            // A non-leaf is re-appended to its parent, and a leaf is replaced by an xsl:if
            // appended at the end, so processing siblings in sequence restores their order.
            Element parent = current.getParent();
            parent.remove(current);
            parent.add(current);

            for (int i = 0; i < childrenSize; i++) {
                processElement(variables, (Element) children.get(i));
            }
        } else {
            Element parent = current.getParent();
            String parentName = parent.getName();
            parent.remove(current);

            //		variable define;
            String variableName = parentName.concat(".").concat(name);

            Element testIFLabel = parent.addElement("if");
            testIFLabel.setQName(new QName("xsl:if"));
            testIFLabel.addAttribute("test",
                "$".concat(variableName).concat(" != ''"));

            // The value-of follows the leaf's existing text, and the leaf is then moved under the
            // xsl:if.
            Element valueofLabel = current.addElement("value-of");
            valueofLabel.setQName(new QName("xsl:value-of"));
            valueofLabel.addAttribute("select", "$".concat(variableName));

            testIFLabel.add(current);

            // Not yet attached to any document, so the template can adopt it.
            Element variable = DocumentHelper.createElement(new QName(
                        "xsl:variable"));
            variable.addAttribute("name", variableName);
            variable.addAttribute("select",
                "//".concat(parentName).concat(".").concat(name)
                    .concat("[text()]"));
            variables.add(variable);
        }
    }

    /**
     * Uses the platform default charset and appends "\n" after each line read, including the last.
     */
    public String readFile(String fileName) throws IOException {
        // read soap xml template
        StringBuffer stringBuffer = new StringBuffer();
        BufferedReader bf = new BufferedReader(new FileReader(fileName));
        String line = "";

        while ((line = bf.readLine()) != null) {
            stringBuffer.append(line);
            stringBuffer.append("\n");
        }
        bf.close();

        return stringBuffer.toString();
    }

    /**
     * A malformed xml string makes parseText throw DocumentException.
     */
    private Element createElement(String xml) throws DocumentException {
        Document document = DocumentHelper.parseText(xml);
        return document.getRootElement();
    }

    /**
     * Example: <r><x><y/></x></r> gives "r.x,x.y,". The root is left out, each entry has a
     * trailing comma, and an empty root gives "".
     */
    public String generateCfg(String xml) throws DocumentException {
        Element root = this.createElement(xml);

        List children = root.elements();
        if (children != null) {
            StringBuffer cfgs = new StringBuffer();

            int childrenSize = children.size();
            for (int i = 0; i < childrenSize; i++) {
                processElement(cfgs, (Element) children.get(i));
            }

            return cfgs.toString();
        }

        return "";
    }

    /**
     * Pre-order: an element's own entry comes before any entry for its children, and an empty
     * child list stops the recursion.
     */
    private void processElement(StringBuffer cfgs, Element current) {
        Element parent = current.getParent();

        if (parent != null) {
            String parentName = parent.getName();
            String currentName = current.getName();

            cfgs.append(parentName);
            cfgs.append(".");
            cfgs.append(currentName);
            cfgs.append(",");

            List children = current.elements();
            if (children != null) {
                int childrenSize = children.size();
                for (int i = 0; i < childrenSize; i++) {
                    processElement(cfgs, (Element) children.get(i));
                }

                return;
            }
        }
    }

    /**
     * Every non-empty item must contain "="; pairs are written reversed, one per line.
     */
    public void writeCFG(String CFG, String filePath) throws IOException {
        // Overwrites any existing file at filePath, using the platform default charset.
        FileWriter writer = new FileWriter(new File(filePath));
        String[] CFGs = CFG.split(",");

        for (String cfg : CFGs) {
            if ((cfg != null) && (cfg.length() > 0)) {
                int index = cfg.indexOf("=");
                String key = cfg.substring(0, index);
                String value = cfg.substring(index + 1);

                // For example, "body.id=id" becomes the line "id=body.id".
                writer.write(value.concat("=").concat(key).concat("\n"));
            }
        }

        writer.close();
    }

    public void writeXSLT(String xslt, String filePath) throws IOException {
        FileWriter writer = new FileWriter(new File(filePath));
        writer.write(xslt);
        writer.close();
    }

	/**
	 * Empty body: nothing is written and every argument is ignored.
	 */
	public void writeConfig(String transcode, String appid,String type, String filePath, String siteName, String url) {
	}
    
	/**
	 * A non-empty item without "=" makes substring(0, -1) throw. Example: "body.id=id" yields
	 * "id=" then every //body/id value separated by "|", so values 7 and 9 give "id=7|9"; items
	 * are joined by ",".
	 */
	public String generateUnBindXSLTFile(String cfgs) throws Exception
	{
		Document document = DocumentHelper.createDocument();

        Element root = document.addElement(new QName("xsl:stylesheet"));
        root.addNamespace("xsl", "http://www.w3.org/1999/XSL/Transform");
        root.addNamespace("fo", "http://www.w3.org/1999/XSL/Format");
        root.addNamespace("xs", "http://www.w3.org/2001/XMLSchema");
        root.addNamespace("fn", "http://www.w3.org/2005/xpath-functions");
        root.addNamespace("xalan", "http://xml.apache.org/xalan");
        root.addAttribute("version", "2.0");

        Element output = root.addElement(new QName("xsl:output"));
        output.addAttribute("method", "text");
		
        // Stripping whitespace-only nodes keeps source indentation out of the text result.
        Element strip_space = root.addElement(new QName("xsl:strip-space"));
        strip_space.addAttribute("elements", "*");
        
        Element template = root.addElement(new QName("xsl:template"));
        template.addAttribute("match", "/");
        
        String[] CFGs = cfgs.split(",");
        
        int size = CFGs.length;
        for( int i=0 ; i<size ; i++ )
        {
        	String item = CFGs[i];
            if ((item != null) && (item.length() > 0)) {
                int index = item.indexOf("=");
                String key = item.substring(0, index);
                // The regex "[.]" matches a literal dot, so "body.id" becomes the path "body/id".
                key = key.replaceAll("[.]", "/");
                String value = item.substring(index + 1);
                
    			Element text = template.addElement(new QName("xsl:text"));
    			text.addText(value.concat("="));    			
    			
    			Element for_each = template.addElement(new QName("xsl:for-each"));
    			for_each.addAttribute("select", "//".concat(key));
    			
    			Element value_of = for_each.addElement(new QName("xsl:value-of"));
    			value_of.addAttribute("select", ".");
    			
    			// The "|" separator is skipped for the final match.
    			Element test_if = for_each.addElement(new QName("xsl:if"));
    			test_if.addAttribute("test", "position()!=last()");
    			text = test_if.addElement(new QName("xsl:text"));
    			text.addText("|");
    			
    			// The comma is based on the array index; since split removed trailing empty items,
    			// the last one written has no comma after it.
    			if( i!=size-1 )
    			{
	    			text = template.addElement("xsl:text");
	    			text.addText(",");	
    			}
            }
        }
        StringWriter stringWriter = new StringWriter();
        // A failure here prints its stack trace, and the partially written buffer is still
        // returned.
        try {
            OutputFormat format = OutputFormat.createPrettyPrint();
            format.setEncoding("UTF-8");

            XMLWriter writer = new XMLWriter(stringWriter, format);
            writer.write(document);
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        StringBuffer xslt = stringWriter.getBuffer();
        stringWriter.close();
        return xslt.toString();
	}
}
