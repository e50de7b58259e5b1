package GalviLin;

import java.util.Enumeration;

/**
 * The import keyword: makes the operations of a library reachable by name from the rest of the
 * request. lib names the library (a folder of the application), prefix a part of it whose
 * operations are then called as alias.name, alias that name's first part ("" when not given).
 */
public class ImportTag implements KeywordHandler {
	static final ScriptNames TAG_NAMES = new ScriptNames("import", "rsb:import", "api:import", "arc:import");
	private ElementNode node;
	private String name;
	private DynamicContentCompiler libParam;
	private DynamicContentCompiler prefixParam;
	private DynamicContentCompiler aliasParam;

	public ImportTag(ElementNode node) {
		this.node = node;
		this.name = TAG_NAMES.nameFor(node);
		for (Enumeration e = node.attributes.elements(); e.hasMoreElements();) {
			ElementAttribute attr = (ElementAttribute) e.nextElement();
			if (attr.getName().equalsIgnoreCase("lib")) {
				libParam = new DynamicContentCompiler(attr.getValue(), node);
			} else if (attr.getName().equalsIgnoreCase("prefix")) {
				prefixParam = new DynamicContentCompiler(attr.getValue(), node);
			} else if (attr.getName().equalsIgnoreCase("alias")) {
				aliasParam = new DynamicContentCompiler(attr.getValue(), node);
			} else {
				throw new TagException(name, "Unknown keyword parameter " + attr.getName() + ".", node);
			}
		}
		if (libParam == null) {
			throw new TagException(name, "The parameter lib must be specified.", node);
		}
	}

	/**
	 * Puts a resolver with the import in front of the request's resolvers.
	 */
	@Override
	public void execute(RenderContext context) {
		context.setLocation(node.location);
		context.enter(this);
		try {
			ImportResolver resolver = new ImportResolver(context.resolver, context.getOperations());
			resolver.addImport(libParam.evaluate(context), prefixParam == null ? null : prefixParam.evaluate(context),
					aliasParam == null ? null : aliasParam.evaluate(context));
			context.resolver = resolver;
		} catch (RenderException ex) {
			context.reportError(this, ex);
			throw ex;
		} finally {
			context.exit(this);
		}
	}

	@Override
	public String getName() {
		return name;
	}

	/**
	 * Writes the keyword's runtime call with its parameters; a plain visitor is told its name.
	 */
	@Override
	public void writeCode(CodeVisitor visitor) {
		if (!(visitor instanceof CodeWriter)) {
			visitor.visitName(getName());
			return;
		}
		CodeWriter writer = (CodeWriter) visitor;
		writer.writeLocation(node).newLine();
		writer.write("RSBImportKeyWord.Exec(");
		writer.newInstance("RSBImportKeyWord", name, libParam, prefixParam, aliasParam).write(", ").writeContext().write(")").endStatement();
	}
}
