/*
 * Turns a SOAP request body into MML, sends it through commagent, and returns the host reply
 * converted back to SOAP, with extra charset handling. CEncoding decodes the request and encodes
 * the reply, and when set it is named in the Content-Type. When CEncoding is unset, the MML and
 * the reply text pass through Util.unicode2Default and Util.default2Unicode instead. Setting the
 * debugEncoding property to true prints the raw bytes at four points: request received, sent to
 * the host, received from it and reply written. The static log and cache manager are created by
 * the first init and shared by all instances.
 */
package com.ralreno.crmipd.inter.adapter.webservice;

import com.ralreno.crmipd.inter.adapter.AdapterCacheManager;
import com.ralreno.crmipd.inter.adapter.AdapterConfiguration;
import com.ralreno.crmipd.inter.adapter.XMLTransformer;
import com.ralreno.crmipd.inter.commagent.CommagentConfig;
import com.ralreno.crmipd.inter.commagent.CommagentContext;
import com.ralreno.crmipd.inter.exception.ModelNotFoundException;
import com.ralreno.crmipd.inter.util.ServletLog;
import com.ralreno.crmipd.inter.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CopyOfWebService_ClientAdapter extends HttpServlet{
    private int timeout;
    private static AdapterCacheManager adapterCacheManager = null;
    private static ServletLog log = null;
    
    @Override
    public void init() throws ServletException {
        // The inherited init runs first; then the JVM-wide cacheMG_type property is set before the
        // cache is started.
        super.init();
        System.setProperty("cacheMG_type", "client");
        if (log == null) {
            String logFile = getInitParameter("logconfig");
            log = new ServletLog(logFile);
        }
        if (adapterCacheManager == null) {
            String configFile = getInitParameter("configFile");
            adapterCacheManager = AdapterCacheManager.startCache(configFile);
        }
        // Copied once, so a later change to AdapterConfiguration.timeout does not reach this
        // instance.
        timeout = AdapterConfiguration.timeout;
    }
    
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        CommagentContext commagentContext = null;
        
        try {
            // Read on each request, so a change to the CEncoding property applies from the next
            // request on.
            String cencoding = System.getProperty("CEncoding");
            int contentLength = request.getContentLength();
            // 如果Keep-Alive设备成功，则读取网络流的时候要注意readLen==contentLength
            // inputStream.read(rawdata,0,contentLength)返回的contentLength长度和实际的contentLength可能不一致
            if (contentLength > 0) {
                // Only a body of known positive length is processed; for -1 or 0 nothing is read
                // or written, and the response stays empty.
                inputStream = request.getInputStream();
                byte[] chunk = new byte[Math.min(contentLength, 8192)];
                ByteArrayOutputStream received = new ByteArrayOutputStream(chunk.length);
                int readLen = 0;
                
                // One read may return fewer bytes than asked, so reading repeats until
                // contentLength bytes are in. Chunks are capped at 8192, so 20000 bytes take reads
                // of up to 8192, 8192 and 3616. An early end raises EOFException, which is
                // answered with the error document.
                while (readLen < contentLength) {
                    int len = inputStream.read(chunk, 0, Math.min(chunk.length, contentLength - readLen));
                    if (len < 0) {
                        throw new EOFException("unexpected end of request body");
                    }
                    received.write(chunk, 0, len);
                    readLen += len;
                }
                byte[] rawdata = received.toByteArray();
                // test comcode
                String needPrint = System.getProperty("debugEncoding");
                // Only the exact string true turns the dumps on; needPrint is reused for the later
                // dumps in this request.
                if (needPrint != null && "true".equals(needPrint)) {
                    System.out.println("CREQ encoding : ");
                    // rawdata holds exactly contentLength bytes, since the loop above stops at
                    // that count.
                    for (int i = 0; i < contentLength; i++)
                    {
                        // Masking with 0xff prints each byte as a value from 0 to 255 instead of a
                        // negative number.
                        System.out.print(rawdata[i] & 0xff);
                        System.out.print("-");
                        // The break comes after index 0 and then after each multiple of 50, so the
                        // first line holds one value and later lines hold 50.
                        if (0 == i % 50) {
                            System.out.println();
                        }
                    }
                    System.out.println();
                }
                
                String requestSOAP = null;
                if (cencoding == null) {
                    // Trimming drops leading and trailing whitespace and control characters, such
                    // as a newline before the XML declaration, before the message is identified.
                    requestSOAP = (new String(rawdata)).trim();
                }
                else {
                    requestSOAP = (new String(rawdata, cencoding)).trim();
                }
                log.debug("requestSOAP=" + requestSOAP);
                
                String transactionName = XMLTransformer.commonProcess(adapterCacheManager,requestSOAP.trim());
                
                if (transactionName == null || transactionName.length() == 0) {
                    throw new ModelNotFoundException("can not identity soap message information");
                }
                
                // Splits at the first underscore, so A_B_C gives app id A and code B_C; with no
                // underscore, substring(0, -1) throws and the error reply is sent.
                int index = transactionName.indexOf('_');
                
                String appid = transactionName.substring(0, index);
                String transcode = transactionName.substring(index + 1);
                
                // 请求报文类型定义
                String ReqTransactionName = AdapterConfiguration.CLIENT_REQ_PREFIX + transactionName;
                log.debug("ReqTransactionName=" + ReqTransactionName);
                // 为了适合前置机在应用服务器out方向上的处理请求数据转为mml
                String requestMML = XMLTransformer.transformXML2MML(adapterCacheManager,ReqTransactionName,requestSOAP,true);
                log.debug("RequestRawMML=" + requestMML);
                // 请求报文进行再次处理
                requestMML = XMLTransformer.processXML2MML(adapterCacheManager,ReqTransactionName,requestMML);
                // The conversion runs only when CEncoding is unset, and only after both
                // transformer steps, so the transformers work on the text as decoded.
                if (cencoding == null) {
                    requestMML = Util.unicode2Default(requestMML);
                }
                log.debug("RequestMML=" + requestMML);
                /*********begin tran**************/
                // 得到commagent的ip与port
                AdapterCacheManager.Channel channel = adapterCacheManager.getChannel(ReqTransactionName);
                String commagentIP = channel.getIp();
                log.debug("CommagentIP=" + commagentIP);
                // The port is held as a string; a non-numeric value throws NumberFormatException
                // and leads to the error reply.
                int commagentPort = Integer.parseInt(channel.getPort());
                log.debug("CommagentPort=" + commagentPort);
                // 与commagent打交道
                commagentContext = CommagentContext.conn_server(commagentIP,commagentPort);
                // If no connection is made, the error reply below is written.
                if (commagentContext != null) {
                    //主机请求编码
                    String busencoding = System.getProperty("Busencoding");
                    // Busencoding sets the charset for bytes to and from the host, separately from
                    // CEncoding on the HTTP side; when it is unset, the platform default is used.
                    byte[] mmlBytes = (busencoding == null) ? requestMML.getBytes() : requestMML.getBytes(busencoding);
                    // test comcode
                    if (needPrint != null && "true".equals(needPrint)) {
                        System.out.println("send to bus encoding : ");
                        // Dumps the exact bytes handed to sendMessage, after Busencoding has been
                        // applied.
                        int sizea = mmlBytes.length;
                        for (int i = 0; i < sizea; i++) {
                            System.out.print(mmlBytes[i] & 0xFF);
                            System.out.print("-");
                            if (0 == i % 50) {
                                System.out.println();
                            }
                        }
                        System.out.println();
                    }
                    commagentContext.sendMessage(CommagentConfig.MSGREQUEST, appid, mmlBytes, transcode, timeout);
                    
                    // 读返回包
                    byte[] rspBytes = commagentContext.readMessageAsByteArray();
                    // test comcode
                    if (needPrint != null && "true".equals(needPrint)) {
                        System.out.println("receive from bus byte : ");
                        int sizea = rspBytes.length;
                        for (int i = 0; i < sizea; i++) {
                            System.out.print(rspBytes[i] & 0xFF);
                            System.out.print("-");
                            if (0 == i % 50) {
                                System.out.println();
                            }
                        }
                        System.out.println();
                    }
                    // Decoded with the same Busencoding as the request bytes.
                    String responseMML = (busencoding == null) ? new String(rspBytes) : new String(rspBytes, busencoding);
                    log.debug("responseMML=" + responseMML);
                    // 响应报文进行再次处理                    
                    String RspTransactionName = AdapterConfiguration.CLIENT_RSP_PREFIX + transactionName;
                    log.debug("RspTransactionName=" + RspTransactionName);
                    // 再处理一次
                    responseMML = XMLTransformer.processMML2XML(adapterCacheManager,RspTransactionName,responseMML);
                    log.debug("ProcessedMML=" + responseMML);
                    String responseSOAP = XMLTransformer.transformMML2XML(adapterCacheManager,RspTransactionName,responseMML,true);
                    log.debug("ResponseSOAP=" + responseSOAP);
                    /********end tran*****************/
                    String contentType = "text/xml";
                    // With CEncoding set, the header names it, as in text/xml;charset=UTF-8 for a
                    // CEncoding of UTF-8; otherwise no charset is given.
                    if (cencoding != null) {
                        contentType += ";charset=" + cencoding;
                    }
                    response.setContentType(contentType);
                    responseSOAP = responseSOAP.trim();
                    outputStream = response.getOutputStream();
                    // Mirrors the request side: without CEncoding the reply goes through
                    // Util.default2Unicode and the platform default charset; otherwise it is
                    // encoded with CEncoding.
                    byte []bt = cencoding==null? Util.default2Unicode(responseSOAP).getBytes():responseSOAP.getBytes(cencoding);
                    
                    // test comcode
                    if (needPrint != null && "true".equals(needPrint)) {
                        System.out.println("CRSP encoding : ");
                        int sizea = bt.length;
                        for (int i = 0; i < sizea; i++) {
                            System.out.print(bt[i] & 0xFF);
                            System.out.print("-");
                            if (0 == i % 50) {
                                System.out.println();
                            }
                        }
                        System.out.println();
                    }
                    // The dump above prints these same bytes, so it matches what the client
                    // receives.
                    outputStream.write(bt);
                }
                else {
                    throw new IOException("connect to commagent failed");
                }
            }
        }
        catch (Exception e) {
            // Every failure, from a short body to an unknown message or a host error, gives the
            // same error document; only the log tells them apart.
            log.error(e);
            response.setContentType("text/xml");
            try {
                if (outputStream == null) {
                    outputStream = response.getOutputStream();
                }
                // The Content-Type here never names a charset, unlike a normal reply when
                // CEncoding is set.
                outputStream.write("<?xml version='1.0' encoding='UTF-8' ?><error>request message is not register</error>".getBytes());
            }
            catch (IOException e2) {
                log.error(e2);
                // A failure to write the error document is logged and rethrown; the finally block
                // still stops the connection and closes the streams before it leaves the method.
                throw e2;
            }
        }
        finally {
            // The commagent connection is stopped whether the request succeeded or not.
            if (commagentContext != null) {
                commagentContext.stop_conn();
            }
            if (outputStream != null) {
                // Output is closed only after the commagent connection has been stopped.
                outputStream.close();
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                }
                catch (IOException e) {
                    // A failure closing the input is only logged here.
                    log.error(e);
                }
            }
        }
    }
    
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Only the presence of a parameter named wsdl matters, not its value.
        Enumeration   enuma   =   request.getParameterNames(); 
        boolean flag = false;
        while(enuma.hasMoreElements())   {  
            String name = (String)enuma.nextElement(); 
            if (name.equals("wsdl")) {
                flag = true;
                break;
            }
        }   
        if (flag) {
            InputStream inputStream = null;
            PrintWriter printWriter = null;
            try {
                // 获得内容的长度
                int contentLength = request.getContentLength();
                // 如果Keep-Alive设备成功，则读取网络流的时候要注意readLen==contentLength
                // inputStream.read(rawdata,0,contentLength)返回的contentLength长度和实际的contentLength可能不一致
                if (contentLength > 0) {
                    // With the wsdl parameter, any body is read fully in the same way as in
                    // doPost; failures are printed, and the reply is still sent.
                    inputStream = request.getInputStream();
                    byte[] chunk = new byte[Math.min(contentLength, 8192)];
                    ByteArrayOutputStream received = new ByteArrayOutputStream(chunk.length);
                    int readLen = 0;

                    while (readLen < contentLength) {
                        int len = inputStream.read(chunk, 0, Math.min(chunk.length, contentLength - readLen));
                        if (len < 0) {
                            throw new EOFException("unexpected end of request body");
                        }
                        received.write(chunk, 0, len);
                        readLen += len;
                    }
                    byte[] rawdata = received.toByteArray();
                    String requestXML = new String(rawdata);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (printWriter != null) {
                    printWriter.close();
                }
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            
            response.setContentType("text/xml");
            OutputStream outputStream = response.getOutputStream();
            // Nothing is written before the flush and close, so the reply is an empty text/xml
            // body.
            outputStream.flush();
            outputStream.close();
        }
        else {
            // Any GET without wsdl is handled as a POST.
            doPost(request, response);
        }
    }
    
    /**
     * Overrides the dispatching service method, so every HTTP method, GET included, goes to
     * doPost, and doGet runs only when called directly.
     */
    public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doPost(request,response);
    }

}
