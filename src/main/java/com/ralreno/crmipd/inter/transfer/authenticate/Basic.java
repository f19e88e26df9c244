/*
 * Sends a message to an HTTP URL and adds Basic authentication only when the server asks for it. A
 * first request probes the URL, and if the server answers 401 the message is POSTed on a fresh
 * connection with an Authorization header built by encodeByBase64. The response body is then
 * returned as text, read from the input or error stream depending on the status. decodeBase64 is
 * the reverse helper and is not called by sender.
 */
package com.ralreno.crmipd.inter.transfer.authenticate;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import java.util.Base64;

public class Basic {

	public static void main(String[] args) {

		String result = Basic
				.sender("http://127.0.0.1:8080/test/ok", "this is a test",
						"test:ok");
		System.out.println(result);
	}

	/**
	 * Returns the body lines, each followed by "\n". If any exception occurs before the body is
	 * read, it returns "", since the exception is only printed.
	 */
	public static String sender(String requestURL, String message,
			String credentials) {
		String retStr = "";
		HttpURLConnection httpConnection = null;
		try {
			URL url = new URL(requestURL);
			URLConnection uc = url.openConnection();

			// Both limits are 60000 ms, one minute each, and are set on this probing connection
			// only.
			uc.setConnectTimeout(60000);
			uc.setReadTimeout(60000);
			uc.setDoOutput(true);
			uc.setDoInput(true);

			httpConnection = (HttpURLConnection) uc;
			httpConnection.connect();
			// 读数据过程
			int rspCode = httpConnection.getResponseCode();
			// The status is read first: an error status has its body on the error stream.
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					rspCode == HttpURLConnection.HTTP_OK ? httpConnection.getInputStream()
							: httpConnection.getErrorStream()));

			// Only a 401 reply leads to the POST with Basic credentials; any other answer is
			// returned as it is.
			if (rspCode == 401) {
				// Drains the first response; the POST goes on a new connection.
				while (reader.readLine() != null) {

				}
				httpConnection = (HttpURLConnection) url.openConnection();
				httpConnection.setDoOutput(true);
				httpConnection.setRequestProperty("Content-Type",
						"text/xml; charset=utf-8");
				httpConnection.setRequestProperty("User-Agent", "Mozilla/4.0");
				httpConnection.setRequestProperty("Accept",
						"application/soap+xml, application/dime, "
								+ "multipart/related, text/*");
				httpConnection
						.setRequestProperty("Accept-Encoding", "gzip, deflate");
				httpConnection.setRequestProperty("Authorization", "Basic "
						+ encodeByBase64(credentials));
				httpConnection.setRequestProperty("Cache-Control", "no-cache");
				httpConnection.setRequestProperty("no-cache", "no-cache");
				httpConnection.setRequestMethod("POST");
				OutputStream os = httpConnection.getOutputStream();

				byte[] bt = (byte[]) null;
				// getBytes uses the platform default charset.
				bt = message.getBytes();
				os.write(bt);

				rspCode = httpConnection.getResponseCode();
				reader = new BufferedReader(new InputStreamReader(
						rspCode == HttpURLConnection.HTTP_OK ? httpConnection.getInputStream()
								: httpConnection.getErrorStream()));
				String tstr = "";
				String data = "";
				String dataTmp = "";
				while ((tstr = reader.readLine()) != null) {
					data = data + tstr + "\n";
					dataTmp += tstr;
				}
				retStr = data;
				reader.close();
			} else {

				String tstr = "";
				String data = "";
				String dataTmp = "";
				while ((tstr = reader.readLine()) != null) {
					data = data + tstr + "\n";
					dataTmp += tstr;
				}
				retStr = data;

			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// After a 401 this reference points at the POST connection, so that is the one
			// disconnected here.
			if (httpConnection != null) {
				httpConnection.disconnect();
			}
		}

		return retStr;
	}

	/**
	 * 对字符串进行BASE64编码
	 * 
	 * @param str
	 * @return String
	 */
	public static String encodeByBase64(String str) {
		if (str == null)
			return "";

		// Uses the standard alphabet with padding and no line breaks, on bytes taken in the
		// platform charset; for example, "test:ok" becomes "dGVzdDpvaw==".
		Base64.Encoder encode = Base64.getEncoder();
		return encode.encodeToString(str.getBytes());
	}

	/**
	 * 将BASE64字符串解码成普通字符串
	 * 
	 * @param str
	 * @return String
	 */
	public static String decodeBase64(String str) {
		if (str == null)
			return "";

		// The MIME decoder skips chars outside the Base64 alphabet, such as line breaks. Malformed
		// input, such as bad padding, throws and yields "".
		Base64.Decoder decoder = Base64.getMimeDecoder();
		try {
			byte[] b = decoder.decode(str);
			return new String(b);
		} catch (Exception e) {
			return "";
		}
	}

}
