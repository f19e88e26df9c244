/*
 * Base class for request handlers: process turns request text and transcode into reply text.
 */
package com.ralreno.crmipd.inter.commagent.concurrent;

public abstract class Processor {
	protected static Configuration config = null;

	public abstract void init();

	public abstract String process(String mml,String transcode);

	public Configuration getConfig(){
		return config;
	}

}
