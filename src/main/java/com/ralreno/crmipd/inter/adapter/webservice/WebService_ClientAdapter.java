/*
 * Accepts SOAP over HTTP, converts it to MML, exchanges it as bytes with a commagent bus and
 * returns the converted reply, like WSClientAdapterForTuxedo but with charsets taken from system
 * properties: CEncoding for the HTTP side, Busencoding for the bus side, and debugEncoding "true"
 * to dump each byte array to standard output. Chunked requests are read line by line, others by
 * content length. init must run first, creating the static ServletLog and AdapterCacheManager that
 * doPost uses; service hands every request to doPost, and any exception becomes a fixed XML error
 * body.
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

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WebService_ClientAdapter extends HttpServlet {
	
	private int timeout;
	
	private static AdapterCacheManager adapterCacheManager;
	
	/**
	 * Static and shared by all instances; built by the first init from the "logconfig" init
	 * parameter.
	 */
	private static ServletLog log;

	public void init() throws ServletException {
		super.init();
		System.setProperty("cacheMG_type", "client");
		
		if (log == null) {
		    String logFile = this.getInitParameter("logconfig");
		    log = new ServletLog(logFile);
		}

		if (adapterCacheManager == null) {
			String configFile = this.getInitParameter("configFile");
			adapterCacheManager = AdapterCacheManager.startCache(configFile);
		}
		timeout = AdapterConfiguration.timeout;
	}

	public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		InputStream in = null;
		OutputStream out = null;
		CommagentContext commConn = null;
		
		try {
		    // When CEncoding is unset, the body is decoded with the platform default, and the MML
		    // and reply pass through Util.unicode2Default and Util.default2Unicode instead.
		    String Encoding = System.getProperty("CEncoding");
		    log.debug("Encoding="+Encoding);
            // Only the exact value "chunked" selects the line-reading branch; a missing header or
            // any other value uses the content length.
            String headTransfer = req.getHeader("Transfer-Encoding");
    
            // The request's own charset is used only in the chunked branch; the length-based
            // branch decodes with CEncoding alone.
            String enc = req.getCharacterEncoding();
            if (enc == null){
                enc = Encoding;
            }

            String requestSOAP = "";

            String debugEncoding = System.getProperty("debugEncoding");
            in = req.getInputStream();
            // Reads to end of stream and ends every line, the last one included, with "\n", so
            // CRLF line ends become LF.
            if (headTransfer != null && "chunked".equals(headTransfer)) {
                log.debug("read chunked mesage");
                BufferedReader br = null;
                if (enc == null) {
                    br = new BufferedReader(new InputStreamReader(in));
                } else {
                    br = new BufferedReader(new InputStreamReader(in, enc));
                }
                StringBuffer sb = new StringBuffer();
                String lenStr = null;
                while ((lenStr = br.readLine()) != null) {
                    sb.append(lenStr).append("\n");
                }
                requestSOAP = sb.toString();
            }else{
                log.debug("use common way to read message");
                int contlen = req.getContentLength();
        		if (contlen > 0) {
                    byte[] rawdata = readBody(in, contlen);
                    
                    // Prints each byte as an unsigned value from 0 to 255 followed by "-"; the
                    // line breaks after index 0 and then after every index divisible by 50, so the
                    // first line holds one value and later lines hold 50.
                    if (debugEncoding != null && "true".equals(debugEncoding)){
                        System.out.println("CREQ encoding : ");
                    	int loopi;
                       	for (loopi = 0; loopi < rawdata.length; loopi++){
                            int  ii =  rawdata[loopi]&0xff;
                            System.out.print(ii);            
                            System.out.print("-");
                            if(loopi%50==0){
                            	System.out.println();
                            }
                        }
                        System.out.println();
                    }
                    
                    // trim removes leading and trailing whitespace and control characters before
                    // the transaction is identified.
                    if (Encoding == null) {
                        requestSOAP = new String(rawdata).trim();
                    } else {
                        requestSOAP = new String(rawdata, Encoding).trim();
                    }
                }else{
                	// The empty requestSOAP still goes on to commonProcess, so processing does not
                	// stop here as it does in WSClientAdapterForTuxedo.
                	log.debug("contentLength="+contlen);
                	
                }
            }
            
            log.debug("requestSOAP="+requestSOAP);
		
			// A chunked body is trimmed only for this lookup; transformXML2MML below receives the
			// untrimmed text.
			String transactionName = XMLTransformer.commonProcess(adapterCacheManager, requestSOAP.trim());
			
			if (transactionName != null && transactionName.length() != 0) {
				// "100_2001" gives appid "100" and transcode "2001"; a name with no underscore
				// makes substring throw, which ends in the error body.
				int index = transactionName.indexOf('_');
				String appid = transactionName.substring(0, index);
				String transcode = transactionName.substring(index + 1);

				String ReqTransactionName = AdapterConfiguration.CLIENT_REQ_PREFIX.concat(transactionName);
				log.debug("ReqTransactionName=" + ReqTransactionName);
				
				
				
				String requestMML = XMLTransformer.transformXML2MML(adapterCacheManager, ReqTransactionName, requestSOAP, true);
				log.debug("RequestRawMML=" + requestMML);
				
				requestMML = XMLTransformer.processXML2MML(adapterCacheManager, ReqTransactionName, requestMML);
				
                // Applied only when CEncoding is unset, matching the default2Unicode call on the
                // reply.
                if (Encoding == null) {
                	requestMML = Util.unicode2Default(requestMML);
                }
                
				log.debug("RequestMML=" + requestMML);

				AdapterCacheManager.Channel commagentChannel = adapterCacheManager.getChannel(ReqTransactionName);
				String CommagentIP = commagentChannel.getIp();
				log.debug("CommagentIP=" + CommagentIP);
				// A port that is not a number throws NumberFormatException, caught below and
				// answered with the error body.
				int CommagentPort = Integer.parseInt(commagentChannel.getPort());
				log.debug("CommagentPort=" + CommagentPort);

				// A null connection becomes an IOException, answered with the error body.
				commConn = CommagentContext.conn_server(CommagentIP, CommagentPort);
				if (commConn != null) {
				    String responseMML;
                    // The same charset encodes the request and decodes the reply; when unset, the
                    // platform default is used for both.
                    String Busencoding = System.getProperty("Busencoding");
                    byte[] mmlBytes = null;
                    if (Busencoding == null) {
                    	mmlBytes = requestMML.getBytes();
                    } else {
                    	mmlBytes = requestMML.getBytes(Busencoding);
                    }
                    
                    if (debugEncoding != null && "true".equals(debugEncoding)){
                        System.out.println("send to bus encoding : ");
                    	int loopi;
                    	int len = mmlBytes.length;
                       	for (loopi = 0; loopi < len; loopi++){
                            int  ii =  mmlBytes[loopi]&0xff;
                            System.out.print(ii);            
                            System.out.print("-");
                            if(loopi%50==0){
                            	System.out.println();
                            }
                        }
                        System.out.println();
                    }
                    // The appid goes unchanged, not summed with the transcode as in
                    // WSClientAdapterForTuxedo.
                    commConn.sendMessage(CommagentConfig.MSGREQUEST, appid, mmlBytes, transcode, timeout);
                    // Read as raw bytes and decoded below with the same Busencoding used to send.
                    byte[] rspBytes = commConn.readMessageAsByteArray();
                    
                    if (debugEncoding != null && "true".equals(debugEncoding)){
                        System.out.println("receive from bus byte : ");
                    	int loopi;
                    	int len  = rspBytes.length;
                       	for (loopi = 0; loopi < len; loopi++){
                            int  ii =  rspBytes[loopi]&0xff;
                            System.out.print(ii);            
                            System.out.print("-");
                            if(loopi%50==0){
                            	System.out.println();
                            }
                        }
                        System.out.println();
                    }
                    
                    if (Busencoding == null) {
                    	responseMML = new String(rspBytes);
                    } else {
                    	responseMML = new String(rspBytes,Busencoding);
                    }

					log.debug("responseMML=" + responseMML);
					
					String RspTransactionName = AdapterConfiguration.CLIENT_RSP_PREFIX.concat(transactionName);
					log.debug("RspTransactionName=" + RspTransactionName);

					responseMML = XMLTransformer.processMML2XML(adapterCacheManager, RspTransactionName, responseMML);
					log.debug("ProcessedMML=" + responseMML);
					String responseSOAP = XMLTransformer.transformMML2XML(adapterCacheManager, RspTransactionName, responseMML, true);
					log.debug("ResponseSOAP=" + responseSOAP);
				
					// CEncoding "UTF-8" gives "text/xml;charset=UTF-8"; when unset the type stays
					// plain "text/xml".
					String contentType = "text/xml";
					if (Encoding != null){
						contentType = contentType + ";charset=" + Encoding;
					}
					res.setContentType(contentType);
					
					// Trimmed before encoding, so no leading or trailing whitespace reaches the
					// caller.
					responseSOAP = responseSOAP.trim();
					out = res.getOutputStream();
					byte[] bt = null;
                    if (Encoding == null){
                    	responseSOAP = Util.default2Unicode(responseSOAP);
                    	bt = responseSOAP.getBytes();
                    }else{
                    	bt = responseSOAP.getBytes(Encoding);
                    }
                    
                    if (debugEncoding != null && "true".equals(debugEncoding)){
                        System.out.println("CRSP encoding : ");
                    	int loopi;
                    	int len = bt.length;
                       	for (loopi = 0; loopi < len; loopi++){
                            int  ii =  bt[loopi]&0xff;
                            System.out.print(ii);            
                            System.out.print("-");
                            if(loopi%50==0){
                            	System.out.println();
                            }
                        }
                        System.out.println();
                    }
                    
					out.write(bt);
				} else {
					throw new IOException("connect to commagent failed");
				}
			} else {
				throw new ModelNotFoundException("can not identity soap message information");
			}
		} catch (Exception e) {
			log.error(e);
			res.setContentType("text/xml");
			try {
			    // Reuses the stream if the success path already took it, so the error path never
			    // asks for a writer after getOutputStream; an IOException here is logged and
			    // rethrown, and finally still stops the connection and closes the streams.
			    if (out == null){
			        out = res.getOutputStream();
			    }
				out.write("<?xml version='1.0' encoding='UTF-8' ?><error>request message is not register</error>".getBytes());
			} catch (IOException e1) {
			    log.error(e1);
				throw e1;
			}
		} finally {
			// The commagent connection is stopped whether the request succeeded or not.
			if (commConn != null) {
				commConn.stop_conn();
			}
			if (out != null) {
				out.close();
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				    log.error(e);
				}
			}
		}
	}

	/**
	 * Only a parameter named exactly "wsdl" counts; such a request gets an empty text/xml body,
	 * while any other request goes to doPost.
	 */
	public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		Enumeration enuma = req.getParameterNames();
		boolean hasWSDL = false;
		while (enuma.hasMoreElements()) {
			String para = (String) enuma.nextElement();
			if (para.equals("wsdl")) {
				hasWSDL = true;
				break;
			}
		}

		if (hasWSDL) {
			String soapXML = null;

			InputStream in = null;
			PrintWriter out = null;
			try {
				int contlen = req.getContentLength();
				if (contlen > 0) {
					in = req.getInputStream();
					byte[] rawdata = readBody(in, contlen);
					soapXML = new String(rawdata);
				}

			} catch (Exception e) {
				e.printStackTrace();

			} finally {
				if (out != null) {
					out.close();
				}
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

			}

			res.setContentType("text/xml");
			OutputStream outObj = res.getOutputStream();
			outObj.flush();
			outObj.close();
		} else {
			doPost(req, res);
		}
	}

	/**
	 * Overrides HttpServlet.service, so every request, whatever its HTTP method, goes straight to
	 * doPost.
	 */
	public void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		doPost(req, res);
	}

	/**
	 * Reads at most contlen bytes in 8192-byte chunks and stops early at end of stream; the buffer
	 * starts at no more than 8192 bytes, whatever contlen says.
	 */
	private static byte[] readBody(InputStream in, int contlen) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.min(contlen, 8192));
		byte[] buf = new byte[8192];
		int remaining = contlen;
		while (remaining > 0) {
			int len = in.read(buf, 0, Math.min(buf.length, remaining));
			if (len < 0) {
				break;
			}
			bos.write(buf, 0, len);
			remaining -= len;
		}
		return bos.toByteArray();
	}
}
