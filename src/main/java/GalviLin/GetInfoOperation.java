package GalviLin;

import java.io.File;

public class GetInfoOperation extends BuiltinOperation {

    @Override
    public String getInfo() {
        // Describes this operation's own inputs and outputs: name is required, type defaults to
        // all, and mask defaults to * so every attribute is listed.
        return "<rsb:info desc='Gets the usage information for an operation.' treatas='list'>" +
                "<ns prefix='info' name='http://ns.vendor.example/ns?Ops/v2/'/>" +
                "<input name=name desc='Name of the operation.' required='true'/>" +
                "<input name=info_xml desc='If info_xml is specified the operation simply generates a feed out of it.' default='' style='multi-line'/>" +
                "<input name=type desc='The type of attributes to list.' default=all value='all, input, output, namespace'/>" +
                "<input name=mask desc='List only the attributes whose name matches to the specified mask.' default='*'/>" +
                "<input name=assembly desc='The name of the assembly to probe for the specified operation.'/>" +
                "<input name=rsbscript desc='If rsbscript is specified the operation simply parse info of it.' default='' style='multi-line'/>" +
                "<output name=name desc='The name of the input or output attribute.'/>" +
                "<output name=type desc='The type of the attribute - input or output.'/>" +
                "<output name=description desc='Brief text describing the attribute.'/>" +
                "<output name=source desc='An optional profile element from which the input value may be read.'/>" +
                "<output name=req desc='If the attribute is required or not - only for input attributes.'/>" +
                "<output name=def desc='The default for an input attribute if specified.'/>" +
                "</rsb:info>";
    }

    @Override
    public void execute(Request request) throws RenderException {
        RenderContext context = ((ServerRequest) request).getRenderContext();
        // Get the operation name
        String name = request.getParam("name");
        // Info stored under "info:" plus the name skips every other lookup below.
        if (context.attributes.get("info:" + name) != null) {
            ((OperationInfo) context.attributes.get("info:" + name)).handleRequest(context);
            return;
        }
        // Only the exact words input, output and namespace (in any letter case) narrow the filter,
        // so "Output" gives TYPE_OUTPUT and "all" or any other word keeps TYPE_SUMMARY.
        int filter = OperationInfo.TYPE_SUMMARY;

        // Get the type filter
        String type = request.getParam("type");
        String assembly = request.getParam("assembly");
        String op = name;
        String info_xml = request.getParam("info_xml");
        String rsbscript = request.getParam("rsbscript");
        if (type.toLowerCase().equals("input")) {
            filter = OperationInfo.TYPE_INPUT;
        } else if (type.toLowerCase().equals("output")) {
            filter = OperationInfo.TYPE_OUTPUT;
        } else if (type.toLowerCase().equals("namespace")) {
            filter = OperationInfo.TYPE_NAMESPACE;
        }

        if (name.startsWith("database://") || !RsbUtils.isEmpty(rsbscript)) {

            String script = rsbscript;
            if (RsbUtils.isEmpty(script)) {
                script = RsbUtils.executeDatabaseScript(context, name.substring("database://".length()));
            }

            if (!RsbUtils.isEmpty(script)) {
                // The operation is built with no path and initialized from the script text alone,
                // so its info comes from that text.
                ScriptOperation sop = new ScriptOperation(null);
                sop.initialize(null, name, script,
                        null, null);

                OperationInfo newInfo = sop.entry.getInfo();
                newInfo.setType(filter);
                newInfo.setFilter(request.getParam("mask"));
                newInfo.handleRequest(context);
                return;
            }
        }


        // Find the specified operation
        OperationDescriptor desc = null;

        // allow info_xml to be our process, instead
        if (info_xml != null && info_xml.length() != 0) {
            // info_xml is passed to loadFromFile, the same call that later receives a getInfo
            // string.
            OperationInfo info = new OperationInfo(null, op);
            info.setType(filter);
            info.setFilter(request.getParam("mask"));
            info.loadFromFile(info_xml);
            info.handleRequest(context);
        } else {

            // With an assembly, only that assembly is loaded and searched, using the lowercased
            // name with no alias or prefix.
            if (assembly != null && assembly.length() != 0) {
                OperationRegistry registry = new OperationRegistry();
                String spath = OperationRegistry.resolveAssemblyPath(context, assembly);
                registry.loadAssembly(new File(spath));
                desc = registry.findOperation(name.toLowerCase());
            } else {
                OperationRegistry registry = new OperationRegistry();
                registry.initialize(context);
                // name is rewritten here, so later error messages show the alias-resolved,
                // lowercased form while op keeps the caller's text; for example "GetInfo" tries
                // "rssbus.getinfo" and then "getinfo".
                String alias = OperationNames.lookupAlias(name);
                if (alias != null) {
                    name = alias;
                }

                name = name.toLowerCase();
                desc = registry.findOperation("rssbus." + name);
                if (desc == null) {
                    desc = registry.findOperation(name);
                }
            }

            // With no descriptor, the original op text is treated as a script path; the absolute
            // path is used when it has no app-relative form.
            if (desc == null) {
                String spath = RsbUtils.resolveTildePath(context, op);
                String relpath = RsbUtils.toAppRelativePath(spath);
                if (RsbUtils.isEmpty(relpath)) {
                	relpath = spath;
                }
                String qname = CodeVisitor.namespaceOf(relpath) + "." + CodeVisitor.localNameOf(relpath);
                if (context.getOperations().lookup(qname, 5) != null) {
                    OperationEntry rsbe = context.getOperationEntry(qname);

                    // Only an already registered script operation with a loaded entry answers
                    // here; any other registry hit falls through to loading the script from its
                    // path.
                    if (rsbe instanceof ScriptOperation && ((ScriptOperation) rsbe).entry != null) {
                        OperationInfo sinfo = ((ScriptOperation) rsbe).entry.getInfo();
                        if (sinfo == null) {
                            throw new RenderException("rsb:getinfo", "Operation " + name + " which is an RSBScript operation does not define info.");
                        }

                        sinfo.setType(filter);
                        sinfo.setFilter(request.getParam("mask"));
                        sinfo.handleRequest(context);
                        return;
                    }
                }

                // Every failure in this block is rewrapped as not found, including the
                // missing-info exception thrown inside it; a script with no entry returns without
                // any output.
                try {
                    ScriptOperation sop = new ScriptOperation(spath);
                    sop.load();
                    if (sop.entry == null) {
                        return;
                    }

                    // we found the operation info
                    OperationInfo sinfo = sop.entry.getInfo();
                    if (sinfo == null) {
                        throw new RenderException("rsb:getinfo", "Operation " + name + " which is an RSBScript operation does not define info.");
                    }

                    sinfo.setType(filter);
                    sinfo.setFilter(request.getParam("mask"));
                    sinfo.handleRequest(context);
                    return;
                } catch (Throwable e) {
                    throw new RenderException("rsb:getinfo", "Operation " + name + " was not found or it does not define Info.", e);
                }

            }

            // A descriptor was found, so its class's own getInfo text supplies the info.
            OperationInfo info = new OperationInfo(null, op);
            info.setType(filter);
            info.setFilter(request.getParam("mask"));
            info.loadFromFile(this.readInfo(desc));
            info.handleRequest(context);
        }

    }

    /**
     * Any failure, such as an unknown class or a class that is not a BuiltinOperation, becomes a
     * RenderException naming the class without the original cause.
     */
    private String readInfo(OperationDescriptor desc) throws RenderException {
        try {
            Class clazz = Class.forName(desc.getClassName());
            BuiltinOperation op = (BuiltinOperation) Instantiator.instantiate(clazz);

            return op.getInfo();
        } catch (Throwable e) {
            throw new RenderException("rsb:getinfo", "Could not load operation " + desc.getClassName());
        }
    }

}
