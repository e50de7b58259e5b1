package GalviLin;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import GalviLin.Metadata.LoadState;
import GalviLin.Metadata.ObjectType;

/**
 * Keeps the entries of a connection by normalized name,
 * together with the state in which they were loaded.
 */
class MetadataCache
{
	private ConnectionInfo context;

	private Hashtable<String,Entry> entries;

	public LoadState state;

	private DataConnection connection;

	public MetadataCache(DataConnection c, ConnectionInfo context)
	{
		this.connection = c;
		this.context = context;
		this.state = LoadState.Empty;
		this.entries = new Hashtable<String, Entry>();
	}

	public DataConnection getConnection()
	{
		return connection;
	}

	public void apply(ObjectType type, String name, String value)
	{
		Hashtable<String, Entry> ht;
		if( type == ObjectType.Schemas)
		{
			if (name == null)
			{
				// empty
				this.entries = new Hashtable<String, Entry>();
				this.state = LoadState.Empty;
			}
			else
			{
				// remove the entry
				String nName = NameNormalizer.normalize(name);
				if( entries.containsKey( nName))
				{
					// remove it
					ht = (Hashtable<String, Entry>) entries.clone();
					ht.remove( nName);
					entries = ht;
					state = LoadState.Partial;
				}
			}
		}
		else
		{
			// pass the item(s) of this type to the entries
			if( name == null)
			{
				for ( Entry entry : listEntries())
				{
					entry.apply(type, value);
				}
			}
			else
			{
				// one entry, if it is cached
				Entry entry = getEntry( name);
				if( entry != null)
				{
					entry.apply( type, value);
				}
			}
		}
	}

	// returns null if no such entry
	public Entry getEntry( String name)
	{
		Entry entry = null;

		String nName = NameNormalizer.normalize( name);

		if( entries.containsKey( nName))
		{
			entry = entries.get(nName);
		}
		return entry;
	}

	private List<Entry> listEntries()
	{
		List<Entry> list = new ArrayList<Entry>();

		for( Enumeration e = entries.keys(); e.hasMoreElements();)
		{
			String key = (String)e.nextElement();
			list.add( entries.get( key));
		}

		return list;
	}

	public void setTables(String name, String[] entries, LoadState state)
	{
		setState( ObjectType.Tables, state, name, entries);
	}

	public void setProcedures(String name, LoadState state)
	{
		setState( ObjectType.Procedures, state, name, null);
	}

	public void put(ObjectType type, String name, String entryName, Object o)
	{
		if( type == ObjectType.Schemas)
		{
			String nName = NameNormalizer.normalize( entryName);
			if( !entries.containsKey( nName))
			{
				// add the entry
				entries.put( nName, new Entry(((SchemaInfo)o), context));
			}
			else
			{
				// replace the entry
				entries.remove( nName);
				entries.put( nName, new Entry(((SchemaInfo)o), context));
			}
		}
		else
		{
			// put one item in the entry
			Entry entry = null;

			String nName = NameNormalizer.normalize( name);

			// find the entry
			if( entries.containsKey( nName))
			{
				entry = entries.get( nName);
			}
			else
			{
				// create one
				entry = new Entry( new SchemaInfo( connection == null ? null : connection.getCatalog(), name, null), context);
				entries.put( nName, entry);
			}

			entry.put( type, entryName, o);
		}
	}

	// returns null if we need to go back to the Server to get data
	public List<Object> read(ObjectType type, String entryName, String detailName, String[] cols)
	{
		List v = new ArrayList();

		Entry entry;

		if( entryName == null)
		{
			// we need all entries
			v.addAll( listEntries());
		}
		else
		{
			// we need one entry
			entry = getEntry( entryName);
			if( entry != null)
			{
				v.add( entry);
			}
		}

		if( ObjectType.Schemas == type)
		{
			if( entryName == null && state != LoadState.Full)
			{
				// the result is not full yet
				return null;
			}

			// if the given entry does not exist, then returns null
			// this means that we need to go back to the server to get it
			// we only affect the top level, don't mess with the rest.
			if( v.size() == 0 && state != LoadState.Full)
			{
				return null;
			}

			List<Object> list = new ArrayList<Object>();
			Iterator<Entry> iter = ((List<Entry>)v).iterator();
			while( iter.hasNext())
			{
				entry = iter.next();

				list.add( entry.getSchema());
			}
			return list;
		}

		// collect the details of all entries
		if( entryName == null && state != LoadState.Full)
		{
			return null;
		}

		if( v.size() == 0)
		{
			return null;
		}

		List<Object> list = new ArrayList<Object>();

		Iterator<Entry> iter = ((List<Entry>)v).iterator();
		while( iter.hasNext())
		{
			entry = iter.next();

			List entryDetails = entry.read( type, detailName, cols);

			if( entryDetails == null)
			{
				return null;
			}
			else
			{
				list.addAll( entryDetails);
			}
		}

		return list;
	}

	@Override
	public MetadataCache clone()
	{
		MetadataCache page = new MetadataCache( connection, context);

		page.state = state;
		page.entries = new Hashtable<String, Entry>( entries);

		return page;
	}

	private void setState( ObjectType type, LoadState state, String name, String[] tables)
	{
		if( name == null)
		{
			for ( Entry entry : listEntries())
			{
				entry.setState( type, state, tables);
			}
		}
		else
		{
			Entry entry = getEntry( name);
			if( entry != null)
			{
				entry.setState( type, state, tables);
			}
		}
	}
}
