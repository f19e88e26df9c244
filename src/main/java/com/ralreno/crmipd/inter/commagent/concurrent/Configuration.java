package com.ralreno.crmipd.inter.commagent.concurrent;

/**
 * Address and port each hold a primary and a backup value joined by "|". For example "hostA|hostB"
 * splits into primary "hostA" and backup "hostB".
 */
public class Configuration {;

	/**
	 * 
	 * appid
	 */
	private String appid;
	/**
	 *  以 “|"分隔　主备 ip
	 *  
	 *   如： 
	 *   127.0.0.1 | 127.0.0.1
	 */	
	private String addressStr;
	/**
	 * 以"|"分隔　主备 port
	 */
	private String portStr;
	
	/**
	 * @return the appid
	 */
	public String getAppid() {
		return appid;
	}
	/**
	 * @param appid the appid to set
	 */
	public void setAppid(String appid) {
		this.appid = appid;
	}
	/**
	 * @return the addressStr
	 */
	public String getAddressStr() {
		return addressStr;
	}
	/**
	 * @param addressStr the addressStr to set
	 */
	public void setAddressStr(String addressStr) {
		this.addressStr = addressStr;
	}
	/**
	 * @return the portStr
	 */
	public String getPortStr() {
		return portStr;
	}
	/**
	 * @param portStr the portStr to set
	 */
	public void setPortStr(String portStr) {
		this.portStr = portStr;
	}

}
