/*
 * Prints two URLs: the class loader's resource root and the resource directory of this class's
 * package.
 */
package com.ralreno.crmipd.inter.deploy.tools;

public class WebServiceDeployUtilTest {
	public static void main(String[] args) throws Exception {
		System.out.println(WebServiceDeployUtilTest.class.getClassLoader().getResource(""));
		System.out.println(WebServiceDeployUtilTest.class.getResource(""));
	}
}
