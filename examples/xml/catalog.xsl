<?xml version="1.0" encoding="UTF-8"?>
<!-- Form view of the XML example: one block per book. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:template match="/">
		<html><body><h2>Catalog</h2><p>Updated <xsl:value-of select="catalog/@updated"/> checked <xsl:value-of select="catalog/@checked"/></p><xsl:apply-templates select="catalog/book"/></body></html>
	</xsl:template>
	<xsl:template match="book">
		<table border="1">
			<tr><td>Title</td><td><xsl:value-of select="title"/></td></tr>
			<tr><td>Price</td><td><xsl:value-of select="price"/></td></tr>
			<tr><td>Published</td><td><xsl:value-of select="published"/></td></tr>
			<xsl:for-each select="note|review"><tr><td><xsl:value-of select="name()"/></td><td><xsl:value-of select="."/></td></tr></xsl:for-each>
		</table>
	</xsl:template>
</xsl:stylesheet>
