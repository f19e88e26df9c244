package com.ralreno.crmipd.inter.deploy.tools;

import java.util.Map;

public interface WebServiceDeployUtil {

    /**
     * Builds the settings for one item from its configuration map, on the provider or consumer
     * side.
     */
    String[] configItem(String itemName, Map itemConfiguration, boolean isProvider) throws Exception;

    /*
      read file into memory.
    */
    String readFile(String fileName) throws Exception;

    /*
      process wsdl file
    */
    Map processWSDL(String wsdlOutPath, boolean isProvider) throws Exception;

    /*
      generate unbinding xslt from a cfg string.
    */
    String generateUnBindXSLT(String hzUnBindTemp) throws Exception;

    /**
     * Writes generated artifacts for a WSDL into targetDir under the given package and aliases.
     */
    void generateFiles(String wsdlName, String targetDir, String packageName, String wsServiceAlias, String catalogServiceAlias, boolean isProvider) throws Exception;

    /*
      deploy full deploy or incremental deploy.
    */
    void deploy(String binDir, String deployFile, boolean isFullDeploy) throws Exception;

    /**
     * Looks up one configuration value by key.
     */
    String getConfig(String key);
}
