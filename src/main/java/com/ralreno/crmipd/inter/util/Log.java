/*
 * Writes messages and exception stack traces to three log4j loggers named "debug", "info" and
 * "error", each gated by its own flag. The loggers and flags are static and are set once when the
 * class initializes. The log4j configuration and the xroad settings must therefore be in place
 * before first use.
 */
package com.ralreno.crmipd.inter.util;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class Log {
	private static Logger debugLogger = null;
	private static Logger errorLogger = null;
	private static Logger infoLogger = null;
	private static boolean isDubug;
	private static boolean isError;
	private static boolean isInfo;

	static {
		loadLogger();
	}

	static void loadLogger() {
		// 读取log4j.properties
		// 在jvm中指定 -Dlog4j.configuration=file:
		// e:\\workspace\\MyEclipse 6.5\\xroad\\src\\log4j.properties

		String configFile = System.getProperty("log4j.configuration");
		PropertyConfigurator.configure(configFile);
		debugLogger = Logger.getLogger("debug");
		infoLogger = Logger.getLogger("info");
		errorLogger = Logger.getLogger("error");
		
		// Boolean.valueOf is true only for "true", ignoring case; any other value turns that level
		// off.
		isDubug = Boolean.valueOf(ConfigUtil.getConfig("DEBUG_FLAG"));
		isInfo = Boolean.valueOf(ConfigUtil.getConfig("INFO_FLAG"));
		isError = Boolean.valueOf(ConfigUtil.getConfig("ERROR_FLAG"));
	}

	// 打印日志
	public static void error(Object msg) {
		if(isError){
			errorLogger.error(msg);
		}
	}

	public static void error(Exception e) {
		if(isError){
			errorLogger.error(getExceptionTrace(e));
		}
	}

	public static void error(Exception e, Object msg) {
		if(isError){
			errorLogger.error(msg + "\n" + getExceptionTrace(e));
		}

	}

	public static void debug(Object msg) {
		if(isDubug){
			debugLogger.debug(msg);
		}

	}

	public static void debug(Exception e) {
		if(isDubug){
			debugLogger.debug(getExceptionTrace(e));
		}

	}

	public static void debug(Exception e, Object msg) {
		if(isDubug){
			debugLogger.debug(msg + "\n" + getExceptionTrace(e));
		}

	}

	public static void info(Object msg) {
		if(isInfo){
			infoLogger.info(msg);
		}

	}

	public static void info(Exception e) {
		if(isInfo){
			infoLogger.info(getExceptionTrace(e));
		}

	}

	public static void info(Exception e, Object msg) {
		if(isInfo){
			infoLogger.info(msg + "\n" + getExceptionTrace(e));
		}

	}

	/**
	 * Logs at error level without checking the ERROR_FLAG setting.
	 */
	public static void exOut(Exception e) {
		errorLogger.error(getExceptionTrace(e));

	}

	private static String getExceptionTrace(Exception e) {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		PrintWriter wrt = new PrintWriter(bout);
		e.printStackTrace(wrt);
		// Closing flushes the buffered trace into bout; without it, toString could return a
		// partial or empty text.
		wrt.close();
		return bout.toString();
	}
}
