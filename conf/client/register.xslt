<?xml version="1.0" encoding="UTF-8"?>
<!-- common register: names the transaction of a request document as appid_transcode; nothing for an unknown one -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="text"/>
	<xsl:template match="/">
		<xsl:choose>
			<xsl:when test="/InterBOSS">600100_1001</xsl:when>
			<xsl:when test="//*[local-name()='QryUserInfo']">600100_2001</xsl:when>
		</xsl:choose>
	</xsl:template>
</xsl:stylesheet>
