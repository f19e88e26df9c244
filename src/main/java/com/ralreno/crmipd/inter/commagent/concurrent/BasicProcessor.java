/*
 * Fills the processor's connection settings from the server side of an AdapterCacheManager,
 * starting that cache on first use with the system property cacheMG_type set to server.
 */
package com.ralreno.crmipd.inter.commagent.concurrent;

import com.ralreno.crmipd.inter.adapter.AdapterCacheManager;

/**
 *基础主机接入-对接总线程处理器的基类。
 * 基础主机接入的配置从配置文件中读取。
 *
 */
public abstract  class BasicProcessor extends Processor{

	protected static AdapterCacheManager adapterCacheManager;
	
	
	public BasicProcessor(){
		init();
	}
	
	@Override
	public synchronized void init(){
		if(this.config==null){
			this.config = new Configuration();
		}
		
		// The cache manager field is static, so only the first init in the class loader starts it,
		// and only that call copies address, port and appid into its own config.
		if(adapterCacheManager==null){
			System.setProperty("cacheMG_type", "server");              			
			String configFile = AdapterCacheManager.getConfigFilePath();
			adapterCacheManager = AdapterCacheManager.startCache(configFile);            			
			config.setAddressStr(adapterCacheManager.getServerSideIP());
			config.setPortStr(adapterCacheManager.getServerSidePortStr());
			config.setAppid(adapterCacheManager.getServerSideAppid());
			
		}
	}
	
}
