/*
 * Implements a two-argument XPath function for jaxen that converts the first argument to a number
 * and the second to a DecimalFormat pattern, then returns the number formatted by that pattern as
 * a string. NaN and the infinities skip the pattern. One formatter per distinct pattern is built
 * and kept in a static map shared by every instance and thread.
 */
package com.lorvoria.editlive.java2.editor.xml.xpath;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jaxen.Context;
import org.jaxen.Function;
import org.jaxen.FunctionCallException;
import org.jaxen.Navigator;
import org.jaxen.function.NumberFunction;
import org.jaxen.function.StringFunction;

/**
 * The format-number function for XPath expressions.
 *
 */
public class FormatNumberFunction implements Function
{
    private static final Map formatCache = new HashMap();

    public FormatNumberFunction()
    {
    }

	public Object call(Context context, List args) throws FunctionCallException
	{
	    if (args.size() != 2)
	        throw new FunctionCallException("format-number must have exactly 2 arguments.");
	    
	    final Navigator nav = context.getNavigator();

	    final Double arg0 = NumberFunction.evaluate(args.get(0), nav);
	    final String pattern = StringFunction.evaluate(args.get(1), nav);

	    // NaN and the infinities yield "NaN", "Infinity" and "-Infinity" instead of going through
	    // the pattern.
	    if( arg0.isNaN() || arg0.isInfinite() )
	    	return arg0.toString();
	    
	    // return a String
	    NumberFormat fmt = getDecimalFormat(pattern);
	    // DecimalFormat is not thread-safe, and a cached formatter may be used by several threads
	    // at once.
	    synchronized (fmt)
	    {
	        return fmt.format(arg0.doubleValue());
	    }
	}

    private static NumberFormat getDecimalFormat(String pattern)
    {
        synchronized (formatCache)
        {
            // Lookup and insert share one lock, so a new pattern gets one formatter. An invalid
            // pattern makes the DecimalFormat constructor throw IllegalArgumentException before
            // anything is cached.
            NumberFormat navFmt = (NumberFormat) formatCache.get(pattern);
            if (navFmt == null)
            {
                navFmt = new DecimalFormat(pattern);
                formatCache.put(pattern, navFmt);
            }
            return navFmt;
        }
    }
}
