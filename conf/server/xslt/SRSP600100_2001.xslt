<?xml version="1.0" encoding="UTF-8"?><xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:xs="http://www.w3.org/2001/XMLSchema" xmlns:fn="http://www.w3.org/2005/xpath-functions" xmlns:xalan="http://xml.apache.org/xalan"><xsl:output method="text"/><xsl:strip-space elements="*"/><xsl:template match="/"><xsl:text>UserID=</xsl:text>
<xsl:for-each select="//*[local-name()='QryUserInfo']/*[local-name()='UserID']">
  <xsl:value-of select="."/>
    <xsl:if test="position()!=last()">
      <xsl:text>|</xsl:text>
  </xsl:if>
</xsl:for-each>
<xsl:text>,</xsl:text>
<xsl:text>UserName=</xsl:text>
<xsl:for-each select="//*[local-name()='QryUserInfo']/*[local-name()='UserName']">
  <xsl:value-of select="."/>
    <xsl:if test="position()!=last()">
      <xsl:text>|</xsl:text>
  </xsl:if>
</xsl:for-each>
<xsl:text>,</xsl:text>
<xsl:text>Balance=</xsl:text>
<xsl:for-each select="//*[local-name()='QryUserInfo']/*[local-name()='Balance']">
  <xsl:value-of select="."/>
    <xsl:if test="position()!=last()">
      <xsl:text>|</xsl:text>
  </xsl:if>
</xsl:for-each>

   </xsl:template>
</xsl:stylesheet>
