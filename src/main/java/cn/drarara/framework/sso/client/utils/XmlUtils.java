/*
 * Parses the string with a namespace-aware DOM parser, then reads the first element in document
 * order whose local name matches in any namespace; getTextContent joins all nested text, and any
 * failure, null input included, gives null.
 */
package cn.drarara.framework.sso.client.utils;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XmlUtils {

	/**
	 * 取得XML中指定元素(按本地名匹配,忽略前缀)的文本,元素不存在或非XML时返回null
	 */
	public static String getTextForElement(String xml, String element) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			NodeList nodes = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)))
					.getElementsByTagNameNS("*", element);
			return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
		} catch (Exception e) {
			return null;
		}
	}
}
