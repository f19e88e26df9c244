/*
 * Bridges SOAP-over-HTTP callers to a commagent bus: doPost reads the request body, asks
 * XMLTransformer.commonProcess for an "appid_transcode" transaction name, converts the SOAP to MML
 * in two steps, sends it on the channel configured for that name, and turns the reply back into a
 * text/xml SOAP response. init must run first, because it starts the static AdapterCacheManager
 * that every conversion and channel lookup uses. service hands every request to doPost, and any
 * exception becomes one fixed XML error body.
 */
package com.ralreno.crmipd.inter.adapter.webservice;

import com.ralreno.crmipd.inter.adapter.AdapterCacheManager;
import com.ralreno.crmipd.inter.adapter.AdapterConfiguration;
import com.ralreno.crmipd.inter.adapter.XMLTransformer;
import com.ralreno.crmipd.inter.commagent.CommagentConfig;
import com.ralreno.crmipd.inter.commagent.CommagentContext;
import com.ralreno.crmipd.inter.exception.ModelNotFoundException;
import com.ralreno.crmipd.inter.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WSClientAdapterForTuxedo extends HttpServlet {
	
	/**
	 * Copied from AdapterConfiguration.timeout in init and passed with every request sent to the
	 * bus.
	 */
	private int timeout;
	
	
	/**
	 * Static, so one cache serves all instances of this servlet; only the first init that finds it
	 * null starts it.
	 */
	private static AdapterCacheManager adapterCacheManager;

	public void init() throws ServletException {
		super.init();
		// Set JVM-wide, before the cache is started, so it is visible to every class in the
		// process.
		System.setProperty("cacheMG_type", "client");

		if (adapterCacheManager == null) {
			String configFile = this.getInitParameter("configFile");
			adapterCacheManager = AdapterCacheManager.startCache(configFile);
		}
		timeout = AdapterConfiguration.timeout;
	}
	
	

	public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		InputStream in = null;
		PrintWriter out = null;
		CommagentContext commConn = null;
		try {
			// With an unknown (-1) or zero length nothing is read or written, so the reply is
			// empty rather than the error body.
			int contlen = req.getContentLength();
			if (contlen > 0) {
			    
				in = req.getInputStream();
				byte[] rawdata = readBody(in, contlen);
				// Decoded with the platform default charset.
				String requestSOAP = new String(rawdata);
				
				Log.debug("requestSOAP=" + requestSOAP);
				// A null or empty name becomes the ModelNotFoundException below, which ends in the
				// error body.
				String transactionName = XMLTransformer.commonProcess(adapterCacheManager, requestSOAP);
				if (transactionName != null && transactionName.length() != 0) {
					// Splits at the first underscore, so "100_2001" gives appid "100" and
					// transcode "2001"; a name without an underscore makes substring(0, -1) throw,
					// which also ends in the error body.
					int index = transactionName.indexOf('_');
					String appid = transactionName.substring(0, index);
					String transcode = transactionName.substring(index + 1);

					// The request side uses CLIENT_REQ_PREFIX and the response side
					// CLIENT_RSP_PREFIX on the same name, so each direction has its own mapping in
					// the cache.
					String ReqTransactionName = AdapterConfiguration.CLIENT_REQ_PREFIX.concat(transactionName);
					Log.debug("ReqTransactionName=" + ReqTransactionName);
					String requestMML = XMLTransformer.transformXML2MML(adapterCacheManager, ReqTransactionName, requestSOAP, true);
					Log.debug("RequestRawMML=" + requestMML);
					requestMML = XMLTransformer.processXML2MML(adapterCacheManager, ReqTransactionName, requestMML);
					Log.debug("RequestMML=" + requestMML);


					AdapterCacheManager.Channel commagentChannel = adapterCacheManager.getChannel(ReqTransactionName);
					String CommagentIP = commagentChannel.getIp();
					Log.debug("CommagentIP=" + CommagentIP);
					// A port that is not a number throws NumberFormatException, which is caught
					// below and answered with the error body.
					int CommagentPort = Integer.parseInt(commagentChannel.getPort());
					Log.debug("CommagentPort=" + CommagentPort);

					commConn = CommagentContext.conn_server(CommagentIP, CommagentPort);
					if (commConn != null) {
					    
						String responseMML;
						
						// the id sent to the bus is the numeric sum of appid and transcode
						appid = String.valueOf(Integer.parseInt(appid) + Integer.parseInt(transcode));
					

						// With appid "100" and transcode "2001" the id sent is "2101"; both parts
						// must parse as int, or the request ends in the error body.
						commConn.sendMessage(CommagentConfig.MSGREQUEST, appid, requestMML, transcode, timeout);

						responseMML = commConn.readMessageAsString();


						Log.debug("responseMML=" + responseMML);
						// ISO-8859-1 maps each char up to U+00FF to exactly one byte, so this
						// rebuilds the raw bytes one-for-one and decodes them as GBK; any char
						// above U+00FF would become '?'.
						responseMML = new String(responseMML.getBytes("ISO-8859-1"),"GBK");
						
						String RspTransactionName = AdapterConfiguration.CLIENT_RSP_PREFIX.concat(transactionName);
						Log.debug("RspTransactionName=" + RspTransactionName);

						responseMML = XMLTransformer.processMML2XML(adapterCacheManager, RspTransactionName, responseMML);
						Log.debug("ProcessedMML=" + responseMML);
						String responseSOAP = XMLTransformer.transformMML2XML(adapterCacheManager, RspTransactionName, responseMML, true);
						Log.debug("ResponseSOAP=" + responseSOAP);
					
						
						res.setContentType("text/xml");
						out = res.getWriter();
						out.write(responseSOAP);
					} else {
						throw new IOException("connect to commagent failed");
					}
				} else {
					throw new ModelNotFoundException("can not identity soap message information");
				}
			}
		} catch (Exception e) {
			Log.error(e);
			res.setContentType("text/xml");
			try {
				// If the writer cannot be obtained or written, the IOException is logged and
				// rethrown to the container, and finally still stops the connection and closes the
				// streams.
				out = res.getWriter();
				out.write("<?xml version='1.0' encoding='UTF-8' ?><error>request message is not register</error>");
			} catch (IOException e1) {
				Log.error(e1);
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
					Log.error(e);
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
	 * Reads at most contlen bytes in 8192-byte chunks and stops early at end of stream, so the
	 * result can be shorter than contlen; a 20000-byte body arrives as reads of 8192, 8192 and
	 * 3616.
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
