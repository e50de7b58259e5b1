/*
 * Lists formatters as output rows: execute reads the mask, assembly and type parameters, fills an
 * OperationRegistry from the render context or from one assembly file, and passes each selected
 * kind of formatter to writeOperations. For each formatter that passes the filters, its usage text
 * is obtained by instantiating it, parsed into an OperationInfo, and written as one row of name,
 * description, inputs, outputs and location.
 */
package GalviLin;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

public class FormatterLister extends BuiltinOperation {
	/**
	 * Set by execute from the request; writeOperations reads mask, so it depends on execute having
	 * run first.
	 */
	private String type;
	private String mask;
	
	@Override
	public String getInfo() {
		return
			"<rsb:info desc='Lists the formatters, and their usage information if available.'>" +
			"<ns prefix='rsb' name='http://www.company.example/ns?RsbOps/v2/'/>" +
			"<input name=assembly desc='The name of the assembly to probe for formatters.'/>" +
			"<input name=mask desc='The pattern to use to list formatters.' default='*'/>" +
			"<input name=type desc='The type of formatters to list.' values='attribute, item, feed, all' default='all'/>" +
			"<output name=rsb:name desc='The name of the formatter.'/>" +
			"<output name=rsb:shortname desc='An alias for the formatter if available.'/>" +
			"<output name=rsb:type desc='The type of the formatter.'/>" +
			"<output name=rsb:description desc='Brief description of what the formatter does.'/>" +
			"<output name=rsb:output desc='The output of the formatter.'/>" +
			"<output name=rsb:module desc='The module name of the formatter.'/>" +
			"<output name=rsb:library desc='The library that contains the formatter.'/>" +
			"<output name=rsb:input_name# desc='The name of the input parameter.'/>" +
			"<output name=rsb:input_desc# desc='A short description of the input parameter.'/>" +
			"<output name=rsb:input_required# desc='Whether the input parameter is required or not.'/>" +
			"</rsb:info>";
	}
	
	@Override
	public void execute(Request visitor) throws OperationException {
		RenderContext context = ((ServerRequest) visitor).getRenderContext();
		
		mask = visitor.getParam("mask");
		String assembly = visitor.getParam("assembly");
		type = visitor.getParam("type");
		
		OperationRegistry reg = new OperationRegistry();
		// A missing or empty assembly loads the registry from the render context; otherwise the
		// name is resolved to a file path and that assembly alone is loaded.
		if (assembly == null || assembly.length() == 0) {
			reg.initialize(context);
		} else {
			String assemblyFile = OperationRegistry.resolveAssemblyPath(context, assembly);
			reg.loadAssembly(new File(assemblyFile));
		}
		
		// The checks are case-sensitive and independent, so "all" writes attribute, item and feed
		// rows in that order, while a value such as "All" or "none" writes no rows.
		if (type.equals("all") || type.equals("attribute")) {
			writeOperations(visitor, reg.getAttributeOps());
		}
		
		if (type.equals("all") || type.equals("item")) {
			writeOperations(visitor, reg.getItemOps());
		}
		
		if (type.equals("all") || type.equals("feed")) {
			writeOperations(visitor, reg.getFeedOps());
		}
	}
	
	/**
	 * A class name seen before in this array is skipped, so only its first descriptor is written;
	 * so is a formatter whose short name does not match the mask (null: all).
	 * The Hashtable serves as a set; its values are unused.
	 */
	private void writeOperations(RowVisitor visitor, OperationDescriptor[] ops) throws OperationException {
		Hashtable added = new Hashtable();
		for (int i = 0; i < ops.length; i++) {
			String opName = ops[i].getClassName();
			
			if (!added.containsKey(opName) && (mask == null || RsbUtils.matchesWildcardIgnoreCase(mask, ops[i].getShortName()))) {
				added.put(opName, "");
				
				// Usage text comes from a fresh instance of the formatter; if that fails, the
				// OperationException ends the listing and later formatters are not written.
				String opInfo = getOperationInfo(ops[i]);
				OperationInfo info = new OperationInfo(null, ops[i].getClassName());
				info.loadFromFile(opInfo);
				
				visitor.setOutput("rsb:name", opName);
				visitor.setOutput("rsb:shortname", ops[i].getShortName());
				visitor.setOutput("rsb:description", info.getDescription());
				visitor.setOutput("rsb:usage", info.title);
				
				// Only the first namespace prefix becomes the group; with none, rsb:group is not
				// set.
				if (info.getNamespacePrefixes().size() > 0) {
					visitor.setOutput("rsb:group", (String) info.getNamespacePrefixes().elementAt(0));
				}
				visitor.setOutput("rsb:type", ops[i].getKind());
				
				Vector inputs = info.getInputs();
				// Input columns are appended in position order, so name,
				// description and required flag share an index.
				for (int j = 0; j < inputs.size(); j++) {
					ColumnDefinition cd = (ColumnDefinition) inputs.elementAt(j);
					visitor.setOutput("rsb:input_name#", cd.name);
					visitor.setOutput("rsb:input_desc#", cd.description);
					visitor.setOutput("rsb:input_required#", "" + cd.required);
				}
				
				Vector outputs = info.getOutputs();
				for (int j = 0; j < outputs.size(); j++) {
					ColumnDefinition cd = (ColumnDefinition) outputs.elementAt(j);
					visitor.setOutput("rsb:output", cd.description);
				}
				
				visitor.setOutput("rsb:library", ops[i].getLibrary());
				visitor.setOutput("rsb:module", ops[i].getModule());
				
				// An empty usage title falls back to "Formatter " plus the class name, e.g.
				// "Formatter a.B".
				if (info.title.length() > 0) {
					visitor.setOutput("rss:title", info.title);
				} else {
					visitor.setOutput("rss:title", "Formatter "+opName);
				}
				// pushRow closes the row, so all outputs set above belong to this formatter.
				visitor.pushRow();
			}
		}
	}
	
	private String getOperationInfo(OperationDescriptor od) throws OperationException {
		try {
			// The class is loaded and initialised through the descriptor's own class loader, then
			// cast by descriptor type to read its usage.
			Object op = Instantiator.instantiate(Class.forName(od.getClassName(), true, od.getClassLoader()));
			
			switch (od.getType()) {
				case OperationRegistry.FEED_FORMATTER:
					return ((Formatter)op).getUsage();
				case OperationRegistry.ATTRIBUTE_FORMATTER:
					return ((AttributeFormatter)op).getUsage();
				case OperationRegistry.ITEM_FORMATTER:
					return ((ItemFormatter)op).getUsage();
				default: 
					break;
			}
		} catch (Throwable t) {
			throw new OperationException("rsb:getinfo", "Could not load operation "+od.getClassName());
		}
		// Reached only when the descriptor type matches none of the three cases.
		throw new OperationException("rsb:getinfo", "Invalid formatter type");
	}
}
