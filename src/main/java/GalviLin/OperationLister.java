/*
 * Lists each .rsb file of the context's scripts folder whose name, without its extension, matches
 * the mask, ignoring case. It sets the outputs and pushes one row per file. With listsource, each
 * script is loaded to read the sources from its info.
 */
package GalviLin;

import java.io.File;
import java.util.Vector;

/**
 * Lists the operations of the scripts folder (its .rsb scripts), one row each; with listsource,
 * the names their inputs bind from too.
 */
public class OperationLister extends BuiltinOperation {

	@Override
	public String getInfo() {
		return
			"<rsb:info desc='Lists the operations of the scripts folder.'>" +
			"<input name=mask desc='The pattern of the operation names to list.' default='*'/>" +
			"<input name=listsource desc='Whether to list the names the inputs bind from.' values='true, false' default='false'/>" +
			"<output name=rsb:name desc='The file of the operation.'/>" +
			"<output name=rsb:shortname desc='The name scripts call the operation by.'/>" +
			"<output name=rsb:connector desc='The folder of the operation.'/>" +
			"<output name=rsb:source desc='The names its inputs bind from, each after a space.'/>" +
			"</rsb:info>";
	}

	@Override
	public void execute(Request request) throws RenderException {
		RenderContext context = ((ServerRequest) request).getRenderContext();
		String folder = context.flags.basePath;
		// Only "true", in any case, turns listing sources on; a missing parameter leaves it off.
		boolean listSource = "true".equalsIgnoreCase(request.getParam("listsource"));
		Vector files = RsbUtils.listFilesMatching(folder, "*.rsb");
		for (int i = 0; i < files.size(); i++) {
			String file = (String) files.elementAt(i);
			// Drops the four characters of ".rsb", so "orders.rsb" gives "orders".
			String name = file.substring(0, file.length() - 4);
			if (!RsbUtils.matchesWildcardIgnoreCase(request.getParam("mask"), name)) {
				continue;
			}
			request.setOutput("rsb:name", file);
			request.setOutput("rsb:shortname", name);
			// The connector is the last part of the scripts folder's path.
			request.setOutput("rsb:connector", new File(folder).getName());
			if (listSource) {
				// Each script is parsed just for its own row; a script without info lists an empty
				// source.
				ScriptOperation script = new ScriptOperation(new File(folder, file).getPath());
				script.load();
				OperationInfo info = script.entry.getInfo();
				request.setOutput("rsb:source", info == null ? "" : info.getSources());
			}
			// The outputs set above become one row; rsb:source is set only with listsource.
			request.pushRow();
		}
	}
}
