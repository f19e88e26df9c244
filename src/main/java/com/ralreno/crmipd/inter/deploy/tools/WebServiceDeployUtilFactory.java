package com.ralreno.crmipd.inter.deploy.tools;

public class WebServiceDeployUtilFactory {

    /**
     * Returns the shown value directly, with no caching or construction.
     */
    public static WebServiceDeployUtil instance() {
        return null;
    }

    /**
     * Creates a new XMLDeployUtilImpl on every call.
     */
    public static XMLDeployUtil xmlUtil() {
      return new XMLDeployUtilImpl();
    }


}
