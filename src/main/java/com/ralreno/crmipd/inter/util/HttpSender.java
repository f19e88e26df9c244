/*
 * Sends a document by HTTP POST and returns the reply body as a string. doPost and callService
 * differ only in whether a SOAPAction header is added. Each call opens its own connection and
 * disconnects it in finally. Failures reach the caller as HttpException: a non-200 status carries
 * that status, and any other exception carries -1 and the cause.
 */
package com.ralreno.crmipd.inter.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import com.ralreno.crmipd.inter.exception.HttpException;

/**
 * Posts an XML or SOAP document over HTTP and returns the reply body (UTF-8 both ways).
 */
public class HttpSender {

	public static String doPost(String xml, String url) throws HttpException {
		return post(xml, null, url);
	}

	public static String callService(String soap, String soapAction, String url) throws HttpException {
		return post(soap, soapAction, url);
	}

	/**
	 * A failed call or a status other than 200 is an HttpException carrying the status.
	 */
	private static String post(String xml, String soapAction, String url) throws HttpException {
		HttpURLConnection httpConnection = null;
		try {
			httpConnection = (HttpURLConnection) new URL(url).openConnection();
			httpConnection.setRequestMethod("POST");
			httpConnection.setDoOutput(true);
			httpConnection.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
			if (soapAction != null) {
				httpConnection.setRequestProperty("SOAPAction", soapAction);
			}
			OutputStream os = httpConnection.getOutputStream();
			os.write(xml.getBytes("UTF-8"));
			os.close();
			// getResponseCode completes the request and reads the status. 200 is the only success,
			// so 201 or 204 also throw.
			int rspCode = httpConnection.getResponseCode();
			if (rspCode != HttpURLConnection.HTTP_OK) {
				throw new HttpException(rspCode, "http status " + rspCode + " from " + url);
			}
			InputStream is = httpConnection.getInputStream();
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			byte[] temp = new byte[4096];
			int len;
			// The whole body is collected as bytes before decoding, so a UTF-8 character split
			// across two reads still decodes correctly.
			while ((len = is.read(temp)) > 0) {
				data.write(temp, 0, len);
			}
			is.close();
			return data.toString("UTF-8");
		} catch (HttpException e) {
			// Rethrown unchanged so the catch below does not replace the status with -1.
			throw e;
		} catch (Exception e) {
			throw new HttpException(-1, "http call to " + url + " failed: " + e.getMessage(), e);
		} finally {
			if (httpConnection != null) {
				httpConnection.disconnect();
			}
		}
	}
}
