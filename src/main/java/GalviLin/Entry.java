package GalviLin;

import java.util.Hashtable;
import java.util.List;

import GalviLin.Metadata.LoadState;
import GalviLin.Metadata.ObjectType;

/**
 * The cached metadata of one schema: a ValueBag of items for each kind (tables, procedures).
 */
class Entry {
	private SchemaInfo schema;
	private ConnectionInfo context;
	private Hashtable<ObjectType, ValueBag> bags = new Hashtable<ObjectType, ValueBag>();

	public Entry(SchemaInfo schema, ConnectionInfo context) {
		this.schema = schema;
		this.context = context;
	}

	public SchemaInfo getSchema() {
		return schema;
	}

	/**
	 * Drops the item of that name of the kind, or all of them when the name is null.
	 */
	public void apply(ObjectType type, String name) {
		bag(type).remove(name);
	}

	public void put(ObjectType type, String name, Object item) {
		bag(type).put(name, item);
	}

	/**
	 * The item of the name of the kind (all of them when the name is null); null when the
	 * cache cannot tell (see ValueBag.getValues). The cache keeps whole items, so the columns
	 * asked are not read.
	 */
	public List<Object> read(ObjectType type, String name, String[] columns) {
		return bag(type).getValues(name);
	}

	/**
	 * Sets how much of the kind is loaded. The names loaded are not read: the bag holds them.
	 */
	public void setState(ObjectType type, LoadState state, String[] names) {
		bag(type).status = state;
	}

	private ValueBag bag(ObjectType type) {
		ValueBag bag = bags.get(type);
		if (bag == null) {
			bag = new ValueBag(type.name());
			bags.put(type, bag);
		}
		return bag;
	}
}
