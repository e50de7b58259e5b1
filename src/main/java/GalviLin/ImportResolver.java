/*
 * Resolves object names against imported libraries and then falls back to a parent resolver.
 * addImport records each found library once. When a table prefix is given, it also records an
 * entry that maps the alias to that prefix. resolve splits the name at its first dot and tries the
 * alias entries newest first. Next it tries every imported library, in import order, with the
 * whole name, and finally the parent.
 */
package GalviLin;

import java.util.Vector;

class ImportResolver implements ObjectResolver
{
	class ImportEntry
	{
		public String alias;
		public String libraryName;
		public LibraryRegistry library;
		public ImportEntry(String alias, String libraryName, LibraryRegistry library)
		{
			this.alias = alias;
			this.libraryName = libraryName;
			this.library = library;
		}
	}

	private Vector libraries;
	private LibraryRegistry registry;
	private ObjectResolver parent;
	/**
	 * Kept in insertion order, with repeated aliases allowed; the backward scan in
	 * resolveFromImport lets the latest import of an alias win.
	 */
	private Vector importEntries = new Vector();

	public ImportResolver(ObjectResolver parent, LibraryRegistry registry)
	{
		this.libraries = new Vector();
		this.parent = parent;
		this.registry = registry;
	}

	@Override
	public void addImport(String libraryName, String tablePrefix, String alias) throws RenderException
	{
		LibraryRegistry library = registry.findLibrary(libraryName);
		if (library == null)
		{
			throw new RenderException("rsb:import", "Could not find the library '"
					+ libraryName + "'.");
		}

		if (!libraries.contains(library))
		{
			libraries.add(library);
		}

		if (alias == null)
		{
			// A null alias becomes the empty string, so entry.alias.equals never compares against
			// null.
			alias = "";
		}

		if (!RsbUtils.isEmpty(tablePrefix))
		{
			// Without a table prefix the library is still searched by resolveFromLibraries but
			// gets no alias entry.
			importEntries.add(new ImportEntry(alias, tablePrefix, library));
		}
	}

	private ResolvedObject resolveFromLibraries(String name, int typeMask) throws RenderException
	{
		for (int index = 0; index < libraries.size(); index++)
		{
			LibraryRegistry library = (LibraryRegistry) libraries.get(index);
			ResolvedObject data = library.lookup(name, typeMask);
			if (data != null)
			{
				return data;
			}
		}
		return null;
	}

	@Override
	public ResolvedObject resolve(String name, int typeMask) throws RenderException
	{
		ResolvedObject data = null;
		String prefix = "";
		String suffix = name;

		int dotPos = name.indexOf('.');
		// A dot at index 0 is not a split point: ".x" keeps an empty prefix and the whole name as
		// suffix.
		if (dotPos > 0)
		{
			prefix = name.substring(0, dotPos);
			suffix = name.substring(dotPos + 1);
		}

		if (prefix != null)
		{
			// Undotted names also pass through here with prefix "", so only entries with an empty
			// alias match them; for example "orders" with an empty-alias entry for prefix "db"
			// looks up "db.orders".
			data = resolveFromImport(prefix, suffix, typeMask);
		}

		if (data == null)
		{
			// check imported libraries
			data = resolveFromLibraries(name, typeMask);
		}

		if (data == null && parent != null)
		{
			// chain down the resolvers to the next highest.
			data = parent.resolve(name, typeMask);
		}

		return data;
	}

	private ResolvedObject resolveFromImport(String prefix, String name, int typeMask) throws RenderException
	{
		ResolvedObject data;
		// Scan backwards through the import entries to find a match.
		int pos = importEntries.size() - 1;
		while (pos >= 0)
		{
			ImportEntry entry = (ImportEntry) importEntries.get(pos);
			if (entry.alias.equals(prefix))
			{
				// Match, return the resource that the QName refers to.
				String fullName = entry.libraryName + "." + name;
				data = entry.library.lookup(fullName, typeMask);
				if (data != null)
				{
					return data;
				}
			}
			pos--;
		}
		return null;
	}

}
