<?xml version="1.0" encoding="UTF-8"?>

<xsl:stylesheet xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format" xmlns:xs="http://www.w3.org/2001/XMLSchema" xmlns:fn="http://www.w3.org/2005/xpath-functions" xmlns:xalan="http://xml.apache.org/xalan" version="2.0">
  <xsl:output method="text"/>
  <xsl:strip-space elements="*"/>
  <xsl:template match="/">
    <xsl:text>OrigDomain=</xsl:text>
    <xsl:for-each select="//InterBOSS/OrigDomain">
      <xsl:value-of select="."/>
      <xsl:if test="position()!=last()">
        <xsl:text>|</xsl:text>
      </xsl:if>
    </xsl:for-each>
    <xsl:text>,</xsl:text>
    <xsl:text>HomeDomain=</xsl:text>
    <xsl:for-each select="//InterBOSS/HomeDomain">
      <xsl:value-of select="."/>
      <xsl:if test="position()!=last()">
        <xsl:text>|</xsl:text>
      </xsl:if>
    </xsl:for-each>
    <xsl:text>,</xsl:text>
    <xsl:text>BIPCode=</xsl:text>
    <xsl:for-each select="//InterBOSS/BIPCode">
      <xsl:value-of select="."/>
      <xsl:if test="position()!=last()">
        <xsl:text>|</xsl:text>
      </xsl:if>
    </xsl:for-each>
    <xsl:text>,</xsl:text>
    <xsl:text>BIPVer=</xsl:text>
    <xsl:for-each select="//InterBOSS/BIPVer">
      <xsl:value-of select="."/>
      <xsl:if test="position()!=last()">
        <xsl:text>|</xsl:text>
      </xsl:if>
    </xsl:for-each>
    <xsl:text>,</xsl:text>
    <xsl:text>ActivityCode=</xsl:text>
    <xsl:for-each select="//InterBOSS/ActivityCode">
      <xsl:value-of select="."/>
      <xsl:if test="position()!=last()">
        <xsl:text>|</xsl:text>
      </xsl:if>
    </xsl:for-each>
    <xsl:text>,</xsl:text>
    <xsl:text>ActionCode=</xsl:text>
    <xsl:for-each select="//InterBOSS/ActionCode">
      <xsl:value-of select="."/>
      <xsl:if test="position()!=last()">
        <xsl:text>|</xsl:text>
      </xsl:if>
    </xsl:for-each>
    <xsl:text>,</xsl:text>
    <xsl:text>Routing=</xsl:text>
    <xsl:for-each select="//InterBOSS/Routing">
      <xsl:value-of select="."/>
      <xsl:if test="position()!=last()">
        <xsl:text>|</xsl:text>
      </xsl:if>
    </xsl:for-each>
    <xsl:text>,</xsl:text>
    <xsl:text>RouteType=</xsl:text>
    <xsl:for-each select="//Routing/RouteType">
      <xsl:value-of select="."/>
      <xsl:if test="position()!=last()">
        <xsl:text>|</xsl:text>
      </xsl:if>
    </xsl:for-each>
    <xsl:text>,</xsl:text>
    <xsl:text>RouteValue=</xsl:text>
    <xsl:for-each select="//Routing/RouteValue">
      <xsl:value-of select="."/>
      <xsl:if test="position()!=last()">
        <xsl:text>|</xsl:text>
      </xsl:if>
    </xsl:for-each>
    <xsl:text>,</xsl:text>
    <xsl:text>ProcID=</xsl:text>
    <xsl:for-each select="//InterBOSS/ProcID">
      <xsl:value-of select="."/>
      <xsl:if test="position()!=last()">
        <xsl:text>|</xsl:text>
      </xsl:if>
    </xsl:for-each>
    <xsl:text>,</xsl:text>
    <xsl:text>TransIDO=</xsl:text>
    <xsl:for-each select="//InterBOSS/TransIDO">
      <xsl:value-of select="."/>
      <xsl:if test="position()!=last()">
        <xsl:text>|</xsl:text>
      </xsl:if>
    </xsl:for-each>
    <xsl:text>,</xsl:text>
    <xsl:text>ProcessTime=</xsl:text>
    <xsl:for-each select="//InterBOSS/ProcessTime">
      <xsl:value-of select="."/>
      <xsl:if test="position()!=last()">
        <xsl:text>|</xsl:text>
      </xsl:if>
    </xsl:for-each>
    <xsl:text>,</xsl:text>
    <xsl:text>TestFlag=</xsl:text>
    <xsl:for-each select="//InterBOSS/TestFlag">
      <xsl:value-of select="."/>
      <xsl:if test="position()!=last()">
        <xsl:text>|</xsl:text>
      </xsl:if>
    </xsl:for-each>
    <xsl:text>,</xsl:text>
    <xsl:text>MsgSender=</xsl:text>
    <xsl:for-each select="//InterBOSS/MsgSender">
      <xsl:value-of select="."/>
      <xsl:if test="position()!=last()">
        <xsl:text>|</xsl:text>
      </xsl:if>
    </xsl:for-each>
    <xsl:text>,</xsl:text>
    <xsl:text>MsgReceiver=</xsl:text>
    <xsl:for-each select="//InterBOSS/MsgReceiver">
      <xsl:value-of select="."/>
      <xsl:if test="position()!=last()">
        <xsl:text>|</xsl:text>
      </xsl:if>
    </xsl:for-each>
    <xsl:text>,</xsl:text>
    <xsl:text>SvcContVer=</xsl:text>
    <xsl:for-each select="//InterBOSS/SvcContVer">
      <xsl:value-of select="."/>
      <xsl:if test="position()!=last()">
        <xsl:text>|</xsl:text>
      </xsl:if>
    </xsl:for-each>
    <xsl:text>,</xsl:text>
    <xsl:text>SvcCont=</xsl:text>
    <xsl:for-each select="//InterBOSS/SvcCont">
      <xsl:value-of select="."/>
      <xsl:if test="position()!=last()">
        <xsl:text>|</xsl:text>
      </xsl:if>
    </xsl:for-each>
  </xsl:template>
</xsl:stylesheet>
