<?xml version="1.0" encoding="UTF-8"?>
<!-- Second view of the XML example: the titles as a list. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:template match="/">
		<html><body><ul><xsl:for-each select="catalog/book"><li><xsl:value-of select="title"/></li></xsl:for-each></ul></body></html>
	</xsl:template>
</xsl:stylesheet>
