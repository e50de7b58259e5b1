package GalviLin;

import java.util.List;
import java.util.Vector;

/**
 * The data sources of the server, the request service "connector.service".
 */
public class ConnectorRegistry {
	public List connectors = new Vector();

	/**
	 * The connector of that name, case ignored, or null.
	 */
	public ConnectorInfo findConnector(String name) {
		for (int i = 0; i < connectors.size(); i++) {
			ConnectorInfo info = (ConnectorInfo) connectors.get(i);
			if (RsbUtils.equalsIgnoreCaseNullSafe(info.name, name)) {
				return info;
			}
		}
		return null;
	}
}
