/*
 * Builds a Processor from the class named by the processor system property; any failure prints a
 * stack trace and returns null.
 */
package com.ralreno.crmipd.inter.commagent.concurrent;

/**
 * 实例工厂 根据运行时变量产生实例对象
 */
public class ProcessorFactory {

	public static Processor getProcessorInstance() {
		String className = System.getProperty("processor");
		Processor processor = null;
		try {
			processor = (Processor) Class.forName(className)
					.newInstance();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return processor;
	}
}
