package GalviLin;

import java.io.File;
import java.util.Hashtable;

/**
 * A library whose scripts are found once: the script file its source library finds for a name is
 * kept and given to the later lookups of that name while it is there; the built-in operations
 * come from the source each time.
 */
class Cache implements LibraryRegistry {
	private LibraryRegistry source;
	private Hashtable scripts = new Hashtable();

	public Cache(LibraryRegistry source) {
		this.source = source;
	}

	@Override
	public ResolvedObject lookup(String name, int typeMask) throws RenderException {
		String path = (String) scripts.get(name);
		if (path != null && new File(path).isFile()) {
			return new ResolvedObject(new PlainOperation(null, path), path);
		}
		ResolvedObject found = source.lookup(name, typeMask);
		if (found != null && found.getPath() != null) {
			scripts.put(name, found.getPath());
		}
		return found;
	}

	@Override
	public LibraryRegistry findLibrary(String name) throws RenderException {
		return source.findLibrary(name);
	}
}
