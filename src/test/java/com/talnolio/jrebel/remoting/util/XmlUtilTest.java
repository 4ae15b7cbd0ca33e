/*
 * Tests XmlUtil's helpers over nanoxml: parsing from a UTF-8 stream or a string, reading
 * attributes and bodies as trimmed text, with null for blank or missing values, the require
 * variants that throw IllegalStateException naming the attribute, lookups among direct children
 * only, and addChild building elements with or without text.
 */
package com.talnolio.jrebel.remoting.util;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import nanoxml.XMLElement;

import org.junit.Test;

public class XmlUtilTest {

    @Test
    public void parsesUtf8StreamAndString() throws Exception {
        // The non-ASCII character checks that the stream is decoded as UTF-8.
        XMLElement fromStream = XmlUtil.parse(new ByteArrayInputStream("<a>wörld</a>".getBytes(StandardCharsets.UTF_8)));
        assertEquals("wörld", XmlUtil.getBody(fromStream));
        assertEquals("b", XmlUtil.parse("<b/>").getName());
    }

    @Test
    public void readsTrimmedValuesAndNullForBlankOrMissing() throws Exception {
        // The attribute ' 1 ' trims to "1", while the all-blank attribute y and the blank body of
        // c both give null.
        XMLElement e = XmlUtil.parse("<a x=' 1 ' y='  '><b> v </b><c> </c></a>");
        assertEquals("1", XmlUtil.getAttribute(e, "x"));
        assertNull(XmlUtil.getAttribute(e, "y"));
        assertNull(XmlUtil.getAttribute(e, "z"));
        assertEquals("v", XmlUtil.getElementBody(e, "b"));
        assertNull(XmlUtil.getElementBody(e, "c"));
        assertNull(XmlUtil.getElementBody(e, "d"));
        // getChildElementContent gives the same results as getElementBody for a present, blank or
        // missing child.
        assertEquals("v", XmlUtil.getChildElementContent(e, "b"));
        assertNull(XmlUtil.getChildElementContent(e, "c"));
        assertNull(XmlUtil.getChildElementContent(e, "d"));
    }

    @Test
    public void requireGivesTheValueOrNamesTheAttribute() throws Exception {
        XMLElement e = XmlUtil.parse("<a x='1'> body </a>");
        assertEquals("1", XmlUtil.requireAttribute(e, "x"));
        assertEquals("1", XmlUtil.requireAttributeOrBody(e, "x"));
        // With no attribute y, the trimmed body is used instead.
        assertEquals("body", XmlUtil.requireAttributeOrBody(e, "y"));
        XMLElement empty = XmlUtil.parse("<a> </a>");
        assertEquals("Attribute 'y' is required",
            assertThrows(IllegalStateException.class, () -> XmlUtil.requireAttribute(e, "y")).getMessage());
        // When the body is blank too, the message still names only the attribute.
        assertEquals("Attribute 'y' is required",
            assertThrows(IllegalStateException.class, () -> XmlUtil.requireAttributeOrBody(empty, "y")).getMessage());
    }

    @Test
    public void looksUpDirectChildrenOnly() throws Exception {
        // The b nested inside c must not be found; the first direct b is the one with i='1'.
        XMLElement e = XmlUtil.parse("<a><c><b i='deep'/></c><b i='1'/><b i='2'/></a>");
        assertEquals("1", XmlUtil.getAttribute(XmlUtil.getChildElement(e, "b"), "i"));
        assertNull(XmlUtil.getChildElement(e, "d"));
        XMLElement[] bs = XmlUtil.getChildElements(e, "b");
        assertEquals(2, bs.length);
        assertEquals("2", XmlUtil.getAttribute(bs[1], "i"));
        assertEquals(0, XmlUtil.getChildElements(e, "d").length);
        // With no name given, all three direct children, c and both b elements, are returned.
        assertEquals(3, XmlUtil.getChildElements(e).length);
    }

    @Test
    public void addChildAttachesWithAndWithoutContent() {
        XMLElement root = new XMLElement();
        root.setName("r");
        XmlUtil.addChild(root, "b", "text").setAttribute("i", 1);
        XmlUtil.addChild(root, "c", null);
        // nanoxml writes attribute names in upper case, the int 1 becomes "1", and a null content
        // gives an empty element.
        assertEquals("<r><b I=\"1\">text</b><c/></r>", root.toString());
    }
}
