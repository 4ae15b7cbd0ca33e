/*
 * Static helpers over nanoxml elements. They parse XML from a UTF-8 stream or a string, read
 * attributes and text trimmed, with blank values returned as null, and look up child elements by
 * name. The require methods turn a missing or blank value into an IllegalStateException. addChild
 * builds new child elements. All lookups scan only the direct children of the given element, in
 * document order.
 */
package com.talnolio.jrebel.remoting.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

import nanoxml.XMLElement;
import nanoxml.XMLParseException;

import org.zeroturnaround.jrebel.client.constants.JavaConstants;

public class XmlUtil {

    public static XMLElement parse(InputStream inputStream) throws XMLParseException, IOException {
        XMLElement xmlElement = new XMLElement();
        // The stream is decoded as UTF-8 whatever encoding the XML declares.
        xmlElement.parseFromReader(new InputStreamReader(inputStream, JavaConstants.UTF_8));
        return xmlElement;
    }

    public static XMLElement parse(String xml) throws XMLParseException, IOException {
        XMLElement xmlElement = new XMLElement();
        xmlElement.parseString(xml);
        return xmlElement;
    }

    public static String getBody(XMLElement element) {
        // Whitespace-only content counts as absent and yields null.
        return trimToNull(element.getContent());
    }

    public static String getElementBody(XMLElement element, String name) {
        XMLElement bodyElement = getChildElement(element, name);
        // Null when no child has this name; otherwise the first such child's trimmed body, which
        // may also be null.
        return bodyElement != null ? getBody(bodyElement) : null;
    }

    public static String getAttribute(XMLElement element, String name) {
        // A missing attribute and a blank one both give null.
        return trimToNull(element.getStringAttribute(name));
    }

    /**
     * Throws when the attribute is missing or blank, so callers get either a non-blank trimmed
     * value or an exception.
     */
    public static String requireAttribute(XMLElement element, String name) {
        String value = getAttribute(element, name);
        if (value == null) {
            throw new IllegalStateException("Attribute '" + name + "' is required");
        }
        return value;
    }

    public static String requireAttributeOrBody(XMLElement element, String name) {
        // The attribute wins when it is non-blank; otherwise the element's own body is used. The
        // message names only the attribute, even though the body was also empty.
        String value = getAttribute(element, name) != null ? getAttribute(element, name) : getBody(element);
        if (value == null) {
            throw new IllegalStateException("Attribute '" + name + "' is required");
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    public static XMLElement getChildElement(XMLElement parentElement, String name) {
        Vector<XMLElement> children = parentElement.getChildren();
        // Returns the first direct child whose name matches; deeper descendants are not searched.
        for (XMLElement child : children) {
            if (name.equals(child.getName())) {
                return child;
            }
        }
        return null;
    }

    public static String getChildElementContent(XMLElement parentElement, String name) {
        XMLElement childElement = getChildElement(parentElement, name);
        if (childElement == null) {
            return null;
        }
        return getBody(childElement);
    }

    @SuppressWarnings("unchecked")
    public static XMLElement[] getChildElements(XMLElement element, String name) {
        List<XMLElement> elements = new ArrayList<XMLElement>();
        Vector<XMLElement> children = element.getChildren();
        for (XMLElement child : children) {
            if (name.equals(child.getName())) {
                elements.add(child);
            }
        }
        // Returns an empty array, never null, when no child matches.
        return elements.toArray(new XMLElement[elements.size()]);
    }

    @SuppressWarnings("unchecked")
    public static XMLElement[] getChildElements(XMLElement element) {
        Collection<XMLElement> children = element.getChildren();
        // Returns every direct child, whatever its name.
        return children.toArray(new XMLElement[children.size()]);
    }

    /**
     * Trims and maps blank to null: "  a " gives "a", "   " gives null, and null stays null.
     */
    public static String trimToNull(String s) {
        if (s != null) {
            s = s.trim();
            if (s.length() == 0) {
                s = null;
            }
        }
        return s;
    }

    public static XMLElement addChild(XMLElement parent, String name, String content) {
        XMLElement element = new XMLElement();
        element.setName(name);
        // With null content the new element's content is left as it is.
        if (content != null) {
            element.setContent(content);
        }
        // The child is attached to the parent before it is returned, so the caller can add
        // attributes or children to it directly.
        parent.addChild(element);
        return element;
    }
}
