<?xml version="1.0" encoding="UTF-8"?>

<xsl:stylesheet xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:xs="http://www.w3.org/2001/XMLSchema" xmlns:fn="http://www.w3.org/2005/xpath-functions" xmlns:xalan="http://xml.apache.org/xalan" version="2.0">
  <xsl:output method="xml" version="1.0" encoding="UTF-8" indent="yes"/>
  <xsl:template match="/">
    <xsl:variable name="InterBOSS.OrigDomain" select="//InterBOSS.OrigDomain[text()]"/>
    <xsl:variable name="InterBOSS.HomeDomain" select="//InterBOSS.HomeDomain[text()]"/>
    <xsl:variable name="InterBOSS.BIPCode" select="//InterBOSS.BIPCode[text()]"/>
    <xsl:variable name="InterBOSS.BIPVer" select="//InterBOSS.BIPVer[text()]"/>
    <xsl:variable name="InterBOSS.ActivityCode" select="//InterBOSS.ActivityCode[text()]"/>
    <xsl:variable name="InterBOSS.ActionCode" select="//InterBOSS.ActionCode[text()]"/>
    <xsl:variable name="Routing.RouteType" select="//Routing.RouteType[text()]"/>
    <xsl:variable name="Routing.RouteValue" select="//Routing.RouteValue[text()]"/>
    <xsl:variable name="InterBOSS.ProcID" select="//InterBOSS.ProcID[text()]"/>
    <xsl:variable name="InterBOSS.TransIDO" select="//InterBOSS.TransIDO[text()]"/>
    <xsl:variable name="InterBOSS.ProcessTime" select="//InterBOSS.ProcessTime[text()]"/>
    <xsl:variable name="InterBOSS.TestFlag" select="//InterBOSS.TestFlag[text()]"/>
    <xsl:variable name="InterBOSS.MsgSender" select="//InterBOSS.MsgSender[text()]"/>
    <xsl:variable name="InterBOSS.MsgReceiver" select="//InterBOSS.MsgReceiver[text()]"/>
    <xsl:variable name="InterBOSS.SvcContVer" select="//InterBOSS.SvcContVer[text()]"/>
    <xsl:variable name="InterBOSS.SvcCont" select="//InterBOSS.SvcCont[text()]"/>
    <InterBOSS>
      <xsl:if test="$InterBOSS.OrigDomain != ''">
        <OrigDomain>
          <xsl:value-of select="$InterBOSS.OrigDomain"/>
        </OrigDomain>
      </xsl:if>
      <xsl:if test="$InterBOSS.HomeDomain != ''">
        <HomeDomain>
          <xsl:value-of select="$InterBOSS.HomeDomain"/>
        </HomeDomain>
      </xsl:if>
      <xsl:if test="$InterBOSS.BIPCode != ''">
        <BIPCode>
          <xsl:value-of select="$InterBOSS.BIPCode"/>
        </BIPCode>
      </xsl:if>
      <xsl:if test="$InterBOSS.BIPVer != ''">
        <BIPVer>
          <xsl:value-of select="$InterBOSS.BIPVer"/>
        </BIPVer>
      </xsl:if>
      <xsl:if test="$InterBOSS.ActivityCode != ''">
        <ActivityCode>
          <xsl:value-of select="$InterBOSS.ActivityCode"/>
        </ActivityCode>
      </xsl:if>
      <xsl:if test="$InterBOSS.ActionCode != ''">
        <ActionCode>
          <xsl:value-of select="$InterBOSS.ActionCode"/>
        </ActionCode>
      </xsl:if>
      <Routing>
        <xsl:if test="$Routing.RouteType != ''">
          <RouteType>
            <xsl:value-of select="$Routing.RouteType"/>
          </RouteType>
        </xsl:if>
        <xsl:if test="$Routing.RouteValue != ''">
          <RouteValue>
            <xsl:value-of select="$Routing.RouteValue"/>
          </RouteValue>
        </xsl:if>
      </Routing>
      <xsl:if test="$InterBOSS.ProcID != ''">
        <ProcID>
          <xsl:value-of select="$InterBOSS.ProcID"/>
        </ProcID>
      </xsl:if>
      <xsl:if test="$InterBOSS.TransIDO != ''">
        <TransIDO>
          <xsl:value-of select="$InterBOSS.TransIDO"/>
        </TransIDO>
      </xsl:if>
      <xsl:if test="$InterBOSS.ProcessTime != ''">
        <ProcessTime>
          <xsl:value-of select="$InterBOSS.ProcessTime"/>
        </ProcessTime>
      </xsl:if>
      <xsl:if test="$InterBOSS.TestFlag != ''">
        <TestFlag>
          <xsl:value-of select="$InterBOSS.TestFlag"/>
        </TestFlag>
      </xsl:if>
      <xsl:if test="$InterBOSS.MsgSender != ''">
        <MsgSender>
          <xsl:value-of select="$InterBOSS.MsgSender"/>
        </MsgSender>
      </xsl:if>
      <xsl:if test="$InterBOSS.MsgReceiver != ''">
        <MsgReceiver>
          <xsl:value-of select="$InterBOSS.MsgReceiver"/>
        </MsgReceiver>
      </xsl:if>
      <xsl:if test="$InterBOSS.SvcContVer != ''">
        <SvcContVer>
          <xsl:value-of select="$InterBOSS.SvcContVer"/>
        </SvcContVer>
      </xsl:if>
      <xsl:if test="$InterBOSS.SvcCont != ''">
        <SvcCont>
          <xsl:value-of select="$InterBOSS.SvcCont"/>
        </SvcCont>
      </xsl:if>
    </InterBOSS>
  </xsl:template>
</xsl:stylesheet>
