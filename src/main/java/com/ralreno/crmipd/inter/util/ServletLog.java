/*
 * Provides the same flag-gated logging as Log, but as an instance configured from a log4j
 * properties file given to the constructor. The flags come from the xroad bundle through
 * ConfigUtil, so every instance reads the same DEBUG_FLAG, INFO_FLAG and ERROR_FLAG values.
 */
package com.ralreno.crmipd.inter.util;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class ServletLog {
	private  Logger debugLogger = null;
	private  Logger errorLogger = null;
	private  Logger infoLogger = null;
	private  boolean isDubug;
	private  boolean isError;
	private  boolean isInfo;
	
	public ServletLog(String logfile){
		// A null or empty path falls back to the log4j.configuration system property.
		if(logfile==null||"".equals(logfile)){
			logfile=System.getProperty("log4j.configuration");
		}
		loadLogger(logfile);
	}
	
	public void loadLogger(String configFile) {
		// 读取log4j.properties
		// 在jvm中指定 -Dlog4j.configuration=file:
		// e:\\workspace\\MyEclipse 6.5\\xroad\\src\\log4j.properties

		PropertyConfigurator.configure(configFile);
		// PropertyConfigurator.configure above changes the shared log4j setup, and getLogger
		// returns the same named loggers to every caller. Each new instance therefore reconfigures
		// logging for all instances and for Log.
		debugLogger = Logger.getLogger("debug");
		infoLogger = Logger.getLogger("info");
		errorLogger = Logger.getLogger("error");
		
		isDubug = Boolean.valueOf(ConfigUtil.getConfig("DEBUG_FLAG"));
		isInfo = Boolean.valueOf(ConfigUtil.getConfig("INFO_FLAG"));
		isError = Boolean.valueOf(ConfigUtil.getConfig("ERROR_FLAG"));
	}

	// 打印日志
	public  void error(Object msg) {
		if(isError){
			errorLogger.error(msg);
		}
	}

	public  void error(Exception e) {
		if(isError){
			errorLogger.error(getExceptionTrace(e));
		}
	}

	public  void error(Exception e, Object msg) {
		if(isError){
			errorLogger.error(msg + "\n" + getExceptionTrace(e));
		}

	}

	public  void debug(Object msg) {
		if(isDubug){
			debugLogger.debug(msg);
		}

	}

	public  void debug(Exception e) {
		if(isDubug){
			debugLogger.debug(getExceptionTrace(e));
		}

	}

	public  void debug(Exception e, Object msg) {
		if(isDubug){
			debugLogger.debug(msg + "\n" + getExceptionTrace(e));
		}

	}

	public  void info(Object msg) {
		if(isInfo){
			infoLogger.info(msg);
		}

	}

	public  void info(Exception e) {
		if(isInfo){
			infoLogger.info(getExceptionTrace(e));
		}

	}

	public  void info(Exception e, Object msg) {
		if(isInfo){
			infoLogger.info(msg + "\n" + getExceptionTrace(e));
		}

	}

	/**
	 * Logs at error level even when ERROR_FLAG is off.
	 */
	public  void exOut(Exception e) {
		errorLogger.error(getExceptionTrace(e));

	}

	private String getExceptionTrace(Exception e) {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		PrintWriter wrt = new PrintWriter(bout);
		e.printStackTrace(wrt);
		// Closing flushes the trace into bout before toString reads it.
		wrt.close();
		return bout.toString();
	}
}
