/*
 * Static helpers that convert non-ASCII chars to and from "&#x" hex references and read files or
 * streams into strings. They also fill maps from resource bundles or key=value files, and change
 * the case of keys in comma-separated key=value lists. Others escape ',', '|' and '=' as
 * references and run XSLT transforms whose output is collected into a string. The methods share no
 * state, and each transform builds a new TransformerFactory and Transformer per call.
 */
package com.ralreno.crmipd.inter.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.DocumentSource;

public class Util {

	/**
	 * Decodes "&#xHHHH;" references, taking two hex bytes as one UTF-16 char, e.g. "&#x4e2d;"
	 * gives bytes 0x4e,0x2d.
	 */
	public static String unicode2Default(String str) {
		try {

			StringBuffer buf = new StringBuffer(str);
			int index = 0;
			// Each pass rescans from the start and consumes exactly eight chars: "&#x", four hex
			// digits and one more. Any parse or bounds error returns the whole input unchanged,
			// dropping replacements already made.
			while ((index = buf.indexOf("&#x")) >= 0) {
				String first = buf.substring(index + 3, index + 5);
				String second = buf.substring(index + 5, index + 7);
				byte[] temp = new byte[2];
				temp[0] = (byte) Integer.parseInt(first, 16);
				temp[1] = (byte) Integer.parseInt(second, 16);
				
				// "unicode" names UTF-16, read big-endian when no byte order mark is present, so
				// 0x4e,0x2d gives U+4E2D.
				String tstr = new String(temp, "unicode");

				buf.delete(index, index + 8);
				buf.insert(index, tstr);
			}
			return buf.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return str;
		}

	}

	/**
	 * Escapes every char at or above 128 as "&#x" plus lowercase hex without padding, e.g. 'é'
	 * (233) gives "&#xe9;"; null gives "".
	 */
	public static String default2Unicode(String inPara) {

		if (inPara == null) {
			return "";
		}

		StringBuffer retBuffer = new StringBuffer();
		for (int i = 0; i < inPara.length(); i++) {
			char temChr = inPara.charAt(i);

			int ascChr = temChr + 0;
			if (ascChr >= 128) {
				retBuffer.append("&#x");
				retBuffer.append(Integer.toHexString(ascChr));
				retBuffer.append(";");

			} else {
				retBuffer.append(temChr);
			}
		}

		return retBuffer.toString();
	}

	/**
	 * Encodes inPara in charSet, decodes those bytes with the platform default charset, then
	 * escapes chars at or above 128 as default2Unicode does. An unknown charSet name throws.
	 */
	public static String chg2Unicode(String inPara, String charSet)
			throws UnsupportedEncodingException {

		if (inPara == null) {
			return "";

		}
		
		inPara = new String(inPara.getBytes(charSet));
		StringBuffer retBuffer = new StringBuffer();
		for (int i = 0; i < inPara.length(); i++) {
			char temChr = inPara.charAt(i);

			int ascChr = temChr + 0;
			if (ascChr >= 128) {
				retBuffer.append("&#x");
				retBuffer.append(Integer.toHexString(ascChr));
				retBuffer.append(";");

			} else {
				retBuffer.append(temChr);
			}
		}

		return retBuffer.toString();
	}

	/**
	 * Line terminators become "\n" and a final "\n" is always added.
	 */
	public static String readFile(String fileName) throws IOException {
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
	 * Same as the file version but uses the platform default charset; the stream is closed when
	 * the reader closes.
	 */
	public static String readFile(InputStream ins) throws IOException {
		StringBuffer stringBuffer = new StringBuffer();
		BufferedReader bf = new BufferedReader(new InputStreamReader(ins));
		String line = "";
		while ((line = bf.readLine()) != null) {
			stringBuffer.append(line);
			stringBuffer.append("\n");
		}
		bf.close();
		return stringBuffer.toString();
	}

	/**
	 * An invalid or null pattern throws a RuntimeException and gives ""; "yyyyMMdd" gives an
	 * eight-digit date.
	 */
	public static String getCurrentDate(String format){
		try{
		SimpleDateFormat  formatter   = new  SimpleDateFormat   (format);
		return formatter.format(new Date());
	    }catch(RuntimeException e){
	    	return "";
	    }
	}

	/**
	 * Copies every key of the named bundle into a new HashMap, including keys inherited from
	 * parent bundles.
	 */
	public static HashMap getHashMap(String resourceFileName) {
		HashMap map = new HashMap();
		ResourceBundle bundle = ResourceBundle.getBundle(resourceFileName);
		Enumeration enumer = bundle.getKeys();
		while (enumer.hasMoreElements()) {
			String key = (String) enumer.nextElement();
			String value = bundle.getString(key);
			map.put(key, value);
		}
		return map;
	}

	/**
	 * Same copy, but into the caller's map; keys already present are overwritten by the bundle's
	 * values.
	 */
	public static void setMap(String resourceFileName, Map map) {

		ResourceBundle bundle = ResourceBundle.getBundle(resourceFileName);
		Enumeration enumer = bundle.getKeys();
		while (enumer.hasMoreElements()) {
			String key = (String) enumer.nextElement();
			String value = bundle.getString(key);
			map.put(key, value);
		}

	}

	/**
	 * Reads key=value lines, skipping lines that are blank or start with "#" after trimming. The
	 * split is at the first "=", so "a = b=c" stores key "a" with value "b=c". A line with no key
	 * before "=" or with no "=" at all is skipped, and a later duplicate key replaces the earlier
	 * one.
	 */
	public static void loadFromFile(String fileName, Map map)
			throws IOException {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(new File(fileName)));
			String line = reader.readLine();
			while (line != null) {

				if (line.trim().equals("") || line.trim().startsWith("#")) {

				} else {
					int equalIndex = line.indexOf("=");
					if (equalIndex > 0) {
						String key = line.substring(0, equalIndex).trim();
						String value = line.substring(equalIndex + 1).trim();
						map.put(key, value);
					}

				}
				line = reader.readLine();
			}
			reader.close();
		} catch (IOException ioe) {
			throw ioe;
		}

	}

	/**
	 * Changes the case of the text before the first "=" in each comma-separated item, keeps the
	 * rest and drops blank items. With true, "Name=Ab,,ID=1" gives "name=Ab,id=1". Every non-blank
	 * item must contain "=", since substring(0, -1) throws otherwise.
	 */
	public static String ignoreCase(String mml, boolean isLowerCase) {
		StringBuffer mmlBuffer = new StringBuffer(mml.length());
		String[] items = mml.split(",");
		int size = items.length;
		for (int index = 0; index < size; index++) {
			String item = items[index];
			if (!"".equals(item.trim())) {
				int position = item.indexOf("=");
				if (isLowerCase) {
					mmlBuffer.append(item.substring(0, position).toLowerCase());
				} else {
					mmlBuffer.append(item.substring(0, position).toUpperCase());
				}
				mmlBuffer.append(item.substring(position));
				mmlBuffer.append(",");
			}
		}

		// Removes the trailing comma; an empty result has none.
		int length = mmlBuffer.length() - 1;

		if (length >= 0 && mmlBuffer.lastIndexOf(",") == length) {
			mmlBuffer.deleteCharAt(length);
		}

		return mmlBuffer.toString();
	}

	public void escapeSequences(Document doc){
		
	}
	
	public void escapeSequences(Element element){
		
	}
	
	/**
	 * Applies the XSLT stylesheet read from is to the XML file at path xml and returns the output
	 * as a string.
	 */
	public static String transform(InputStream is,String xml)throws TransformerException{
		File xmlFile = new File(xml);

		StringWriter sw = new StringWriter();
		Source xmlSource = new StreamSource(xmlFile);
		Source xsltSource = new StreamSource(is);

		Result result = new StreamResult(sw);
		TransformerFactory transFact = TransformerFactory.newInstance();

		Transformer trans = transFact.newTransformer(xsltSource);
		trans.transform(xmlSource, result);
		return sw.getBuffer().toString();
	}
	
	/**
	 * Same transform, with both the stylesheet and the XML given as file paths.
	 */
	public static String transform(String xsltPath, String xml) throws TransformerException {
		File xmlFile = new File(xml);
		File xsltFile = new File(xsltPath);

		StringWriter sw = new StringWriter();
		Source xmlSource = new StreamSource(xmlFile);
		Source xsltSource = new StreamSource(xsltFile);

		Result result = new StreamResult(sw);
		TransformerFactory transFact = TransformerFactory.newInstance();

		Transformer trans = transFact.newTransformer(xsltSource);
		trans.transform(xmlSource, result);
		return sw.getBuffer().toString();
	}
	
	public static String transform(String xsltPath,Element element) throws TransformerException{
		// The stylesheet is loaded from the classpath by the system class loader, and the dom4j
		// element is wrapped as the transform's source.
		InputStream is = ClassLoader.getSystemResourceAsStream(xsltPath);
		
		StringWriter strWriter = new StringWriter();

		Source xmlSource = new DocumentSource(element);
		Source xsltSource = new StreamSource(is);

		Result result = new StreamResult(strWriter);
		TransformerFactory transFact = TransformerFactory.newInstance();

		Transformer trans = transFact.newTransformer(xsltSource);
		trans.transform(xmlSource, result);
		return strWriter.getBuffer().toString();
	}
	
	/**
	 * Replaces each ',', '|' and '=' with its hex reference, printing the text after each step to
	 * standard output. For example, "a=b,c|d" becomes "a&#x3D;b&#x2C;c&#x7C;d".
	 */
	public static String escapeSequences(String xml){
		//',' '|' '='
		System.out.println(xml);
		xml=xml.replaceAll(",", "&#x2C;");
		
		System.out.println(xml);
		// The pipe is escaped because replaceAll takes a regular expression, where a bare "|"
		// matches the empty string.
		xml=xml.replaceAll("\\|", "&#x7C;");
		System.out.println(xml);
		xml=xml.replaceAll("=", "&#x3D;");
		System.out.println("+++++\n"+xml);
		return xml;
		
	}
	
	/**
	 * Runs the path-based transform on fixed stylesheet and XML paths and prints the result.
	 */
	public static void main(String[] args) throws Exception{
		String xsltFile = "E:\\workspace\\MyEclipse 6.5\\xroad\\bin\\com\\ralreno\\crmipd\\inter\\deploy\\tcp\\xslt\\Encoder.xslt";
		String xmlFile = "F:\\工作资料\\项目文档\\示例客户 应用集成平台20090110-20090320\\protocol.xml";
		
		try {
			String java = transform(xsltFile,xmlFile);
			System.out.println(java );
			
		} catch (TransformerException e) {
			
			e.printStackTrace();
		}
	}
}
