package GalviLin;

import java.util.Enumeration;

/**
 * The info keyword: the description of a script's operation (title, inputs, outputs ...). Its
 * body is not parsed as script; the whole element is read into an OperationInfo.
 */
public class InfoElement {
	private OperationInfo info;

	public InfoElement(ElementNode node) {
		String tag = node.getTagName();
		StringBuffer source = new StringBuffer("<" + tag);
		for (Enumeration e = node.attributes.elements(); e.hasMoreElements();) {
			ElementAttribute attr = (ElementAttribute) e.nextElement();
			String value = attr.getValue().replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
			source.append(' ').append(attr.getPrefix().length() == 0 ? "" : attr.getPrefix() + ":").append(attr.getName()).append("=\"").append(value).append('"');
		}
		source.append('>').append(node.text).append("</").append(tag).append('>');
		this.info = new OperationInfo(ScriptNames.keywordFor(tag, "script"), RsbUtils.fileNameOf(node.document.filePath));
		this.info.parseInfo(source.toString());
	}

	public OperationInfo getInfo() {
		return info;
	}
}
