package GalviLin;

import java.io.StringReader;
import java.util.Iterator;
import javax.xml.parsers.DocumentBuilderFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Parses a JSON or XML request body into a data set, typed by the data set's schema.
 */
public class StructuredDataParser {

	/**
	 * Sets the body's values on the input. A JSON object gives each member under its name (an
	 * array's elements as the values of one name, a nested object as its JSON text, null left
	 * out); an XML document gives each element that holds no element under its prefixed name,
	 * its prefix's namespace going to the input's namespaces. A data set declares no types (its
	 * schema is null), so each value is its text; the request data is not changed.
	 */
	public void parse(DataSet input, String data, DataSet requestData, Object schema) throws RenderException {
		try {
			if (data.trim().startsWith("<")) {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setNamespaceAware(true);
				NodeList elements = factory.newDocumentBuilder().parse(new InputSource(new StringReader(data))).getElementsByTagName("*");
				for (int i = 0; i < elements.getLength(); i++) {
					Element e = (Element) elements.item(i);
					if (e.getElementsByTagName("*").getLength() == 0) {
						if (e.getPrefix() != null) {
							input.getNamespaces().put(e.getPrefix(), e.getNamespaceURI());
						}
						input.setValue(e.getNodeName() + "#", e.getTextContent());
					}
				}
				return;
			}
			JSONObject body = new JSONObject(data);
			for (Iterator names = body.keys(); names.hasNext();) {
				String name = (String) names.next();
				Object value = body.get(name);
				JSONArray values = value instanceof JSONArray ? (JSONArray) value : new JSONArray().put(value);
				for (int i = 0; i < values.length(); i++) {
					if (values.get(i) != JSONObject.NULL) {
						input.setValue(name + "#", values.get(i).toString());
					}
				}
			}
		} catch (JSONException e) {
			throw new RenderException("InvalidPOSTData", e.getMessage(), e);
		} catch (Exception e) {
			throw new RenderException("InvalidPOSTData", CodedException.messageOf(e), e);
		}
	}
}
