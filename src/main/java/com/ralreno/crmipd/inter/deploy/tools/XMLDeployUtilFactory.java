/*
 * Hands out a new XMLDeployUtilImpl as the XMLDeployUtil on every call.
 */
package com.ralreno.crmipd.inter.deploy.tools;

public class XMLDeployUtilFactory {

    public static XMLDeployUtil xmlUtil(){
    	return new XMLDeployUtilImpl();
    }
}
