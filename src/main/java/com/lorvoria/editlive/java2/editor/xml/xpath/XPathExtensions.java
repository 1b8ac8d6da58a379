/*
 * A Xalan extension that logs debug details of the expression context's node iterator (its class,
 * root handle, axis and what-to-show mask) and returns an empty string.
 */
package com.lorvoria.editlive.java2.editor.xml.xpath;

import org.apache.xalan.extensions.ExpressionContext;
import org.apache.xml.dtm.ref.DTMNodeIterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.traversal.NodeIterator;

public class XPathExtensions
{
	private final static Log log = LogFactory.getLog("com.lorvoria.editlive.java2.editor.xml.xpath.XPathExtensions");

	public String getContext(ExpressionContext context)
	{
		StringBuffer sb = new StringBuffer();
		try
		{
			log.debug("Context class: " + context.getClass());
			context.getXPathContext();
			NodeIterator iter = context.getContextNodes();
			log.debug("Class: " + iter.getClass());
			// Any iterator that is not a DTMNodeIterator, or any other failure, is caught below
			// and only logged. The empty result is still returned.
			DTMNodeIterator dtmiter = (DTMNodeIterator)iter;

			int crn = dtmiter.getDTMIterator().getRoot();
			int axis = dtmiter.getDTMIterator().getAxis();
			int show = dtmiter.getDTMIterator().getWhatToShow();
			log.debug("Root: " + crn + "  Axis: " + axis + "   Show: " + show);
		}
		catch(Exception e)
		{
			log.error("Failed to create context for xpath expression.", e);
		}
		log.debug("Result: " + sb.toString());
		return sb.toString();
	}
}
