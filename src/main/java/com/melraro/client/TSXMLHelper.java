/*
 * Builds, serializes and parses DOM trees. createElement starts a new document when given no
 * parent, or appends to the parent's document. addAttrs and createText fill elements, node2string
 * renders any node as a UTF-8 string, and parseXML turns a string back into its root element.
 */
package com.melraro.client;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * 协议与配置文件用到的 DOM 工具。
 */
public class TSXMLHelper {

	/**
	 * 在 parent 下创建元素并设置属性（名、值成对）；parent 为 null 时新建文档，返回其根元素。
	 */
	public static Element createElement(Element parent, String tag, Object... attrs) throws ParserConfigurationException {
		Element e;
		// With no parent the element becomes the root of a fresh document, so later children must
		// be created through this element's owner document.
		if (parent == null) {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			e = doc.createElement(tag);
			doc.appendChild(e);
		} else {
			e = parent.getOwnerDocument().createElement(tag);
			parent.appendChild(e);
		}
		addAttrs(e, attrs);
		return e;
	}

	public static void createText(Element e, String text) {
		e.appendChild(e.getOwnerDocument().createTextNode(text == null ? "" : text));
	}

	// 值可以是字符串、整数或长整数
	public static void addAttrs(Element e, Object... attrs) {
		// Reads attrs as name-value pairs, and a trailing name without a value is skipped: ("a",
		// 1, "b") sets only a="1". A null value becomes an empty string.
		for (int i = 0; i + 1 < attrs.length; i += 2) {
			e.setAttribute(String.valueOf(attrs[i]), attrs[i + 1] == null ? "" : String.valueOf(attrs[i + 1]));
		}
	}

	public static String node2string(Node node) {
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			StringWriter sw = new StringWriter();
			t.transform(new DOMSource(node), new StreamResult(sw));
			return sw.toString();
		} catch (TransformerException e) {
			// Wraps the checked exception so callers need no throws clause.
			throw new IllegalStateException(e);
		}
	}

	public static Element parseXML(String xml) throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = f.newDocumentBuilder();
		Document doc = db.parse(new InputSource(new StringReader(xml)));
		return doc.getDocumentElement();
	}
}
