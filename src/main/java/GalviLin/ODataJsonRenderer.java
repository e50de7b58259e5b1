/*
 * Writes entities as JSON as they arrive. The first row writes the opening, and each row adds one
 * object, or with formatAsEntry, bare properties inside the object already opened. end closes the
 * list and adds the count and next link. written counts the entities, and writeError sets it to -1
 * so that end and writeStart then write nothing.
 */
package GalviLin;

import java.util.Enumeration;

/**
 * Writes the items as an OData JSON feed (format odata_json): the entity set of version 4.0
 * ("@odata.context", "value", "@odata.count", "@odata.nextLink"), 3.0 ("odata.metadata" ...) or
 * the verbose 2.0 form ({"d":{"results":[...]}}); with FormatAsEntry, the one entity alone. The
 * columns, keys, $select and types are those of the Atom feed (ODataFeedWriter).
 */
public class ODataJsonRenderer extends ODataFeedWriter {
	private int written = 0;

	@Override
	public void writeItem(RenderContext context, DataSet item) throws OperationException {
		// Every row is counted in rowIndex, even one not written because topCount is 0.
		rowIndex++;
		if (topCount == 0) {
			return;
		}
		// A key-based entry allows one row; a second one fails and marks the error for status 500
		// in writeError.
		if (formatAsEntry && written > 0) {
			useServerErrorStatus = true;
			throw new OperationException("rsb:dataservices", "Multiple entries found for key-based query.");
		}
		if (written == 0) {
			writeStart(context);
		} else {
			buffer.append(",");
		}
		written++;
		buildKeyPredicate(item);
		// For a single entry writeStart has already opened the object, so the properties go into
		// it directly.
		if (!formatAsEntry) {
			buffer.append("{");
		}
		boolean first = true;
		// Verbose 2.0 puts __metadata first, with the uri built from the key predicate above, so
		// every later property needs a comma.
		if (version < 3.0) {
			buffer.append("\"__metadata\":{\"uri\":").append(jsonString(serviceRoot() + entityName + keyPredicate))
					.append(",\"type\":").append(jsonString(containerName + "." + entityName)).append("}");
			first = false;
		}
		// With selectAll every name of the row is written under its own name; otherwise each
		// mapped column key is written under its column name.
		Enumeration e = selectAll ? item.listNames(null, false).elements() : columnMap.keys();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			String name = selectAll ? key : getColumnName(key);
			// A non-empty selection without "*" skips each column whose lower-cased name it lacks.
			if (selectedFields.size() > 0 && !selectedFields.containsKey("*") && !selectedFields.containsKey(getColumnName(key).toLowerCase())) {
				continue;
			}
			String value = item.getValue(key, false);
			if (value == null) {
				value = item.getValue(getColumnName(key), false);
			}
			String type = getEdmType(key);
			// An empty value of any type other than string is written as null, so "" of Int32
			// gives null.
			if ("".equals(value) && !type.equals(version < 4.0 ? EDM_STRING : STRING_TYPE_NAME)) {
				value = null;
			}
			buffer.append(first ? "" : ",").append(jsonString(name)).append(":");
			first = false;
			if (value == null) {
				buffer.append("null");
			} else {
				value = formatValueWithPattern(value, type, version, dateTimeFormat());
				// Int32 and Boolean, and from 3.0 on Double and Decimal, go out unquoted when the
				// value is a number. Int32 "42" gives 42, Double "1.5" gives "1.5" in 2.0, and
				// Int32 "n/a" stays quoted. Boolean values are never quoted.
				boolean bare = type.endsWith("Int32") || type.endsWith("Boolean") || (version >= 3.0 && (type.endsWith("Double") || type.endsWith("Decimal")));
				buffer.append(bare && isNumber(value) || type.endsWith("Boolean") ? value : jsonString(value));
			}
		}
		if (!formatAsEntry) {
			buffer.append("}");
		}
	}

	@Override
	public void end(RenderContext context) throws OperationException {
		// An entry asked for by key that no row answers is written as nothing, as in Atom.
		if (written < 0 || written == 0 && formatAsEntry) {
			return;
		}
		// A feed with no rows still gets its opening, so the result is an empty list.
		if (written == 0) {
			writeStart(context);
		}
		String next = formatAsEntry ? null : buildNextLink(context);
		String count = properties.getValue("odata:return_count", true);
		if (version < 3.0) {
			// A 2.0 entry closes "d" and the outer object here; a feed closes the results list
			// here and the two objects after __count and __next.
			buffer.append(formatAsEntry ? "}}" : "]");
			if (!formatAsEntry && RsbUtils.equalsIgnoreCaseNullSafe(properties.getValue("odata:inlinecount", true), "allpages")) {
				buffer.append(",\"__count\":").append(jsonString(count == null ? "0" : count));
			}
			if (next != null) {
				buffer.append(",\"__next\":").append(jsonString(next));
			}
			buffer.append(formatAsEntry ? "" : "}}");
		} else {
			String prefix = version < 4.0 ? "odata." : "@odata.";
			if (!formatAsEntry) {
				buffer.append("]");
				// From 3.0 on the count is a bare number. It is written when odata:count is true,
				// a return count is set, or inlinecount is allpages, and it defaults to 0.
				if (StringUtils.toBooleanOrDefault(properties.getValue("odata:count", true), false) || !StringUtils.isBlank(count)
						|| RsbUtils.equalsIgnoreCaseNullSafe(properties.getValue("odata:inlinecount", true), "allpages")) {
					buffer.append(",\"").append(prefix).append("count\":").append(count == null ? "0" : count);
				}
				if (next != null) {
					buffer.append(",\"").append(prefix).append("nextLink\":").append(jsonString(next));
				}
			}
			buffer.append("}");
		}
		flushResponse(context);
	}

	@Override
	public void writeError(RenderContext context, OperationException e) throws OperationException {
		HttpResponse response = RequestHolder.getCurrent();
		// useServerErrorStatus forces 500 over any status; otherwise 400 is set only when no error
		// status is set yet.
		if (response != null && (useServerErrorStatus || response.getResponse().getStatus() < 400)) {
			response.getResponse().setStatus(useServerErrorStatus ? 500 : 400);
		}
		buffer.setLength(0);
		buffer.append("{\"error\":{\"code\":").append(jsonString(e.getCode())).append(",\"message\":");
		if (version < 4.0) {
			buffer.append("{\"lang\":\"en-US\",\"value\":").append(jsonString(CodedException.messageOf(e))).append("}");
		} else {
			buffer.append(jsonString(CodedException.messageOf(e)));
		}
		buffer.append("}}");
		flushResponse(context);
		// A written value of -1 makes end and writeStart add nothing after the error document.
		written = -1;
		formatAsEntry = true;
	}

	private static boolean isNumber(String value) {
		try {
			Double.parseDouble(value);
			// "1.5d", "NaN" and "Infinity" parse but are no JSON numbers.
			return Character.isDigit(value.charAt(value.length() - 1));
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * The opening of the document, up to the first entity.
	 */
	private void writeStart(RenderContext context) {
		if (written < 0) {
			return;
		}
		String metadata = serviceRoot() + "$metadata#" + entityName;
		if (version < 3.0) {
			buffer.append(formatAsEntry ? "{\"d\":{" : "{\"d\":{\"results\":[");
		} else if (version < 4.0) {
			buffer.append("{\"odata.metadata\":").append(jsonString(metadata + (formatAsEntry ? "/@Element" : "")));
			buffer.append(formatAsEntry ? "," : ",\"value\":[");
		} else {
			buffer.append("{\"@odata.context\":").append(jsonString(metadata + (formatAsEntry ? "/$entity" : "")));
			buffer.append(formatAsEntry ? "," : ",\"value\":[");
		}
	}

	/**
	 * The service root the links start from: the feed's base url, else the request's url up to
	 * the service script, with a "/" at the end.
	 */
	private String serviceRoot() {
		if (!RsbUtils.isEmpty(baseUrl)) {
			return baseUrl;
		}
		return serviceRoot(properties);
	}
}
