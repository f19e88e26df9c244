/*
 * Turns a WSDL file into the artifacts a SOAP adapter needs, then writes them into a web
 * application's config tree. processWSDL parses the WSDL with dom4j and fills four shared instance
 * maps (message parts, element children, attributes, min/maxOccurs). generateBindXSLT and
 * generateCSV then read those maps to build, per operation, a bind XSLT that wraps the output in a
 * SOAP envelope, two CSV lists of element paths, and the quoted soapAction. generateFiles writes
 * the XSLT and .cfg files under config/cache, and deploy appends matching lookup entries to the
 * property files under config/common. The maps and targetNamespace are only ever added to or
 * overwritten, never cleared, so a second WSDL processed by the same instance sees the first one's
 * entries.
 */
package com.ralreno.crmipd.inter.deploy.tools;

import com.ralreno.crmipd.inter.adapter.AdapterConfiguration;
import com.ralreno.crmipd.inter.util.ConfigUtil;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * The deployment tool implementation for the platform. Before this logic can
 * execute normally, you need configuration the following key: RemoteFtpPath -
 * remote web application's physical path.
 */
public class WebServiceDeployUtilImpl implements WebServiceDeployUtil {
    // Delimiter of list items in config strings.
    private String default_delimiter = ",";

    // Delimiter between a parent element name and a child element name.
    private String pc_delimiter = ".";

    // This value will use combine more than one attribute into a value.
    private String line_delieiter = "|";

    // The temporary variable prefix flag.(Use xalan extension function)
    private String variable_prefix = "_";

    /**
     * writeFile appends only when its mode equals this exact string; any other mode, including "",
     * truncates the file.
     */
    private String append_mode = "append";

    // The config item file name suffix.
    private String MMLCache_File_suffix = ".cfg";

    // The XSLT file name suffix.
    private String XSLTCache_File_suffix = ".xslt";

    // Key is message name, value is its part element names.
    private Map messagesMap = new HashMap();

    // Key is element name, value is its attribute names joined by line_delieiter.
    private Map attributesMap = new HashMap();

    // The element restriction map. Key is element name, value is array with 2
    // elements.First for minOccurs,second for maxOccurs.
    private Map restrictionMap = new HashMap();

    // Key is element name, value is it's children elements.
    private Map typesMap = new HashMap();

    /**
     * Literal SOAP 1.1 envelope start placed inside the bind template. The variable declarations
     * are emitted before it, so they sit at the top of the template ahead of the literal output.
     */
    private String soapHeader = "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><SOAP-ENV:Body>";

    private String soapFoot = "</SOAP-ENV:Body></SOAP-ENV:Envelope>";

    /**
     * Opens the stylesheet for both bind and unbind output. It declares the xalan prefix that the
     * tokenize variables from generateTokenizeLabel depend on.
     */
    private String xsltHeader = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><xsl:stylesheet version=\"2.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" xmlns:fn=\"http://www.w3.org/2005/xpath-functions\" xmlns:xalan=\"http://xml.apache.org/xalan\">";

    /**
     * Bind stylesheets produce XML, and this opens their single template matching the document
     * root.
     */
    private String xsltXMLHeader = "<xsl:output method=\"xml\" version=\"1.0\" encoding=\"UTF-8\" indent=\"no\"/><xsl:strip-space elements=\"*\"/><xsl:template match=\"/\">";

    /**
     * Unbind stylesheets produce plain "KEY=v1|v2,..." text instead of XML.
     */
    private String xsltTextHeader = "<xsl:output method=\"text\"/><xsl:strip-space elements=\"*\"/><xsl:template match=\"/\">";

    /**
     * Closes the template opened by either output header and then the stylesheet itself.
     */
    private String xsltFoot = "\n   </xsl:template>\n</xsl:stylesheet>";

    /**
     * Empty until generateTypes runs, after which it holds an attribute string of the form `
     * xmlns:macl="<schema targetNamespace>"`. processWSDL splices it into the first start tag of
     * each bind body.
     */
    private String targetNamespace = "";

    /**
     * The four prefixes name both the cache files and their property keys. generateFiles and
     * deploy pick them by side, so their choices must stay in step.
     */
    private String serverReq = AdapterConfiguration.SERVER_REQ_PREFIX;

    private String serverRsp = AdapterConfiguration.SERVER_RSP_PREFIX;

    private String clientReq = AdapterConfiguration.CLIENT_REQ_PREFIX;

    private String clientRsp = AdapterConfiguration.CLIENT_RSP_PREFIX;

    /**
     * Reverses the first three entries of the String array stored under transcode. With an array
     * from processWSDL ({bindXSLT, bindCSV, unBindCSV, soapAction}) the result is {unBindCSV,
     * bindCSV, bindXSLT}. An unknown transcode gives a NullPointerException, and an array shorter
     * than three gives an index error.
     */
    public String[] configItem(String transcode, Map methodsMap, boolean isServerSide) throws Exception {

        String[] CSVs = new String[3];
        String[] info = (String[]) methodsMap.get(transcode);
        CSVs[0] = info[2];
        CSVs[1] = info[1];
        CSVs[2] = info[0];
        return CSVs;

    }

    /**
     * File names are prefix + csv + "_" + transcode. For csv "CRM", transcode "Q01" on the server
     * side, this writes clientReq+"CRM_Q01.xslt", clientRsp+"CRM_Q01.xslt" and
     * clientRsp+"CRM_Q01.cfg". These are the same names deploy records in the property files.
     */
    public void generateFiles(String pareserXSLT, String bindXSLT, String configContent,
            String csv, String transcode, boolean isServerSide) throws Exception {
        String dirPath = getConfig("RemoteFtpPath");

        // A path containing "/" gets "config/cache/" with a separator added only if missing, so
        // "/opt/web" becomes "/opt/web/config/cache/". Otherwise a backslash after the first
        // character selects the Windows form. A path matching neither case is used unchanged, and
        // a null config value fails here.
        if (dirPath.indexOf("/") >= 0) {
            if (!dirPath.endsWith("/")) {
                dirPath = dirPath.concat("/config/cache/");
            } else {
                dirPath = dirPath.concat("config/cache/");
            }
        } else if (dirPath.indexOf("\\") > 0) {
            if (!dirPath.endsWith("\\")) {
                dirPath = dirPath.concat("\\config\\cache\\");
            } else {
                dirPath = dirPath.concat("config\\cache\\");
            }
        }

        String parserProfix = "";
        String bindProfix = "";

        // On the server side the parser reads the client request and the bind builds the client
        // response. On the client side the parser reads the server response and the bind builds
        // the server request.
        if (isServerSide) {
            parserProfix = clientReq;
            bindProfix = clientRsp;
        } else {
            parserProfix = serverRsp;
            bindProfix = serverReq;
        }

        String commonFileName = csv.concat("_").concat(transcode);
        String parserFileName = dirPath.concat(parserProfix).concat(commonFileName);
        String bindFileName = dirPath.concat(bindProfix).concat(commonFileName);

        // The mode "" makes both XSLT writes overwrite any existing file.
        writeFile(pareserXSLT, parserFileName.concat(XSLTCache_File_suffix), "");
        writeFile(bindXSLT, bindFileName.concat(XSLTCache_File_suffix), "");
        // The .cfg takes the bind prefix, which matches the cfgItem key deploy writes for the same
        // side.
        writerConfigFile(configContent, bindFileName.concat(MMLCache_File_suffix));

    }

    /**
     * Appends three cache entries per transcode: two lines to XSLTCache.properties and one to
     * MMLCache.properties. For csv "CRM" and servicesName "Q01,Q02" on the server side, XSLTCache
     * gets clientReq+"CRM_Q01="+clientReq+"CRM_Q01.xslt" and the matching response line for each
     * code. Because the files are opened in append mode, deploying the same service twice writes
     * duplicate lines.
     */
    public void deploy(String servicesName, String csv, boolean isServerSide) throws Exception {
        // 一些生成cache生成过程
        String dirPath = getConfig("RemoteFtpPath");

        // Same separator handling as generateFiles, but the target is the config/common directory.
        if (dirPath.indexOf("/") >= 0) {
            if (!dirPath.endsWith("/")) {
                dirPath = dirPath.concat("/config/common/");
            } else {
                dirPath = dirPath.concat("config/common/");
            }
        } else if (dirPath.indexOf("\\") > 0) {
            if (!dirPath.endsWith("\\")) {
                dirPath = dirPath.concat("\\config\\common\\");
            } else {
                dirPath = dirPath.concat("config\\common\\");
            }
        }

        StringBuffer xsltBuffer = new StringBuffer();
        StringBuffer mmlBuffer = new StringBuffer();
        try {
            // "[,]" is a regex character class, so this is a plain comma split. An empty
            // servicesName still yields one empty transcode and therefore entries for "CRM_".
            String[] transcodes = servicesName.split("[" + default_delimiter + "]");
            for (int i = 0; i < transcodes.length; i++) {
                String transcode = transcodes[i];
                String itemName = csv.concat("_").concat(transcode);
                // Request XSLT cache entry
                String xsltReqItem = "";
                // Response XSLT cache entry
                String xsltRspItem = "";
                // Config file cache entry
                String cfgItem = "";
                // Each key equals its file name without the suffix, so a lookup by
                // prefix+csv_transcode finds the file generateFiles wrote.
                if (isServerSide) {
                    xsltReqItem = clientReq.concat(itemName).concat("=").concat(clientReq).concat(
                            itemName).concat(XSLTCache_File_suffix).concat("\n");
                    xsltRspItem = clientRsp.concat(itemName).concat("=").concat(clientRsp).concat(
                            itemName).concat(XSLTCache_File_suffix).concat("\n");
                    cfgItem = clientRsp.concat(itemName).concat("=").concat(clientRsp).concat(itemName).concat(MMLCache_File_suffix).concat(
                            "\n");
                } else {
                    xsltReqItem = serverReq.concat(itemName).concat("=").concat(serverReq).concat(
                            itemName).concat(XSLTCache_File_suffix).concat("\n");
                    xsltRspItem = serverRsp.concat(itemName).concat("=").concat(serverRsp).concat(
                            itemName).concat(XSLTCache_File_suffix).concat("\n");
                    cfgItem = serverReq.concat(itemName).concat("=").concat(serverReq).concat(itemName).concat(MMLCache_File_suffix).concat(
                            "\n");
                }
                xsltBuffer.append(xsltReqItem);
                xsltBuffer.append(xsltRspItem);
                mmlBuffer.append(cfgItem);
            }
            // The two files are written in sequence. If the second write fails, the XSLT entries
            // already appended stay in place.
            writeFile(xsltBuffer.toString(), dirPath.concat("XSLTCache.properties"), append_mode);
            writeFile(mmlBuffer.toString(), dirPath.concat("MMLCache.properties"), append_mode);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;

        }

    }

    /**
     * The returned map goes from portType operation name to {bindXSLT, bindCSV, unBindCSV,
     * soapAction}. The order of calls matters: generateTypes fills typesMap, restrictionMap and
     * attributesMap before the loop below and before any bind generation reads them. It also sets
     * targetNamespace, which is spliced into each bind body.
     */
    public Map processWSDL(String wsdlFileName, boolean isServerSide) throws Exception {

        String wsdl = readFile(wsdlFileName);
        Element root = createElement(wsdl);

        Map soapActions = generateSoapActions(root);
        generateMessages(root);

        Map tempTypes = generateTypes(root);
        // Copies the child list of each message's root element into typesMap under the bare root
        // name. A message with several parts has a comma-joined value such as "A,B", which matches
        // no type key, so nothing is copied for it.
        Set keySet = messagesMap.keySet();

        for (Iterator iter = keySet.iterator(); iter.hasNext();) {
            String messageName = (String) iter.next();
            String rootName = (String) messagesMap.get(messageName);
            if (tempTypes.containsKey(rootName)) {
                typesMap.put(rootName, tempTypes.get(rootName));
            }
        }
        Map soaps = new HashMap();

        // An operation lacking an input or output child makes element() return null, and the
        // attributeValue call that follows then throws a NullPointerException.
        List messages = root.selectNodes("/wsdl:definitions/wsdl:portType/wsdl:operation");

        for (int i = 0; i < messages.size(); i++) {
            Object obj = messages.get(i);
            if (obj instanceof Element) {

                Element operation = (Element) obj;
                // Operation name
                String methodName = operation.attributeValue("name");
                // Request message
                Element input = operation.element("input");
                // Response message
                Element output = operation.element("output");

                // Request message name
                String inputMessage = input.attributeValue("message");
                // Response message name
                String outputMessage = output.attributeValue("message");
                // Strips the namespace prefix, so "tns:GetIn" becomes "GetIn", the key
                // generateMessages stored.
                int index = inputMessage.indexOf(":");
                if (index > 0) {
                    inputMessage = inputMessage.substring(index + 1);
                }

                index = outputMessage.indexOf(":");
                if (index > 0) {
                    outputMessage = outputMessage.substring(index + 1);
                }

                String[] parameters = new String[4];

                String bindMessageName = "";
                String unBindMessageName = "";

                // Each side binds the message it sends and unbinds the one it receives. A server
                // builds the output from flat data and reads the input.
                if (isServerSide) {
                    bindMessageName = (String) messagesMap.get(outputMessage);// output
                    unBindMessageName = (String) messagesMap.get(inputMessage);// Input

                } else {
                    bindMessageName = (String) messagesMap.get(inputMessage);// Input
                    unBindMessageName = (String) messagesMap.get(outputMessage);// output

                }
                // BindXSLT
                StringBuffer xsltBodyBuffer = new StringBuffer();
                // generateBindXSLT writes the body into xsltBodyBuffer and appends variable
                // declarations straight into bindXSLTBuffer after the headers. The variables
                // therefore end up ahead of soapHeader.
                StringBuffer bindXSLTBuffer = new StringBuffer();
                bindXSLTBuffer.append(xsltHeader);
                bindXSLTBuffer.append(xsltXMLHeader);
                generateBindXSLT(xsltBodyBuffer, bindXSLTBuffer, bindMessageName);
                // Inserts the macl namespace before the first '>' of the body, so "<macl:GetOut>"
                // becomes "<macl:GetOut xmlns:macl=\"urn:x\">". An empty body gives index -1, and
                // insert then throws.
                index = xsltBodyBuffer.indexOf(">");
                xsltBodyBuffer.insert(index, targetNamespace);
                bindXSLTBuffer.append(soapHeader);
                bindXSLTBuffer.append(xsltBodyBuffer);
                bindXSLTBuffer.append(soapFoot);
                bindXSLTBuffer.append(xsltFoot);
                // <-BindXSLT
                parameters[0] = bindXSLTBuffer.toString();

                // The buffer is reused. Clearing it here keeps the XSLT body out of the CSV.
                xsltBodyBuffer.delete(0, xsltBodyBuffer.length());
                generateCSV(xsltBodyBuffer, bindMessageName);

                // generateCSV leaves a trailing comma after each name, and this removes the last
                // one.
                xsltBodyBuffer.deleteCharAt(xsltBodyBuffer.length() - 1);

                parameters[1] = xsltBodyBuffer.toString();
                xsltBodyBuffer.delete(0, xsltBodyBuffer.length());

                generateCSV(xsltBodyBuffer, unBindMessageName);
                xsltBodyBuffer.deleteCharAt(xsltBodyBuffer.length() - 1);

                parameters[2] = xsltBodyBuffer.toString();

                // The soapAction is a quoted string, or null when the binding section has no soap
                // operation for this name.
                parameters[3] = (String) soapActions.get(methodName);
                // methodName---方法
                // parameters[0]---BindXSLTContent
                // parameters[1]---BindCSV
                // parameters[2]---UnBindCSV
                // parameters[3]---soapAction
                soaps.put(methodName, parameters);
            }

        }
        return soaps;
    }

    /**
     * Reads with the platform default charset and rejoins lines with "\n". CRLF line ends
     * therefore become LF, and the result always ends with a newline. The reader is closed even
     * when reading fails.
     */
    public String readFile(String fileName) throws Exception {
        StringBuffer stringBuffer = new StringBuffer();

        BufferedReader bf = new BufferedReader(new FileReader(fileName));
        try {
            String line = "";
            while ((line = bf.readLine()) != null) {
                stringBuffer.append(line);
                stringBuffer.append("\n");
            }
        } finally {
            bf.close();
        }
        return stringBuffer.toString();
    }

    /**
     * Input looks like "a.b=K1,c=K2". Each entry writes "K1=" followed by the text of every //a/b
     * node (in any namespace), joined with '|'. Entries are separated by ','. The text after '='
     * becomes the output key, and the dotted path before it becomes the XPath.
     */
    public String generateUnBindXSLT(String mmlConfig) throws Exception {

        StringBuffer result = new StringBuffer();
        result.append(xsltHeader);
        result.append(xsltTextHeader);

        // A pair with no '=' makes indexOf return -1, and substring(0, -1) then throws.
        String[] pairs = mmlConfig.split("[" + default_delimiter + "]");
        for (int i = 0; i < pairs.length; i++) {
            String pair = pairs[i];
            int index = pair.indexOf('=');
            String value = pair.substring(0, index);
            String key = pair.substring(index + 1);
            key = key + "=";
            // Dotted parent.child names become XPath steps matched by local name, so "Req.Item"
            // finds the namespace-qualified Req/Item of a SOAP message.
            value = "*[local-name()='" + value.replace(".", "']/*[local-name()='") + "']";
            result.append("<xsl:text>");
            result.append(key);
            result.append("</xsl:text>\n");
            result.append("<xsl:for-each select=\"//");
            result.append(value);
            result.append("\">\n");
            result.append("  <xsl:value-of select=\".\"/>\n");
            // When several nodes match, their values are separated by '|' but the last one is not
            // followed by it, giving "ID=1|2".
            result.append("    <xsl:if test=\"position()!=last()\">\n");
            result.append("      <xsl:text>|</xsl:text>\n");
            result.append("  </xsl:if>\n");
            result.append("</xsl:for-each>\n");
            // The ',' goes between entries only, so the output never ends with a separator.
            if (i != pairs.length - 1) {
                result.append("<xsl:text>,</xsl:text>\n");
            }

        }

        result.append(xsltFoot);

        return result.toString();
    }

    /**
     * Opens a FileOutputStream and appends only when mode equals append_mode. Data is written
     * through a PrintWriter in the platform default charset and closed in the finally block. A
     * failure to open the file is rethrown to the caller.
     */
    private void writeFile(String data, String filePath, String mode) throws Exception {
        PrintWriter writer = null;
        try {
            OutputStream out = new FileOutputStream(filePath, mode.equals(append_mode));
            writer = new PrintWriter(out);
            writer.write(data);
        } catch (Exception e) {
            throw e;
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }

    /**
     * Inverts each "path=KEY" item into a "KEY=path" line and overwrites the file. Empty items,
     * items without '=', items starting with '=' and items ending with '=' are skipped. For
     * example, "Req.Id=ID,,Req.Name=" yields the single line "ID=Req.Id".
     */
    private void writerConfigFile(String mmlConfig, String filePath) throws Exception {
        PrintWriter writer = null;
        try {
            writer = new PrintWriter(filePath);
            String[] prices = mmlConfig.split("[" + default_delimiter + "]");
            for (int i = 0; i < prices.length; i++) {
                if (!prices[i].equals("")) {
                    String item = prices[i];
                    int index = item.indexOf("=");
                    if (index > 0 && index != item.length() - 1) {
                        String mmlKey = item.substring(index + 1);
                        String mmlValue = item.substring(0, index);
                        writer.write(mmlKey);
                        writer.write("=");
                        writer.write(mmlValue);
                        writer.write("\n");
                    }
                }

            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (writer != null) {
                writer.close();
            }
        }

    }

    /**
     * Uses the first wsdl:types and its schema child; a WSDL without types fails with an index
     * error. Each top-level schema child is stored under its name attribute with children named
     * "parent.child". Only inline complexType, sequence and choice are followed, so an element
     * that points to a named type through type= gets an empty list. A schema with no
     * targetNamespace attribute makes the concat below throw a NullPointerException.
     */
    private Map generateTypes(Element root) {
        Map struct = new HashMap();
        List types = root.selectNodes("/wsdl:definitions/wsdl:types");
        Element typesNode = (Element) types.get(0);
        Element schema = typesNode.element("schema");
        targetNamespace = schema.attributeValue("targetNamespace");
        targetNamespace = " xmlns:macl=\"".concat(targetNamespace).concat("\"");
        List elements = schema.elements();

        for (int i = 0; i < elements.size(); i++) {
            Object obj = elements.get(i);
            if (obj instanceof Element) {
                Element element = (Element) obj;
                String parentName = element.attributeValue("name");

                List nextElement = new ArrayList();
                List childrenElement = new ArrayList();
                getChildrenElements(nextElement, element);
                for (int j = 0; j < nextElement.size(); j++) {
                    String childName = (String) nextElement.get(j);
                    childrenElement.add(parentName.concat(pc_delimiter).concat(childName));
                }
                struct.put(parentName, childrenElement);
            }

        }

        // Second pass: each "parent.child" key in typesMap gets the top-level list of the bare
        // child name. For example, "GetOut.Rec" gets the list stored under "Rec". It gets null
        // when Rec is not a top-level schema item, and generateBindXSLT treats that null as a
        // plain value.
        Set parents = struct.keySet();
        for (Iterator iter = parents.iterator(); iter.hasNext();) {
            String parent = (String) iter.next();
            List children = (List) struct.get(parent);

            if (children.size() == 0) {
            } else {
                for (int i = 0; i < children.size(); i++) {
                    String child = (String) children.get(i);
                    int index = child.indexOf(pc_delimiter);
                    List temp = (List) struct.get(child.substring(index + 1));
                    typesMap.put(child, temp);
                }
            }
        }
        return struct;
    }

    /**
     * Maps binding operation names to the soapAction attribute of their child "operation", wrapped
     * in double quotes. A missing attribute becomes "\"\"", and an operation without that child
     * gets no entry at all.
     */
    private Map generateSoapActions(Element root) {
        Map soapActions = new HashMap();
        List operations = root.selectNodes("/wsdl:definitions/wsdl:binding/wsdl:operation");
        int size = operations.size();
        for (int i = 0; i < size; i++) {
            Object obj = operations.get(i);
            if (obj instanceof Element) {
                Element operation = (Element) obj;
                // Operation name
                String operationName = operation.attributeValue("name");
                Element soapOperation = operation.element("operation");

                if (soapOperation != null) {
                    String soapAction = soapOperation.attributeValue("soapAction");
                    if (soapAction == null) {
                        soapAction = "";
                    }
                    soapAction = "\"".concat(soapAction).concat("\"");
                    soapActions.put(operationName, soapAction);
                }

            }
        }

        return soapActions;
    }

    /**
     * Recursive walk that collects element names directly reachable through complexType, sequence
     * and choice, but it does not descend into a collected element's own content.
     * minOccurs/maxOccurs are stored under the bare name, so a name used twice keeps the last pair
     * seen.
     */
    private void getChildrenElements(List elements, Element element) {

        List types = element.elements();
        for (int i = 0; i < types.size(); i++) {
            Object obj = types.get(i);
            if (obj instanceof Element) {
                Element child = (Element) obj;
                String name = child.getName();
                if (name.equals("complexType")) {
                    getChildrenElements(elements, child);
                } else if (name.equals("choice")) {
                    getChildrenElements(elements, child);
                } else if (name.equals("element")) {
                    String maxOccurs = child.attributeValue("maxOccurs");
                    String minOccurs = child.attributeValue("minOccurs");
                    String ref = child.attributeValue("ref");
                    // For a ref, the prefix is dropped and the referenced name is recorded, so
                    // "tns:Rec" is stored as "Rec".
                    if (ref != null) {
                        int index = ref.indexOf(":");
                        if (index > 0 && index < ref.length()) {
                            ref = ref.substring(index + 1);
                        }
                        elements.add(ref);

                        if (minOccurs != null || maxOccurs != null) {
                            String[] restriction = new String[2];
                            restriction[0] = minOccurs;
                            restriction[1] = maxOccurs;
                            restrictionMap.put(ref, restriction);
                        }

                    } else {
                        String elementName = child.attributeValue("name");
                        elements.add(elementName);
                        if (minOccurs != null || maxOccurs != null) {
                            String[] restriction = new String[2];
                            restriction[0] = minOccurs;
                            restriction[1] = maxOccurs;
                            restrictionMap.put(elementName, restriction);
                        }
                    }

                } else if (name.equals("sequence")) {
                    getChildrenElements(elements, child);
                } else if (name.equals("attribute")) {
                    // An attribute is recorded under the name attribute of the node that directly
                    // contains it. Under an anonymous complexType that name is null and the
                    // attribute is dropped. Repeats are joined as "a|b".
                    String attributeName = child.attributeValue("name");
                    if (attributeName != null) {
                        String parentName = element.attributeValue("name");
                        if (parentName != null) {
                            if (attributesMap.containsKey(parentName)) {
                                attributeName = ((String) attributesMap.get(parentName)).concat(line_delieiter).concat(
                                        attributeName);
                            }
                            attributesMap.put(parentName, attributeName);
                        }
                    }

                }

            }
        }
    }

    /**
     * Maps each wsdl:message name to its part element names with prefixes removed, comma-joined
     * when there are several. For example, parts tns:A and tns:B give "A,B". A part declared with
     * type= instead of element= has no element value and throws at indexOf.
     */
    private void generateMessages(Element root) {

        List elements = root.selectNodes("/wsdl:definitions/wsdl:message");
        for (int i = 0; i < elements.size(); i++) {
            Object obj = elements.get(i);
            if (obj instanceof Element) {

                Element message = (Element) obj;
                // Message name
                String messageName = message.attributeValue("name");
                List parts = message.elements("part");

                for (int j = 0; j < parts.size(); j++) {
                    Element part = (Element) parts.get(j);
                    String messageElement = part.attributeValue("element");
                    // Element referenced by the part, without namespace prefix
                    int index = messageElement.indexOf(":");
                    if (index > 0) {
                        messageElement = messageElement.substring(index + 1);
                    }

                    if (messagesMap.containsKey(messageName)) {
                        String value = (String) messagesMap.get(messageName);
                        messagesMap.put(messageName, value.concat(",").concat(messageElement));
                    } else {
                        messagesMap.put(messageName, messageElement);
                    }

                }

            }

        }
    }

    /**
     * Recursively appends the bind body for rootName to soap. It also adds each needed variable
     * declaration to variables once, using a substring check. rootName is a root like "GetOut" or
     * a path like "GetOut.Rec", and attributes and restrictions are looked up by the part after
     * the first '.'. Every attribute is emitted with an empty value, for example `<macl:Rec id=""
     * type="">`. The returned string is just soap's content.
     */
    private String generateBindXSLT(StringBuffer soap, StringBuffer variables, String rootName) {
        String realName = "";

        int index = rootName.indexOf(pc_delimiter);
        if (index > 0) {
            realName = rootName.substring(index + 1);
        } else {
            realName = rootName;
        }

        String attribute = (String) attributesMap.get(realName);// un include
                                                                // parent
                                                                // name.
        String beginName = realName;
        if (attribute != null) {
            index = attribute.indexOf(line_delieiter);
            if (index > 0) {
                String[] attributes = attribute.split("[" + line_delieiter + "]");
                for (int i = 0; i < attributes.length; i++) {
                    beginName = beginName.concat(" ").concat(attributes[i]).concat("=\"\"");
                }
            } else {
                beginName = beginName.concat(" ").concat(attribute).concat("=\"\"");
            }
        }

        String[] restriction = (String[]) restrictionMap.get(realName);
        String minOccurs = restriction == null ? null : restriction[0];
        String maxOccurs = restriction == null ? null : restriction[1];
        List childNames = (List) typesMap.get(rootName);

        // A null child list marks a plain value, and restrictions are ignored for it. Its variable
        // selects the input element literally named by the dotted path, for example //GetOut.Id.
        if (childNames != null) {
            int size = childNames.size();
            // For an empty list, maxOccurs "unbounded" emits one empty element, and any other
            // maxOccurs emits nothing. Without maxOccurs, minOccurs "0" wraps the value in a
            // non-empty test, a different minOccurs emits nothing, and no minOccurs emits the
            // value directly.
            if (size == 0) {
                if (maxOccurs != null) {
                    if (maxOccurs.equals("unbounded")) {
                        soap.append("<macl:".concat(beginName).concat("/>"));
                    }

                } else {
                    if (minOccurs != null) {
                        if (minOccurs.equals("0")) {
                            soap.append("<xsl:if test=\"$");
                            soap.append(rootName);
                            soap.append("!=''\">");
                            soap.append("<macl:".concat(beginName).concat(">"));
                            soap.append("<xsl:value-of select=\"$");
                            soap.append(rootName);
                            soap.append("\"/>");
                            soap.append("</macl:".concat(realName).concat(">"));
                            soap.append("</xsl:if>");
                            String label = generateVariableLabel(rootName);
                            if (variables.indexOf(label) < 0) {
                                variables.append(label);
                            }
                        }

                    } else {

                        soap.append("<macl:".concat(beginName).concat(">"));
                        soap.append("<xsl:value-of select=\"$");
                        soap.append(rootName);
                        soap.append("\"/>");
                        soap.append("</macl:".concat(realName).concat(">"));
                        String label = generateVariableLabel(rootName);
                        if (variables.indexOf(label) < 0) {
                            variables.append(label);
                        }
                    }
                }

            } else {
                // Without maxOccurs the element is written once and each child is expanded
                // recursively inside it. A maxOccurs other than "unbounded" emits nothing at all.
                if (maxOccurs == null) {
                    soap.append("<macl:".concat(beginName).concat(">"));
                    for (int i = 0; i < childNames.size(); i++) {
                        String value = (String) childNames.get(i);
                        StringBuffer temp = new StringBuffer();
                        generateBindXSLT(temp, variables, value);
                        soap.append(temp.toString());
                    }
                    soap.append("</macl:".concat(realName).concat(">"));
                } else {
                    String firstChild = (String) childNames.get(0);
                    // When the repeated element's first child is a leaf, one output element is
                    // made per token of $_firstChild. The position held in $index picks the
                    // matching token from each child's tokenized variable.
                    if (maxOccurs.equals("unbounded")) {
                        // For "GetOut.Rec" with leaf children Rec.Id and Rec.Name, an input Rec.Id
                        // of "1|2" gives two Rec elements. The first holds $_Rec.Id[1] and
                        // $_Rec.Name[1], the second holds index 2.
                        List child = (List) typesMap.get(firstChild);
                        if (child == null||child.size()==0) {
                            soap.append("<xsl:for-each select=\"$");
                            soap.append(variable_prefix);
                            soap.append(firstChild);
                            soap.append("\">");
                            soap.append("<xsl:variable name=\"index\" select=\"position()\"/>");
                            soap.append("<macl:".concat(beginName).concat(">"));
                            for (int i = 0; i < childNames.size(); i++) {
                                String value = (String) childNames.get(i);
                                String temp = value.substring(value.indexOf(pc_delimiter) + 1);

                                soap.append("<macl:".concat(temp).concat(">"));
                                soap.append("<xsl:value-of select=\"$");
                                soap.append(variable_prefix);
                                soap.append(value);
                                soap.append("[$index]\"/>");
                                soap.append("</macl:".concat(temp).concat(">"));
                                String label = generateVariableLabel(value);
                                if (variables.indexOf(label) < 0) {
                                    variables.append(label);
                                }
                                label = generateTokenizeLabel(value);
                                if (variables.indexOf(label) < 0) {
                                    variables.append(label);
                                }

                            }
                            soap.append("</macl:".concat(realName).concat(">"));
                            soap.append("</xsl:for-each>");

                        } else {
                            // When the first child has children of its own, the element is written
                            // once and is not repeated.
                            soap.append("<macl:".concat(beginName).concat(">"));
                            for (int i = 0; i < childNames.size(); i++) {
                                String value = (String) childNames.get(i);
                                StringBuffer temp = new StringBuffer();
                                generateBindXSLT(temp, variables, value);
                                soap.append(temp.toString());
                            }
                            soap.append("</macl:".concat(realName).concat(">"));
                        }
                    }
                }
            }
        } else {

            soap.append("<macl:".concat(beginName).concat(">"));
            soap.append("<xsl:value-of select=\"$");
            soap.append(rootName);
            soap.append("\"/>");
            soap.append("</macl:".concat(realName).concat(">"));
            String label = generateVariableLabel(rootName);
            if (variables.indexOf(label) < 0) {
                variables.append(label);
            }

        }

        return soap.toString();
    }

    private Element createElement(String xml) throws DocumentException, SAXException {
        // External entities are not resolved while parsing the WSDL.
        SAXReader reader = new SAXReader();
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        Document document = reader.read(new StringReader(xml));
        // A malformed WSDL surfaces here as a DocumentException.
        return document.getRootElement();
    }

    /**
     * Depth-first preorder listing of a name and all its typesMap descendants, each followed by a
     * comma. For example, GetOut, GetOut.Rec and Rec.Id give "GetOut,GetOut.Rec,Rec.Id,". A name
     * already present anywhere in the buffer, even as a substring, is not added again, but its
     * children are still visited.
     */
    private void generateCSV(StringBuffer csvBuffer, String messageName) {
        if (csvBuffer.indexOf(messageName) < 0) {
            csvBuffer.append(messageName);
            csvBuffer.append(default_delimiter);
        }

        List children = (List) typesMap.get(messageName);
        if (children != null) {
            int size = children.size();
            for (int i = 0; i < size; i++) {
                String childName = (String) children.get(i);
                generateCSV(csvBuffer, childName);
            }

        }

    }

    /**
     * For "GetOut.Id" this produces <xsl:variable name="GetOut.Id" select="//GetOut.Id[text()]"/>,
     * which holds the non-empty input elements of that name.
     */
    private String generateVariableLabel(String value) {
        String variableLabel = "<xsl:variable name=\"";
        variableLabel = variableLabel.concat(value);
        variableLabel = variableLabel.concat("\" select=\"//");
        variableLabel = variableLabel.concat(value);
        variableLabel = variableLabel.concat("[text()]\"/>");
        variableLabel = variableLabel.concat("\n");

        return variableLabel;
    }

    /**
     * For "Rec.Id" this produces a variable "_Rec.Id" that holds $Rec.Id split by xalan:tokenize.
     * The repeat loop in generateBindXSLT iterates over it and indexes into it.
     */
    private String generateTokenizeLabel(String value) {
        String variableLabel = "<xsl:variable name=\"";
        variableLabel = variableLabel.concat(variable_prefix);
        variableLabel = variableLabel.concat(value);
        variableLabel = variableLabel.concat("\" select=\"xalan:tokenize($");
        variableLabel = variableLabel.concat(value);
        variableLabel = variableLabel.concat(",  '\\|')\"/>");
        variableLabel = variableLabel.concat("\n");

        return variableLabel;
    }
    
    /**
     * Both file-writing methods read RemoteFtpPath through this lookup, and a missing value leads
     * to a NullPointerException in them.
     */
    public String getConfig(String key) {
        return ConfigUtil.getConfig(key);
    }
}
