package com.ralreno.crmipd.inter.deploy.tools;

public class WebServiceDeployUtilFactory {

    /**
     * Creates a new WebServiceDeployUtilImpl on every call.
     */
    public static WebServiceDeployUtil instance() {
        return new WebServiceDeployUtilImpl();
    }

    /**
     * Creates a new XMLDeployUtilImpl on every call.
     */
    public static XMLDeployUtil xmlUtil() {
      return new XMLDeployUtilImpl();
    }


}
