/*
 * Servlet that turns an incoming XML request into MML, sends it to a commagent server and returns
 * the reply converted back into XML. init builds the static logger and adapter cache once and
 * copies the timeout. doPost reads and trims the body and lets XMLTransformer work out the
 * transaction name. It picks the commagent channel for that name and does the request and reply
 * over a new connection, which is stopped in finally. Any failure produces a fixed XML error
 * document. doGet and service both hand the request to doPost.
 */
package com.ralreno.crmipd.inter.adapter.xml;

import com.ralreno.crmipd.inter.adapter.AdapterCacheManager;
import com.ralreno.crmipd.inter.adapter.AdapterConfiguration;
import com.ralreno.crmipd.inter.adapter.XMLTransformer;
import com.ralreno.crmipd.inter.commagent.CommagentConfig;
import com.ralreno.crmipd.inter.commagent.CommagentContext;
import com.ralreno.crmipd.inter.exception.ModelNotFoundException;
import com.ralreno.crmipd.inter.util.ServletLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 
 * xml protocol to ncsp protocol
 *
 */
public class XML_ClientAdapter extends HttpServlet {

	/**
	 * Per-instance copy of AdapterConfiguration.timeout, sent with every commagent request.
	 */
	private int timeout;

	/**
	 * Shared by every instance of this servlet and built only by the first init that finds it
	 * null.
	 */
	private static AdapterCacheManager adapterCacheManager = null;

	private static ServletLog log = null;

	/**
	 * init servlet and bring in cache config
	 */
	@Override
	public void init() {
		// Set before startCache runs, so any startup code that reads this property sees client
		// mode.
		System.setProperty("cacheMG_type", "client");

		// initialize logger config
		if (log == null) {
			String logFile = this.getInitParameter("logconfig");
			log = new ServletLog(logFile);
		}

		// initialize cache config
		if (adapterCacheManager == null) {
			String filepath = this.getInitParameter("configFile");
			adapterCacheManager = AdapterCacheManager.startCache(filepath);
		}

		// special sign
		timeout = AdapterConfiguration.timeout;
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		InputStream in = null;
		OutputStream out = null;
		CommagentContext commagent = null;
		// any exception is answered with an XML error message
		try {

			int l = request.getContentLength();
			log.debug("contentLength=" + l);
			// getContentLength gives -1 for an unknown length. Both -1 and 0 skip all processing
			// and leave an empty response.
			if (l>0) {

				in = request.getInputStream();
				int size = 0;
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				byte[] chunk = new byte[4096];
				// Stops at exactly l bytes and never requests more than remain, for example 4096,
				// 4096 and 1808 for l=10000. An early -1 means the body was shorter than
				// announced.
				while (size < l) {
					int rt = in.read(chunk, 0, Math.min(chunk.length, l - size));
					if (rt < 0) {
						throw new IOException("unexpected end of request body");
					}
					buffer.write(chunk, 0, rt);
					size += rt;
				}
				byte[] rawdata = buffer.toByteArray();

				String requestXML = null;
				// CEncoding applies to the HTTP side in both directions, and the platform default
				// charset is used when it is unset.
				String cencoding = System.getProperty("CEncoding");
				if (cencoding == null) {
					// Trimming drops whitespace around the document before commonProcess examines
					// it.
					requestXML = new String(rawdata).trim();
				} else {
					requestXML = new String(rawdata, cencoding).trim();
				}

				log.debug("requestXML=".concat(requestXML));
				String transactionName = XMLTransformer.commonProcess(adapterCacheManager, requestXML);
				if (transactionName == null || transactionName.length() == 0) {
					throw new ModelNotFoundException("can not identity xml message information");
				}
				log.debug("TransactionName=".concat(transactionName));

				// Splits at the first underscore, so "CRM_1001" gives "CRM" and "1001", and
				// "A_B_C" gives "A" and "B_C". Without an underscore, substring throws and the
				// error reply is sent.
				int temp = transactionName.indexOf("_");
				String appid = transactionName.substring(0, temp);
				String transcode = transactionName.substring(temp + 1);
				String reqTransactionName = AdapterConfiguration.CLIENT_REQ_PREFIX.concat(transactionName);
				log.debug("REQTransactionName=".concat(reqTransactionName));
				String requestMML = XMLTransformer.transformXML2MML(adapterCacheManager, reqTransactionName,
						requestXML, true);
				log.debug("RequestMML=".concat(requestMML));
				// The commagent address comes from the channel stored under the request-prefixed
				// name.
				AdapterCacheManager.Channel channel = adapterCacheManager.getChannel(reqTransactionName);
				requestMML = XMLTransformer
						.processXML2MML(adapterCacheManager, reqTransactionName, requestMML);
				log.debug("ProcessedXML2MML=".concat(requestMML));

				// get commagent ip
				String commagentIP = channel.getIp();
				log.debug("CommagentIP=".concat(commagentIP));
				// A non-numeric port throws NumberFormatException, which leads to the error reply.
				int commagentPort = Integer.parseInt(channel.getPort());
				log.debug("CommagentPort=" + commagentPort);
				commagent = CommagentContext.conn_server(commagentIP, commagentPort);
				if (commagent != null) {
					// Busencoding is used only for the MML bytes exchanged with the commagent.
					String busencoding = System.getProperty("Busencoding");
					byte[] mmlbyte = null;
					if (busencoding == null) {
						mmlbyte = requestMML.getBytes();
					} else {
						mmlbyte = requestMML.getBytes(busencoding);
					}
					commagent.sendMessage(CommagentConfig.MSGREQUEST, appid, mmlbyte, transcode, this.timeout);
					// The reply is read on the same connection straight after the send.
					byte[] rb = commagent.readMessageAsByteArray();
					String responseMML = null;
					if (busencoding == null) {
						responseMML = new String(rb);
					} else {
						responseMML = new String(rb, busencoding);
					}
					log.debug("responseMML=".concat(responseMML));
					String rspTransactionName = AdapterConfiguration.CLIENT_RSP_PREFIX.concat(transactionName);
					log.debug("RSPTransactionName=".concat(rspTransactionName));
					// The reply side uses the response-prefixed name and reverses the order:
					// processing first, then the transform.
					responseMML = XMLTransformer.processMML2XML(adapterCacheManager, rspTransactionName, responseMML);
					log.debug("ProcessedMM2XMLL=".concat(responseMML));
					String responseXML = XMLTransformer.transformMML2XML(adapterCacheManager, rspTransactionName,
							responseMML, true);
					log.debug("ResponseXML=".concat(responseXML));
					response.setContentType("text/xml");
					out = response.getOutputStream();
					// The reply is trimmed before encoding, so surrounding whitespace from the
					// transform is not sent.
					responseXML = responseXML.trim();
					if (cencoding == null) {
						out.write((responseXML.getBytes()));
					} else {
						out.write((responseXML.getBytes(cencoding)));
					}
				} else {
					throw new IOException("connect to commagent failed");
				}
			}
		} catch (Exception e) {
			// Any exception from reading, lookup, connecting or converting gets the same error
			// document.
			log.error(e);
			response.setContentType("text/xml");
			try {
				// out is already open if the failure occurred while writing the reply.
				if (out == null) {
					out = response.getOutputStream();
				}
				out.write(("<?xml version='1.0' encoding='UTF-8' ?>" +
								"<error>request message is not register</error>").getBytes());
			} catch (IOException e1) {
				log.error(e1);
			}
		} finally {
			// The commagent connection is stopped whether the request succeeded or not.
			if (commagent != null) {
				commagent.stop_conn();
			}
			if (out != null) {
				out.close();
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException e1) {
					log.error(e1);
					// A failure while closing the input is logged and then rethrown.
					throw e1;
				}
			}
		}
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		doPost(request, response);
	}

	/**
	 * Overriding this method routes every HTTP method straight to doPost, bypassing the
	 * container's normal per-method dispatch.
	 */
	public void service(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		doPost(request, response);
	}
}
