/*
 * Converts between comma-separated name=value messages (called MML here) and XML, using
 * per-configuration XSLT transformers and name maps held by an AdapterCacheManager.
 * transformMML2XML builds a raw command element from the MML through transformMML2RawXML, then
 * runs that configuration's XSLT through transformXML2MML. processXML2MML and processMML2XML
 * handle a channel's XML nodes. Each one pulls a node's items out of the message, converts them
 * under the configuration name transactionName_nodeName with isServer false, and splices the
 * result back onto the remaining items. All methods are static and keep no state of their own.
 */
package com.ralreno.crmipd.inter.adapter;

import com.ralreno.crmipd.inter.exception.ModelNotFoundException;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 实现XLST转换
 *
 */
public class XMLTransformer {

  /**
   * 通用对象转换
   * @param register AdapterCacheManager
   * @param messageFrom String 要转换的xml
   * @return 转换后的xml
   * @throws TransformerException
   * @throws IOException
   */
  public static String commonProcess(AdapterCacheManager register,
                                     String messageFrom) throws
      TransformerException, IOException {
    Source xmlSource = new StreamSource(new StringReader(messageFrom));
    StringWriter writer = new StringWriter();
    Result result = new StreamResult(writer);
    // Unlike transformXML2MML, no configuration name is used here; the transformer comes from the
    // register's common entry.
    Transformer trans = register.getCommonRegister().newTransformer();
    trans.transform(xmlSource, result);
    String transcode = writer.getBuffer().toString();
    writer.close();
    return transcode;
  }

  /**
   * 执行XML到MML的转换
   * @param register AdapterCacheManager
   * @param cfgName String
   * @param messageFrom String
   * @param isServer boolean
   * @throws TransformerException
   * @throws ModelNotFoundException
   * @return String
   */
  public static String transformXML2MML(AdapterCacheManager register,
                                        String cfgName, String messageFrom,
                                        boolean isServer) throws
      TransformerException, ModelNotFoundException{
    // Trimming matters because an XML declaration must be the very first thing in the input, and
    // leading whitespace before it would make the parse fail.
    Source xmlSource = new StreamSource(new StringReader(messageFrom.trim()));
    StringWriter writer = new StringWriter();
    Result result = new StreamResult(writer);

    try {
      //通过XSLTTransformer来转换xml
      Transformer trans = register.getXSLTTransformer(cfgName, isServer);

      trans.transform(xmlSource, result);

      return writer.getBuffer().toString();
    }
    catch (TransformerConfigurationException e) {
      throw e;
    }
    catch (TransformerException e) {
      throw e;
    }
    catch (ModelNotFoundException e) {
      throw e;
    }
  }

  /**
   * 转换MML为 XML
   * @param register AdapterCacheManager
   * @param cfgName String
   * @param messageTo String
   * @param isServer boolean
   * @return String
   * @throws Exception
   */
  public static String transformMML2XML(AdapterCacheManager register,
                                        String cfgName,
                                        String messageTo,
                                        boolean isServer)
      throws Exception {
    // A null message or configuration name yields an empty string rather than an exception.
    if (messageTo == null || cfgName == null) {
      return "";
    }
    // Only one trailing semicolon is removed: "A=1,B=2;" becomes "A=1,B=2", while "A=1;;" becomes
    // "A=1;" and the last value is "1;".
    if (messageTo.endsWith(AdapterConfiguration.SEMICOLON)) {
      messageTo = messageTo.substring(0, messageTo.length() - 1);
    }
    try {
      String _xml = transformMML2RawXML(register, cfgName, messageTo, isServer);
      // Parsing and then serializing only the root element gives the command XML without an XML
      // declaration, before it goes through the configuration's XSLT.
      Document doc = DocumentHelper.parseText(_xml);
      Element root = doc.getRootElement();
      _xml = root.asXML();
      if (!_xml.equals("")) {
        // The XSLT for cfgName turns the raw command XML into the result, and its exceptions pass
        // to the caller unchanged.
        return transformXML2MML(register, cfgName, _xml, isServer);
      }
    }
    catch (Exception e) {
      throw e;
    }
    return "";
  }

  /**
   * 将原始的MML缓存信息转换为原始的XML(未配置的属性将被舍弃)
   * @param register AdapterCacheManager
   * @param cfgName String
   * @param messageTo String
   * @param isServer boolean
   * @throws Exception
   * @return String
   *
   */
  private static String transformMML2RawXML(AdapterCacheManager register,
      String cfgName, String messageTo,
      boolean isServer) throws Exception {
    try {
      // The map takes an MML item name to the element name used in the raw XML, and items whose
      // names are missing from it are dropped.
      Map transformer = register.getCFGTransformer(cfgName, isServer);

      Element root = DocumentHelper.createElement("command");

      // Items are split on commas and each must hold '='. The name is the text before the first
      // '=', untrimmed, so "A =1" looks up "A " in the map, and the value keeps any later '='
      // characters.
      String[] items = messageTo.split("[,]");
      for (int i = 0; i < items.length; i++) {
        String temp = items[i].trim();
        if (!temp.equals("")) {
          int index = temp.indexOf('=');
          if (index != -1) {
          String name = temp.substring(0, index);
          //将存在MML中的多值属性提取出来
          int multNode = name.indexOf(".");
          String mult = null;
          // A dot after the first character marks a multi-valued item: "ADDR.2=x" becomes name
          // "ADDR" and id "2", which gives <addr id="2">x</addr> if the map sends ADDR to addr. A
          // leading dot stays part of the name.
          if (multNode > 0) {
            mult = name.substring(multNode + 1);
            name = name.substring(0, multNode);
          }
          name = (String) transformer.get(name);
          String value = temp.substring(index + 1);
          if (name != null) {
            Element node = root.addElement(name);
            if (mult != null) {
              node.addAttribute("id", mult);
            }
            // dom4j escapes the text when asXML serializes it, so values may contain '<' or '&'.
            node.addText(value);
          }
          }
        }
      }
      return root.asXML();
    }
    catch (Exception e) {
      throw e;
    }
  }

  /**
   * 用xslt处理xml2mml
   * @param register AdapterCacheManager
   * @param transactionName String
   * @param mml String
   * @throws ModelNotFoundException
   * @return String
   * @throws TransformerException
   */
  public static String processXML2MML(AdapterCacheManager register,
                                      String transactionName, String mml) throws
      ModelNotFoundException, TransformerException {
    // When there is no channel, the channel has no XML nodes, or no node belongs to this
    // transaction, the message is returned unchanged.
    AdapterCacheManager.Channel channel = register.getChannel(transactionName);
    if (channel == null) {
      return mml;
    }
    List nodes = channel.getXmlNodes();
    int nodesSize = 0;
    // 处理转交易的情况
    if(nodes != null) {
      nodesSize = nodes.size();
      boolean hasNode = false;
      for(int a=0;a<nodesSize;a++) {
        AdapterCacheManager.XmlNode xmlNode = (AdapterCacheManager.XmlNode)nodes.get(a);
        String name = xmlNode.getTransactionName();
        if(name.equals(transactionName)) {
          hasNode = true;
          break;
        }
      }
      if(!hasNode) {
        return mml;
      }
    } else {
      return mml;
    }
    // Every XML node of the channel is processed, not only the one whose transaction name matched,
    // and each pass works on the message the previous pass produced.
    for (int i = 0; i < nodesSize; i++) {
      if(!mml.endsWith(",")) {
        mml = mml.concat(",");
      }
      String[] mmls = mml.split(",");
      int mmlsSize = mmls.length;
      AdapterCacheManager.XmlNode node = (AdapterCacheManager.XmlNode) nodes.get(i);
      String name = node.getName();
      String nodeName = transactionName.concat("_").concat(name);
      String oldMML = "";
      String newMML = "";
      for(int a=0;a<mmlsSize;a++) {
        String item = mmls[a];
        int index = item.indexOf("=");
        // Items with no '=' or with an empty name are dropped from the message entirely.
        if (index > 0) { //键名非空
          String itemName = item.substring(0,index).trim();
          // When the node's item appears more than once, the last value wins.
          if(itemName.equals(name.trim())) {
            if((index) < item.length()) {
              newMML = item.substring(index+1);
            }
          } else {
            // A repeated item is kept once; an item is matched whole, not as a substring.
            if(",".concat(oldMML).indexOf(",".concat(item).concat(",")) == -1) {
              oldMML = oldMML.concat(item).concat(",");
            }
          }
        }
      }
      // Example: mml "A=1,INFO=<x/>" with node INFO and transaction T1 gives oldMML "A=1," and
      // newMML "<x/>", which the XSLT for T1_INFO converts, so the message becomes "A=1," followed
      // by that output. If the node's item is absent, the message is just the kept items.
      newMML = "".equals(newMML) ? newMML : transformXML2MML(register,nodeName,newMML,false);
      mml = oldMML.concat(newMML);
    }
    return mml;
  }
  
  /**
   * @param register AdapterCacheManager
   * @param transactionName String
   * @param mml String
   * @return String
   * @throws Exception
   */
  public static String processMML2XML(AdapterCacheManager register,
                                      String transactionName, String mml) throws
      Exception {
    AdapterCacheManager.Channel channel = register.getChannel(transactionName);
    if (channel == null) {
      return mml;
    }
    List nodes = channel.getXmlNodes();
    // 处理转交易的情况
    if(nodes != null) {
      int nodesSize = nodes.size();
      boolean hasNode = false;
      for(int a=0;a<nodesSize;a++) {
        AdapterCacheManager.XmlNode xmlNode = (AdapterCacheManager.XmlNode)nodes.get(a);
        String name = xmlNode.getTransactionName();
        if(name.equals(transactionName)) {
          hasNode = true;
          break;
        }
      }
      if(!hasNode) {
        return mml;
      }
    } else {
      return mml;
    }
    
    // For each node, its config string lists, separated by commas, the item names that belong to
    // that node.
    for (int i = 0; i < nodes.size(); i++) {
      AdapterCacheManager.XmlNode node = (AdapterCacheManager.XmlNode) nodes.get(i);
      String[] mmls = mml.split(",");
      String config = node.getConfig();
      String[] configs = config.split(",");
      String name = node.getName();
      int nodeSize = configs.length;
      String oldMML = "";
      String newMML = "";
      // The outer loop runs over config names, so matched items are gathered in config order
      // rather than message order, and a name listed twice in config takes its items twice.
      for(int a=0;a<nodeSize;a++) {
        String oneConfig = configs[a];
        int mmlsSize = mmls.length;
        for (int b = 0; b < mmlsSize; b++) {
          String temp = mmls[b];
          int index = temp.indexOf("=");
          // An item without '=' is taken whole as its name.
          String itemName = index < 0 ? temp.trim() : temp.substring(0, index).trim();
          if (itemName.equals(oneConfig)) {
            newMML = newMML.concat(temp).concat(",");
          }
          else {
            // Items claimed by another config name stay out; the rest are kept once, matched
            // whole as in processXML2MML.
            if(!Arrays.asList(configs).contains(itemName)
                && ",".concat(oldMML).indexOf(",".concat(temp).concat(",")) == -1) {
              oldMML = oldMML.concat(temp).concat(",");
            }
          }
        }
      }
      String nodename = transactionName.concat("_").concat(name);
      String nodeXML = transformMML2XML(register, nodename, newMML, false);
        // Parsing checks that the converted output is well-formed XML, and a parse failure leaves
        // the method as an exception.
        Document doc = DocumentHelper.parseText(nodeXML);
        nodeXML = doc.asXML();
      // Example: mml "A=1,B=2,C=3" with config "B,C", node INFO and transaction T1 gives newMML
      // "B=2,C=3," and oldMML "A=1,". The node's items go through transformMML2XML under T1_INFO,
      // and the message becomes "A=1,INFO=" plus that XML, now with an XML declaration because
      // doc.asXML serializes the whole document.
      mml = oldMML.concat(name).concat("=").concat(nodeXML);
    }
    return mml;
  }

  /**
   * @param args String[]
   */
  public static void main(String[] args) {}

}
