package com.ralreno.crmipd.inter.commagent.srv;

import com.ralreno.crmipd.inter.commagent.concurrent.Configuration;
import com.ralreno.crmipd.inter.commagent.concurrent.Processor;
import com.ralreno.crmipd.inter.util.Log;

public abstract class BasicSrvProcessor extends Processor {
	/**
	 * The basic abstract Processor class
	 */
	
	public BasicSrvProcessor(){
		init();
	}
	
	
	/** 
	 * init method.
	 * read the bus address, bus port and appid from the system properties
	 * (BusAddress, BusPort, Appid) into the configuration
	 */
	 @Override
	 public synchronized void init() {
		 // Builds the configuration only when none exists yet, so a repeated init call keeps the
		 // values first read from the system properties.
		 if(config==null){
			 config=new Configuration();
			 // An unset property leaves the matching field null.
			 config.setAddressStr(System.getProperty("BusAddress"));
			 Log.debug("BusAddress="+config.getAddressStr());
			 config.setPortStr(System.getProperty("BusPort"));
			 Log.debug("BusPort="+config.getPortStr());
			 config.setAppid(System.getProperty("Appid"));
			 Log.debug("Appid="+config.getAppid());
			 
		 }
	}
}
