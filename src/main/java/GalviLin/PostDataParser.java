package GalviLin;

/**
 * Parses a form body (application/x-www-form-urlencoded) into a data set. Each value is added
 * under its name, so a name given twice keeps both values.
 */
public class PostDataParser {

	public void parse(DataSet input, String data) throws RenderException {
		String[] pairs = data.split("&");
		for (int i = 0; i < pairs.length; i++) {
			String[] pair = pairs[i].split("=", 2);
			String key = ByteUtils.decodeString(ByteUtils.URL, pair[0]);
			if (!key.equals("")) {
				input.setValue(key + "#", pair.length > 1 ? ByteUtils.decodeString(ByteUtils.URL, pair[1]) : "");
			}
		}
	}
}
