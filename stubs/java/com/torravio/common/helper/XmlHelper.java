// Stand-in for the host framework: XML to text.
package com.torravio.common.helper;

import org.w3c.dom.Node;

import java.io.StringWriter;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

public final class XmlHelper {

    private XmlHelper() {
    }

    public static String nodeToString(Node node) throws Exception {
        StringWriter writer = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(node), new StreamResult(writer));
        return writer.toString();
    }
}
