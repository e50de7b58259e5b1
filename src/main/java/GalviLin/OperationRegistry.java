package GalviLin;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * The built-in operations scripts call by name (type 1), and the formatters scripts reach by
 * name: feed (type 2), attribute (type 3) and item (type 4)
 * formatters, the built-in ones or those of a jar ("assembly"). A formatter's short name is its
 * class name without the package and a "Formatter" or "Function" ending, in lower case
 * (DateDiffFormatter is "datediff").
 */
public class OperationRegistry {
	public static final int FEED_FORMATTER = 2;
	public static final int ATTRIBUTE_FORMATTER = 3;
	public static final int ITEM_FORMATTER = 4;
	public static final int OPERATION = 1;

	/** The built-in formatters: class name and type. */
	private static final Object[][] BUILTIN = {
		{ "GalviLin.DateDiffFormatter", Integer.valueOf(ATTRIBUTE_FORMATTER) },
		{ "GalviLin.DivideFormatter", Integer.valueOf(ATTRIBUTE_FORMATTER) },
		{ "GalviLin.GuidFunction", Integer.valueOf(ATTRIBUTE_FORMATTER) },
		{ "GalviLin.DefaultFeedFormatter", Integer.valueOf(FEED_FORMATTER) },
	};

	/** The built-in operations: class name and the name scripts call them by. */
	private static final String[][] BUILTIN_OPERATIONS = {
		{ "GalviLin.GetInfoOperation", "rsbGetInfo" },
		{ "GalviLin.FormatterLister", "rsbListFormatters" },
		{ "GalviLin.OperationLister", "rsbListOperations" },
		{ "GalviLin.ProfileAttributeLister", "rsbListProfile" },
		{ "GalviLin.PrimaryKeyMetadata", "rsbGetPrimaryKeys" },
		{ "GalviLin.ODataService", "rsbODataService" },
	};

	private Vector descriptors = new Vector();

	/**
	 * Adds the built-in formatters and operations, and the formatters of the jars in the scripts
	 * folder of the context (none without a context).
	 */
	public void initialize(RenderContext context) {
		String library = libraryOf(OperationRegistry.class);
		for (int i = 0; i < BUILTIN.length; i++) {
			String className = (String) BUILTIN[i][0];
			descriptors.addElement(new OperationDescriptor(className, shortNameOf(className),
					((Integer) BUILTIN[i][1]).intValue(), library, OperationRegistry.class.getClassLoader()));
		}
		for (int i = 0; i < BUILTIN_OPERATIONS.length; i++) {
			descriptors.addElement(new OperationDescriptor(BUILTIN_OPERATIONS[i][0], BUILTIN_OPERATIONS[i][1], OPERATION, library, OperationRegistry.class.getClassLoader()));
		}
		String folder = context == null ? null : context.flags.basePath;
		Vector jars = folder == null ? new Vector() : RsbUtils.listFilesMatching(folder, "*.jar");
		for (int i = 0; i < jars.size(); i++) {
			loadAssembly(new File(resolveAssemblyPath(context, (String) jars.elementAt(i))));
		}
	}

	/**
	 * The operation whose name or class name is the name, in any case, or null.
	 */
	public OperationDescriptor findOperation(String name) {
		OperationDescriptor[] ops = listOps(OPERATION);
		for (int i = 0; i < ops.length; i++) {
			if (ops[i].getShortName().equalsIgnoreCase(name) || ops[i].getClassName().equalsIgnoreCase(name)) {
				return ops[i];
			}
		}
		return null;
	}

	/**
	 * Adds the formatter classes of the jar. They are created later through the jar's own class
	 * loader.
	 */
	public void loadAssembly(File file) throws RenderException {
		JarFile jar = null;
		try {
			jar = new JarFile(file);
			ClassLoader loader = new URLClassLoader(new URL[] { file.toURI().toURL() }, OperationRegistry.class.getClassLoader());
			for (Enumeration e = jar.entries(); e.hasMoreElements();) {
				String entry = ((JarEntry) e.nextElement()).getName();
				if (!entry.endsWith(".class") || entry.indexOf('$') != -1) {
					continue;
				}
				String className = entry.substring(0, entry.length() - 6).replace('/', '.');
				Class type = Class.forName(className, false, loader);
				int kind = Formatter.class.isAssignableFrom(type) ? FEED_FORMATTER
						: AttributeFormatter.class.isAssignableFrom(type) ? ATTRIBUTE_FORMATTER
						: ItemFormatter.class.isAssignableFrom(type) ? ITEM_FORMATTER : 0;
				if (kind != 0 && !type.isInterface() && !java.lang.reflect.Modifier.isAbstract(type.getModifiers())) {
					descriptors.addElement(new OperationDescriptor(className, shortNameOf(className), kind, file.getPath(), loader));
				}
			}
		} catch (Throwable t) {
			throw new RenderException("rsb:format", "Could not load the assembly " + file + ": " + CodedException.messageOf(t));
		} finally {
			try {
				if (jar != null) {
					jar.close();
				}
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * The path of an assembly named relative to the scripts folder.
	 */
	public static String resolveAssemblyPath(RenderContext context, String assembly) {
		return RsbUtils.resolvePath(context, context.flags.basePath, assembly);
	}

	public OperationDescriptor[] getAttributeOps() {
		return listOps(ATTRIBUTE_FORMATTER);
	}

	public OperationDescriptor[] getItemOps() {
		return listOps(ITEM_FORMATTER);
	}

	public OperationDescriptor[] getFeedOps() {
		return listOps(FEED_FORMATTER);
	}

	private OperationDescriptor[] listOps(int type) {
		Vector found = new Vector();
		for (int i = 0; i < descriptors.size(); i++) {
			if (((OperationDescriptor) descriptors.elementAt(i)).getType() == type) {
				found.addElement(descriptors.elementAt(i));
			}
		}
		OperationDescriptor[] ops = new OperationDescriptor[found.size()];
		found.copyInto(ops);
		return ops;
	}

	/**
	 * A new formatter of the type whose short or class name is the name, in any case.
	 */
	public Object createFormatter(String name, int type) throws RenderException {
		OperationDescriptor[] ops = listOps(type);
		for (int i = 0; i < ops.length; i++) {
			if (ops[i].getShortName().equalsIgnoreCase(name) || ops[i].getClassName().equalsIgnoreCase(name)) {
				try {
					return Instantiator.instantiate(Class.forName(ops[i].getClassName(), true, ops[i].getClassLoader()));
				} catch (Exception e) {
					throw new RenderException("rsb:format", "Could not create the formatter " + ops[i].getClassName() + ": " + CodedException.messageOf(e));
				}
			}
		}
		throw new RenderException("rsb:format", "No " + new OperationDescriptor("", "", type, "", null).getKind() + " formatter named '" + name + "' was found.");
	}

	/**
	 * The short name of the formatter class: "GalviLin.GuidFunction" gives "guid".
	 */
	public static String shortNameOf(String className) {
		String name = className.substring(className.lastIndexOf('.') + 1);
		if (name.endsWith("Formatter") && name.length() > 9) {
			name = name.substring(0, name.length() - 9);
		} else if (name.endsWith("Function") && name.length() > 8) {
			name = name.substring(0, name.length() - 8);
		}
		return name.toLowerCase();
	}

	private static String libraryOf(Class type) {
		java.security.CodeSource source = type.getProtectionDomain().getCodeSource();
		return source == null ? "" : new File(source.getLocation().getPath()).getName();
	}
}
