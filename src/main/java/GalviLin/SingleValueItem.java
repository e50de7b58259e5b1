/*
 * Adapts one AttributeItem to the DataNode interface, so that each attribute name has at most one
 * value. Reads and writes go straight to the item's getAttribute and setAttribute. The
 * vector-based DataNode methods wrap or unwrap that single value. Several of these methods swallow
 * a RenderException instead of passing it on.
 */
package GalviLin;

import java.util.HashMap;
import java.util.Vector;

// A DataNode view over the attributes of a single item, holding one value per attribute

public class SingleValueItem extends DataNode
{
	AttributeItem item = null;
	public String itemName = "_dyntemp";

	public SingleValueItem(AttributeItem item)
	{
		this.item = item;
		// The item's own name replaces the default and appears in the error messages below.
		this.itemName = item.getName();
	}

	public void copyFrom(DataSet dataSetItem, boolean deep) throws RenderException
	{
		// Always throws, naming the item.
		throw new RenderException("rsb:item", "CopyFrom operation is not supported by " + itemName);
	}

	@Override
	public String getValueAt(String itemName, int index) throws RenderException
	{
		// Index 1 is the only valid index because each attribute holds one value. Any other index
		// throws, even when the attribute is absent.
		if(index == 1)
		{
			return item.getAttribute(itemName);
		}
		else
		{
			throw new RenderException("rsb:item", "Invalid index, there is only a single value for the attribute " +
					itemName + " in item " + this.itemName);
		}
	}

	@Override
	public int getCount(String itemName) throws RenderException
	{
		String val = item.getAttribute(itemName);
		// Gives 1 when getAttribute returns a value and 0 when it returns null.
		return (val != null)? 1: 0;
	}

	@Override
	public String getValue(String itemName, boolean deep) throws RenderException
	{
		return item.getAttribute(itemName);
	}

	@Override
	public Vector getValues(String itemName, boolean deep)
	{
		Vector returnVal = new Vector();
		String val = null;
		// The exception is swallowed, so a failed read and a missing attribute both give an empty
		// vector.
		try
		{
			val = item.getAttribute(itemName);
		}
		catch(RenderException ignored)
		{
		}

		if(val != null)
			returnVal.add(val);
		return returnVal;
	}

	@Override
	public void setValues(String itemName, Vector values)
	{
		// Only the first element is stored and the rest are ignored. A null or empty vector leaves
		// the attribute unchanged.
		if((values != null) && (values.size()>0))
		{
			try
			{
				item.setAttribute(itemName, (String)values.elementAt(0));
			}
			catch(RenderException ignored)
			{}
		}
	}

	@Override
	public void setValue(String itemName, String value)
	{
		try
		{
			item.setAttribute(itemName, value);
		}
		catch(RenderException ignored)
		{}
	}

	@Override
	public Vector listNames(String itemName, boolean deep)
	{
		// A null pattern becomes "*", which lists every attribute. Matching uses wildcards and
		// ignores case.
		if(itemName == null)
			itemName = "*";

		String[] attNames = item.getAttributeNames();
		Vector allAtts = new Vector();
		for(int i=0; i<attNames.length; i++)
		{
			String attName = attNames[i];
			if(RsbUtils.matchesWildcardIgnoreCase(itemName, attName))
			{
				allAtts.add(attName);
			}
		}
		return allAtts;
	}

	public void clearAttr(String attrName, String val)
	{

	}

	public void clearAttrValue(String attrName, String val)
	{

	}

	/**
	 * Reports failure by returning false, whereas setAttr throws.
	 */
	public boolean trySetValue(String itemName, String value)
	{
		try
		{
			item.setAttribute(itemName, value);
		}
		catch(RenderException e)
		{
			return false;
		}
		return true;
	}

	public void setAttr(String itemName, String value) throws RenderException
	{
		item.setAttribute(itemName, value);
	}

	public void appendAttr(String attrName, String val) throws RenderException
	{
		throw new RenderException("rsb:item", "appendAttr operation is not supported by " + itemName);
	}

	public String findAttr(String attrName)
	{
		return null;
	}

	public void removeAttr(String attrName) throws RenderException
	{
		// Removal is done by setting the attribute to null.
		item.setAttribute(attrName, null);
	}

	public HashMap getAttributeMap()
	{
		return new HashMap();
	}
}
