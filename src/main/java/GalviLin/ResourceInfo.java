package GalviLin;

import java.util.Vector;

/**
 * What the OData service needs to know of a resource script (.rsd table, .rsb action), read from
 * the info block of the script: its table name, connection, methods, description, columns and
 * parameters.
 */
public class ResourceInfo {
	public String table;
	public String connection;
	public String methods;
	public String description;
	/** The other:type of the info block; "singleton" makes the resource a single entity. */
	public String type;
	/** The info's attrs (ColumnDefinition). */
	public Vector columns;
	/** The info's inputs, then its outputs (ColumnDefinition). */
	public Vector parameters = new Vector();
	/** How many of the parameters are inputs. */
	public int inputCount;

	/**
	 * Reads the info of the script at the path (relative to the scripts folder); the table is the
	 * info's title, else the script's base name.
	 */
	public ResourceInfo(RenderContext ctx, String path) throws RenderException {
		OperationInfo info = RsbUtils.resolveResource(ctx, ctx.flags.basePath, path).getInfo(ctx);
		table = RsbUtils.isEmpty(info.title) ? StringUtils.baseName(path) : info.title;
		connection = info.connection;
		methods = info.methods;
		description = info.description;
		type = (String) info.otherValues.get("type");
		columns = info.attrs;
		parameters.addAll(info.inputs);
		parameters.addAll(info.outputs);
		inputCount = info.inputs.size();
	}

	/**
	 * The column of that name, or null.
	 */
	public ColumnDefinition findColumn(String name, boolean ignoreCase) {
		for (int i = 0; i < columns.size(); i++) {
			ColumnDefinition c = (ColumnDefinition) columns.elementAt(i);
			if (ignoreCase ? RsbUtils.equalsIgnoreCaseNullSafe(c.name, name) : StringUtils.areEqual(c.name, name)) {
				return c;
			}
		}
		return null;
	}
}
