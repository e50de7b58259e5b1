package GalviLin;

import java.util.Vector;

/**
 * The formatter of [item.*] without a formatter: the values of the item's attributes in order,
 * joined with ','.
 */
public class DefaultItemFormatter implements ItemFormatter {

	public String format(DataWrapper item, String[] args) {
		DataSet node = item.getDataSet();
		Vector values = new Vector();
		Vector names = node.listNames(null, true);
		for (int i = 0; i < names.size(); i++) {
			values.addAll(node.getValues((String) names.elementAt(i), true));
		}
		String[] all = new String[values.size()];
		values.copyInto(all);
		return new DefaultAttributeFormatter().format(all, args);
	}

	public String getUsage() {
		return "<rsb:info title='[item.*]' desc='Returns the values of the item.'/>";
	}
}
