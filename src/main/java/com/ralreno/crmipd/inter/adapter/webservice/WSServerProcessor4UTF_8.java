/*
 * Runs the same bus-to-web-service round trip as WSServerProcessor: strip one trailing comma,
 * convert MML to SOAP, post it with HttpSender, then convert the reply back to MML. It returns the
 * processed MML as is, with no Util.unicode2Default step and no SEncoding check.
 */
package com.ralreno.crmipd.inter.adapter.webservice;

import com.ralreno.crmipd.inter.adapter.AdapterConfiguration;
import com.ralreno.crmipd.inter.adapter.XMLTransformer;
import com.ralreno.crmipd.inter.commagent.concurrent.BasicProcessor;
import com.ralreno.crmipd.inter.util.HttpSender;
import com.ralreno.crmipd.inter.util.Log;

public class WSServerProcessor4UTF_8 extends BasicProcessor {
	
	private static String delimiter=",";
	public String process(String requestMML, String transcode) {
		
		
		
		String responseMML = null;
		try {
			Log.debug("RequestMML="+requestMML);

			
			// A null request throws here; the outer catch logs it and process returns null.
			if (requestMML.endsWith(delimiter)){
				requestMML=requestMML.substring(0,requestMML.length()-1);
			}
			// Appid "100" and transcode "2001" give "100_2001", which the prefixes below extend
			// for the request and response lookups.
			String transactionName = config.getAppid().concat("_").concat(transcode); 
			String reqTransactionName = AdapterConfiguration.SERVER_REQ_PREFIX.concat(transactionName);
			Log.debug("ReqTransactionName=" + reqTransactionName);


			String soapAction = adapterCacheManager.getSoapAction(transactionName);

		
			String responseSOAP = "";
			try {
				
				Log.debug("requestMML="+requestMML);

				requestMML = XMLTransformer.processMML2XML(adapterCacheManager, reqTransactionName, requestMML);
				Log.debug("ProcessedMML2XML=" + requestMML);

				String requestSOAP = XMLTransformer.transformMML2XML(adapterCacheManager, reqTransactionName, requestMML, true);
				Log.debug("RequestSOAP=" + requestSOAP);
     
				String requestURL=adapterCacheManager.getRemoteURL(reqTransactionName);
				responseSOAP = HttpSender.callService(requestSOAP, soapAction, requestURL);
				Log.debug("ResponseSOAP=" + responseSOAP);

				String rspTransactionName = AdapterConfiguration.SERVER_RSP_PREFIX.concat(transactionName);
				Log.debug("RSPTransactionName=" + rspTransactionName);

				// Errors are only logged, so a failure in processXML2MML returns this unprocessed
				// MML, while any earlier failure returns null.
				responseMML = XMLTransformer.transformXML2MML(adapterCacheManager, rspTransactionName, responseSOAP, true);
				Log.debug("ResponseMML=" + responseMML);

				responseMML = XMLTransformer.processXML2MML(adapterCacheManager, rspTransactionName, responseMML);
				
				Log.debug("ProcessedXML2MML=" + responseMML);

			} catch (Exception e) {
				Log.error(e);
			}
		} catch (Exception e) {
			Log.error(e);
		}
		
		return responseMML;
	}
	
	
	
}
