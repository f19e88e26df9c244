/*
 * Servlet that turns an incoming XML request into an MML message, sends it to a commagent server
 * and returns the reply converted back into XML. init sets up the static logger and adapter cache
 * once and copies the timeout. doPost reads the body and lets XMLTransformer find the transaction
 * name. It then picks the commagent channel for that name and does the round trip over a new
 * connection, which is stopped in finally. Any failure yields a fixed XML error document. doGet
 * serves the stored wsdl bytes when a wsdl parameter is present.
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
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CopyOfXML_ClientAdapter extends HttpServlet {

	/**
	 * Per-instance copy of AdapterConfiguration.timeout, passed with each commagent request.
	 */
	private int timeout;

	/**
	 * Static, so all instances of this servlet share it. Only the first init that finds it null
	 * builds it.
	 */
	private static AdapterCacheManager adapterCacheManager = null;

	/**
	 * Bytes that doGet writes out when the request has a wsdl parameter.
	 */
	private static byte[] wsdl = null;

	private static ServletLog log = null;

	/**
	 * init servlet and bring in cache config
	 */
	@Override
	public void init() {
		
		// Set before the cache is started, so any startup code that reads this property sees
		// client mode.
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

		// wsdl parameter and root path are looked up, but the wsdl content is not loaded
		if (wsdl == null) {
			this.getInitParameter("wsdl");
			this.getServletContext().getRealPath("/");
		}

		// special sign
		timeout = AdapterConfiguration.timeout;
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		InputStream in = null;
		OutputStream out = null;
		CommagentContext commagent = null;
		try {

			// getContentLength returns -1 when the length is unknown. For that value and for 0 the
			// whole exchange is skipped and the response body stays empty.
			int l = request.getContentLength();
			log.debug("contentLength=" + l);
			if (l > 0) {

				in = request.getInputStream();
				int size = 0;
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				byte[] chunk = new byte[4096];
				// Reads until exactly l bytes are buffered, never asking for more than remain. For
				// example, l=10000 gives reads of up to 4096, 4096 and 1808 bytes. A -1 before
				// that means the body was shorter than announced.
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
				// CEncoding decodes the request and encodes the reply. When it is unset, the
				// platform default charset is used.
				String cencoding = System.getProperty("CEncoding");
				if (cencoding == null) {
					requestXML = new String(rawdata);
				} else {
					requestXML = new String(rawdata, cencoding);
				}

				log.debug("requestXML=".concat(requestXML));
				// judge tranname by root element
				String transactionName = XMLTransformer.commonProcess(
						adapterCacheManager, requestXML);

				if (transactionName == null || transactionName.length() == 0) {
					throw new ModelNotFoundException(
							"can not identity xml message information");
				}
				log.debug("TransactionName=".concat(transactionName));

				// Splits at the first underscore, so "CRM_1001" gives appid "CRM" and transcode
				// "1001", and "A_B_C" gives "A" and "B_C". A name with no underscore makes
				// substring throw, which ends in the error reply.
				int temp = transactionName.indexOf("_");
				String appid = transactionName.substring(0, temp);
				String transcode = transactionName.substring(temp + 1);

				String reqTransactionName = AdapterConfiguration.CLIENT_REQ_PREFIX.concat(transactionName);
				
				
				
				log.debug("REQTransactionName=".concat(reqTransactionName));

				String requestMML = XMLTransformer.transformXML2MML(
						adapterCacheManager, reqTransactionName, requestXML,
						true);
				log.debug("RequestMML=".concat(requestMML));
				// The channel that holds the commagent address is chosen by the request-prefixed
				// name.
				AdapterCacheManager.Channel channel = adapterCacheManager
						.getChannel(reqTransactionName);

				requestMML = XMLTransformer.processXML2MML(adapterCacheManager,
						reqTransactionName, requestMML);
				log.debug("ProcessedXML2MML=".concat(requestMML));

				// get commagent ip
				String commagentIP = channel.getIp();
				log.debug("CommagentIP=".concat(commagentIP));
				// A port that is not a number throws NumberFormatException, which leads to the
				// error reply.
				int commagentPort = Integer.parseInt(channel.getPort());
				log.debug("CommagentPort=" + commagentPort);
				commagent = CommagentContext.conn_server(
						commagentIP, commagentPort);

				if (commagent != null) {

					// Busencoding converts MML to and from bytes on the commagent side, separately
					// from the CEncoding used on the HTTP side.
					String busencoding = System.getProperty("Busencoding");
					byte[] mmlbyte = null;
					if (busencoding == null) {
						mmlbyte = requestMML.getBytes();
					} else {
						mmlbyte = requestMML.getBytes(busencoding);
					}

					commagent.sendMessage(CommagentConfig.MSGREQUEST, appid,
							mmlbyte, transcode, this.timeout);

					// The reply is read on the same connection, right after the send.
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

					// Reply mapping uses the response-prefixed name and reverses the request
					// order: processing first, then the transform.
					responseMML = XMLTransformer.processMML2XML(
							adapterCacheManager, rspTransactionName,
							responseMML);
					log.debug("ProcessedMM2XMLL=".concat(responseMML));

					String responseXML = XMLTransformer.transformMML2XML(
							adapterCacheManager, rspTransactionName,
							responseMML, true);
					log.debug("ResponseXML=".concat(responseXML));

					response.setContentType("text/xml");
					out = response.getOutputStream();
					if (cencoding == null) {
						byte[] s = responseXML.getBytes();
						out.write((s));
					} else {
						byte[] s = responseXML.getBytes(cencoding);
						out.write((s));
					}

				} else {
					throw new IOException("connect to commagent failed");
				}

			}
		} catch (Exception e) {

			// Every exception, whether from parsing, lookup, connecting or converting, gets the
			// same error document.
			log.error(e);
			response.setContentType("text/xml");
			try {
				// out is already open when the failure happened while the reply was being written.
				if (out == null) {
					out = response.getOutputStream();
				}

				out.write(("<?xml version='1.0' encoding='UTF-8' ?>" +
						"<error>request message is not register</error>")
						.getBytes());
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
					// A failure while closing the input is logged and then rethrown to the
					// container.
					throw e1;
				}
			}
		}

	}

	/**
	 * Returns the wsdl content
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		Enumeration enuma = request.getParameterNames();

		// Set when any parameter is named wsdl, whatever its value.
		boolean b = false;
		while (enuma.hasMoreElements()) {
			String name = (String) enuma.nextElement();
			if (name.equals("wsdl")) {
				b = true;
				break;
			}

		}

		if (b) {
			OutputStream out = response.getOutputStream();
			out.write(wsdl);
			out.flush();
			out.close();

		} else {
			// A GET without a wsdl parameter is handled as an XML post.
			doPost(request, response);
		}

	}

	/**
	 * Overriding this method sends every HTTP method, GET included, straight to doPost, so the
	 * container's own dispatch to doGet is bypassed.
	 */
	public void service(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		doPost(request, response);

	}

}
