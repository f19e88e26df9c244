/*
 * Builds this processor's connection settings once, from the JVM system properties BusAddress,
 * BusPort and Appid, and logs each value; a config that is already set is left unchanged.
 */
package com.ralreno.crmipd.inter.commagent.concurrent;

import com.ralreno.crmipd.inter.util.Log;

public abstract class AbstractServiceProcessor extends Processor {

	public  AbstractServiceProcessor(){
		init();
	}

	
	@Override
	public synchronized void init(){
		//初始化 config,从系统参数读取
		//需要配置三个信息
		if(config==null){
			config = new Configuration();
			
			//1 busaddress
			config.setAddressStr(System.getProperty("BusAddress"));
			Log.debug("BusAddress="+this.config.getAddressStr());
			//2 busport
			config.setPortStr(System.getProperty("BusPort"));
			Log.debug("BusPort="+this.config.getPortStr());
			//3 appid
			config.setAppid(System.getProperty("Appid"));
			Log.debug("Appid="+this.config.getAppid());
		}
	}
}
