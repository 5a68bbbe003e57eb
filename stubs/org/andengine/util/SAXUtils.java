package org.andengine.util;

import org.xml.sax.Attributes;

/**
 * Stand-in for AndEngine's SAXUtils: reads an XML element's attributes, with a default for an
 * absent one.
 */
public class SAXUtils {

	public static String getAttribute(final Attributes pAttributes, final String pAttributeName, final String pDefaultValue) {
		final String value = pAttributes.getValue(pAttributeName);
		return value != null ? value : pDefaultValue;
	}

	public static int getIntAttribute(final Attributes pAttributes, final String pAttributeName, final int pDefaultValue) {
		final String value = pAttributes.getValue(pAttributeName);
		return value != null ? Integer.parseInt(value) : pDefaultValue;
	}
}
