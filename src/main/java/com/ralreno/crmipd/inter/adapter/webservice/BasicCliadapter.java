/*
 * Serves an XML-over-HTTP front end to a host reached through commagent. doPost reads the whole
 * request body and asks XMLTransformer.commonProcess for a transaction name, which it splits into
 * an app id and a transaction code. It converts the XML to MML under the request-prefixed name,
 * sends it on the channel configured for that name, and converts the reply back to XML under the
 * response-prefixed name. The log and cache manager are static and set up by the first init, so
 * all instances share them. Any exception along the way is logged and answered with one fixed
 * error document.
 */
package com.ralreno.crmipd.inter.adapter.webservice;

import com.ralreno.crmipd.inter.adapter.AdapterCacheManager;
import com.ralreno.crmipd.inter.adapter.AdapterConfiguration;
import com.ralreno.crmipd.inter.adapter.XMLTransformer;
import com.ralreno.crmipd.inter.commagent.CommagentConfig;
import com.ralreno.crmipd.inter.commagent.CommagentContext;
import com.ralreno.crmipd.inter.exception.ModelNotFoundException;
import com.ralreno.crmipd.inter.util.ServletLog;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class BasicCliadapter extends HttpServlet{
    private int timeout;
    private static AdapterCacheManager adapterCacheManager = null;
    private static byte wsdl[] = null;
    private static ServletLog log = null;
    
    @Override
    public void init() {
        // Set before the cache is started; as a JVM-wide system property, it is visible to all
        // other code in the same JVM.
        System.setProperty("cacheMG_type","client");
        
        if (log == null) {
            String logFile = getInitParameter("logconfig");
            log = new ServletLog(logFile);
        }
        
        if (adapterCacheManager == null) {
            String configFile = getInitParameter("configFile");
            adapterCacheManager = AdapterCacheManager.startCache(configFile);
        }        
        
        if (wsdl == null) {
            String wsdlFile = getInitParameter("wsdl");
            String wsdlPath = getServletContext().getRealPath("/");
        }
        
        // Copied once at init, so a later change to AdapterConfiguration.timeout does not reach an
        // existing instance.
        timeout = AdapterConfiguration.timeout;
    }
    
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        CommagentContext commagentContext = null;
        
        try {
            int contentLength = request.getContentLength();
            log.debug("contentLength=" + contentLength);
            // 如果Keep-Alive设备成功，则读取网络流的时候要注意readLen==contentLength
            // inputStream.read(rawdata,0,contentLength)返回的contentLength长度和实际的contentLength可能不一致
            if (contentLength > 0) {
                // Only a body of known positive length is processed; with a length of -1 or 0
                // nothing is read or written, and the response is left empty.
                inputStream = request.getInputStream();
                byte[] chunk = new byte[Math.min(contentLength, 8192)];
                ByteArrayOutputStream received = new ByteArrayOutputStream(chunk.length);
                int readLen = 0;
                
                // Loops because one read may return fewer bytes than asked. Chunks are capped at
                // 8192, so a 20000-byte body is read as up to 8192, 8192 and 3616 bytes. An early
                // end of stream raises EOFException, which is answered with the error document.
                while (readLen < contentLength) {
                    int len = inputStream.read(chunk, 0, Math.min(chunk.length, contentLength - readLen));
                    if (len < 0) {
                        throw new EOFException("unexpected end of request body");
                    }
                    received.write(chunk, 0, len);
                    readLen += len;
                }
                byte[] rawdata = received.toByteArray();
                
                String requestXML = null;
                // CEncoding decodes the request here and encodes the response below; when it is
                // unset, the platform default charset is used both ways.
                String cencoding = System.getProperty("CEncoding");
                if (cencoding == null) {
                    requestXML = new String(rawdata);
                }
                else {
                    requestXML = new String(rawdata,cencoding);
                }
                log.debug("requestXML=" + requestXML);
                
                //得到transactionName                
                String transactionName = XMLTransformer.commonProcess(adapterCacheManager,requestXML);
                
                if (transactionName == null || transactionName.length() == 0) {
                    throw new ModelNotFoundException("can not identity xml message information");
                }
                log.debug("TransactionName=" + transactionName);
                
                // Splits at the first underscore, so a name such as A_B_C gives app id A and code
                // B_C. With no underscore, index is -1 and substring throws, which ends in the
                // error reply.
                int index = transactionName.indexOf("_");
                String appid = transactionName.substring(0,index);
                String transcode = transactionName.substring(index + 1);
                
                //请求报文类型定义
                String reqTransactionName = AdapterConfiguration.CLIENT_REQ_PREFIX + transactionName;
                log.debug("REQTransactionName=" + reqTransactionName);
                
                //为了适合前置机在应用服务器out方向上的处理请求数据转为MML
                String requestMML = XMLTransformer.transformXML2MML(adapterCacheManager,reqTransactionName,requestXML,true);
                log.debug("RequestMML=" + requestMML);
                
                //请求报文进行再次处理
                AdapterCacheManager.Channel channel = adapterCacheManager.getChannel(reqTransactionName);
                requestMML = XMLTransformer.processXML2MML(adapterCacheManager,reqTransactionName,requestMML);
                log.debug("ProcessedXML2MML=" + requestMML);

                //得到commagent的ip与port
                
                String commagentIP = channel.getIp();
                log.debug("CommagentIP=" + commagentIP);
                // The port is held as a string; a non-numeric value throws NumberFormatException
                // and leads to the error reply.
                int commagentPort = Integer.parseInt(channel.getPort());
                log.debug("CommagentPort=" + commagentPort);
                
                /*********begin tran**************/
                commagentContext = CommagentContext.conn_server(commagentIP,commagentPort);
                // If no connection is made, the error reply below is written.
                if (commagentContext != null) {
                    //主机请求编码
                    String busencoding = System.getProperty("Busencoding");
                    // Busencoding sets the charset for bytes sent to and read from the host,
                    // separately from CEncoding on the HTTP side.
                    byte[] mmlBytes = (busencoding == null) ? requestMML.getBytes() : requestMML.getBytes(busencoding);
                    commagentContext.sendMessage(CommagentConfig.MSGREQUEST, appid, mmlBytes, transcode, timeout);

                    //读返回包
                    byte[] rspBytes = commagentContext.readMessageAsByteArray();
                    String responseMML = (busencoding == null) ? new String(rspBytes) : new String(rspBytes, busencoding);
                    log.debug("responseMML=" + responseMML);

                //响应报文进行再次处理
                    String rspTransactionName = AdapterConfiguration.CLIENT_RSP_PREFIX + transactionName;
                    log.debug("RSPTransactionName=" + rspTransactionName);
                    responseMML = XMLTransformer.processMML2XML(adapterCacheManager,rspTransactionName,responseMML);
                    log.debug("ProcessedMM2XMLL=" + responseMML);
                /********end tran*****************/
                    String responseXML = XMLTransformer.transformMML2XML(adapterCacheManager,rspTransactionName,responseMML,true);
                    log.debug("ResponseXML=" + responseXML);
                
                    response.setContentType("text/xml");
                    outputStream = response.getOutputStream();
                    if (cencoding == null) {
                        outputStream.write(responseXML.getBytes());
                    }
                    else {
                        outputStream.write(responseXML.getBytes(cencoding));
                    }
                }
                else {
                    throw new IOException("connect to commagent failed");
                }
            }
        }
        catch (Exception e) {
            // The same error text is sent whatever failed, so the log holds the only record of the
            // cause; a failure to write it is logged but not thrown.
            log.error(e);
            response.setContentType("text/xml");
            try {
                // Reuses the stream if the normal path already obtained it before failing.
                if (outputStream == null) {
                    outputStream = response.getOutputStream();
                }
                outputStream.write("<?xml version='1.0' encoding='UTF-8' ?><error>request message is not register</error>".getBytes());
            }
            catch (IOException e2) {
                log.error(e2);
            }    
        }
        finally {
            // The commagent connection is stopped whether the request succeeded or not.
            if (commagentContext != null) {
                commagentContext.stop_conn();
            }
            // Output is closed only after the commagent connection has been stopped.
            if (outputStream != null) {
                outputStream.close();
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                }
                catch (IOException e) {
                    log.error(e);
                    // A failure closing the input is logged and then rethrown to the caller.
                    throw e;
                }
            }
        }
    }
    
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Only the presence of a parameter named wsdl matters; its value is never read.
        Enumeration enuma = request.getParameterNames();
        boolean flag = false;
        while (enuma.hasMoreElements()) {
            String name = (String) enuma.nextElement();
            if (name.equals("wsdl")) {
                flag = true;
                break;
            }
        }
        if (flag) {
            OutputStream outputStream = response.getOutputStream();
            outputStream.write(wsdl);
            outputStream.flush();
            outputStream.close();
        }
        else {
            // Any GET without that parameter is handled as a POST.
            doPost(request, response);
        }
    }
    
    /**
     * Overrides the dispatching service method, so every HTTP method, GET included, goes straight
     * to doPost, and doGet runs only when called directly.
     */
    public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doPost(request,response);
    }

}
