package GalviLin;

import java.io.OutputStream;
import java.util.Vector;

/**
 * Builds the EDMX metadata document in stages. The header is written on the first entry. An
 * EntityType or action is written per entry, and each entity is flushed as it is built. The
 * container and closing tags come last, in end. Version 4.0 and above use the OASIS
 * namespaces; lower versions use the older layout.
 */
public class ODataMetadataWriter extends AbstractODataWriter
{
	private boolean metadataWritten = false;
	public OutputStream outputStream = null;

	private DataNode rootNode = null;

	// Used to collect results for the entity set that is being output to the data response.
	private String entitySetXml = "";
	/**
	 * Association elements are collected only below 4.0 and are emitted in end ahead of the
	 * EntityContainer. AssociationSets are emitted inside the container only when the version is
	 * exactly 3.0.
	 */
	private String associationXml = "";
	private String associationSetXml = "";
	RenderException error;

	@Override
	public void end(RenderContext context) throws RenderException
	{
		// The header is still written when no entry arrived, so an empty result remains a
		// well-formed document.
		if (!this.metadataWritten)
		{
			this.writeHeader(context);
		}

		// do the association end after all entities are processed
		if (!RsbUtils.isEmpty(associationXml))
		{
			this.buffer.append(INDENT_3 + associationXml);
		}

		//Append the entitycontainer element and the tables/entities.
		buffer.append(INDENT_3 + "<EntityContainer Name=\"" + containerName + "\"");
		// The default-container attribute exists only in pre-4.0 schemas.
		if (version < 4.0)
		{
			buffer.append(" m:IsDefaultEntityContainer=\"true\"");
		}
		buffer.append(">\r\n");
		buffer.append(entitySetXml);
		if (3.0 == version)
		{
			buffer.append(associationSetXml);
		}
		buffer.append(INDENT_3 + "</EntityContainer>\r\n");
		buffer.append(INDENT_2 + "</Schema>\r\n");
		buffer.append(INDENT + "</edmx:DataServices>\r\n");
		buffer.append("</edmx:Edmx>\r\n");
		this.flushResponse(context);
	}

	@Override
	public void writeItem(RenderContext context, DataSet entryNode) throws RenderException
	{
		if (!this.metadataWritten)
		{
			this.writeHeader(context);
		}

		String type = entryNode.getValue("odata:type", false);
		if ((type != null) && type.equals("action"))
		{
			writeAction(context, entryNode);
		}
		else if ((type != null) && type.equals("singleton") && (version > 3.0))
		{
			writeEntity(context, entryNode, true);
		}
		else
		{
			writeEntity(context, entryNode, false);
		}
	}

	@Override
	public void writeError(RenderContext context, OperationException err)
	{
		// On error the current response is reset rather than given an error document.
		RequestHolder.getCurrent().getResponse().reset();
	}

	//Write the edmx header information
	private void writeHeader(RenderContext context) throws RenderException
	{
		// The flag is set before the try block, so a header that fails is not attempted again on
		// the next entry.
		this.metadataWritten = true;

		try
		{
			// Initialize the rootNode if it has not already been set.
			if (this.rootNode == null)
			{
				// Only the first node seen becomes the root; later calls keep it.
				this.rootNode = context.getCurrentItem();
			}

			if (context.getProperty("_httpheaders") != null)
			{
				context.getProperty("_httpheaders").set("Content-Type", "application/xml;charset=utf-8");
			}
			//The name of the schema is the container name.
			//If it is empty we default it to a generic name.
			if (this.containerName == null || this.containerName.length() <= 0)
			{
				this.containerName = "DefaultContainer";
			}
			if (version >= 4.0)
			{
				buffer.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n");
				buffer.append("<edmx:Edmx Version=\"4.0\" xmlns:edmx=\"http://docs.oasis-open.org/odata/ns/edmx\">\r\n");
				buffer.append("  <edmx:DataServices>\r\n");
				buffer.append("    <Schema Namespace=\"" + this.containerName
						+ "\" xmlns=\"http://docs.oasis-open.org/odata/ns/edm\">\r\n");
			}
			else if (version == 3.0)
			{
				buffer.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n");
				buffer.append("<edmx:Edmx Version=\"1.0\" xmlns:edmx=\"http://schemas.microsoft.com/ado/2007/06/edmx\">\r\n");
				buffer.append("  <edmx:DataServices m:DataServiceVersion=\"3.0\" m:MaxDataServiceVersion=\"3.0\" xmlns:m=\"http://schemas.microsoft.com/ado/2007/08/dataservices/metadata\">\r\n");
				buffer.append("    <Schema Namespace=\"" + this.containerName
						+ "\" xmlns=\"http://schemas.microsoft.com/ado/2009/11/edm\">\r\n");
			}
			else
			{
				buffer.append("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\r\n");
				buffer.append("<edmx:Edmx Version=\"1.0\" xmlns:edmx=\"http://schemas.microsoft.com/ado/2007/06/edmx\">\r\n");
				buffer.append("    <edmx:DataServices xmlns:m=\"http://schemas.microsoft.com/ado/2007/08/dataservices/metadata\" m:DataServiceVersion=\"2.0\">\r\n");
				buffer.append("        <Schema Namespace=\""
						+ this.containerName
						+ "\" xmlns:d=\"http://schemas.microsoft.com/ado/2007/08/dataservices\" xmlns:m=\"http://schemas.microsoft.com/ado/2007/08/dataservices/metadata\" xmlns=\"http://schemas.microsoft.com/ado/2007/05/edm\">\r\n");
			}

		}
		catch (RenderException err)
		{
			this.handleError(context, err);
		}
	}

	//Builds the Property element for a column in the XML document.
	//Key columns are never written as nullable.
	private String propertyXml(String name, String dataType, String dataSize, String isKey, String isNullable)
	{
		// isKey, isNullable and dataType must be non-null. dataSize may be empty, in which case it
		// becomes Max.
		String propText = "";

		// Default the size when none is provided
		if (RsbUtils.isEmpty(dataSize))
		{
			dataSize = "Max";
		}

		// Here we are going to do a quick check to see if the value of
		// IsKey is true. If it is then we don't want to use the input
		// value for IsNullable.  The key fields are never NULL.
		if (isKey.toLowerCase().equals("true"))
		{
			isNullable = "false";
		}
		else
		{
			isNullable = isNullable.toLowerCase();
		}

		// Create the text for the property in the XML for the Entity
		propText = "\t<Property Name=\"" + name + "\" Type=\"";
		String dataTypeLower = dataType.toLowerCase().trim();
		// This exact match must come before the startsWith("date") branch. At 4.0 and above,
		// "date" maps to Edm.Date and "datetime" to Edm.DateTimeOffset. Below 4.0, both map to
		// Edm.DateTime.
		if ((version >= 4.0) && dataTypeLower.equals("date"))
		{
			propText = propText + "Edm.Date\" Nullable=\"" + isNullable + "\"";
		}
		else if (dataTypeLower.startsWith("date") || dataTypeLower.startsWith("datetime"))
		{
			String type = "Edm.DateTime";
			if (version >= 4.0)
			{
				type = type + "Offset";
			}
			propText = propText + type + "\" Nullable=\"" + isNullable + "\"";
		}
		else if (dataTypeLower.equals("time"))
		{
			String type = "Edm.Time";
			if (version >= 4.0)
			{
				type = type + "OfDay";
			}
			propText = propText + type + "\" Nullable=\"" + isNullable + "\"";
		}
		else if (dataTypeLower.startsWith("int64") || dataTypeLower.startsWith("long"))
		{
			propText = propText + "Edm.Int64\" Nullable=\"" + isNullable + "\"";
		}
		else if (dataTypeLower.startsWith("int") || dataTypeLower.startsWith("integer"))
		{
			propText = propText + "Edm.Int32\" Nullable=\"" + isNullable + "\"";
		}
		else if (dataTypeLower.startsWith("double"))
		{
			propText = propText + "Edm.Double\" Nullable=\"" + isNullable + "\"";
		}
		else if (dataTypeLower.startsWith("bool") || dataTypeLower.startsWith("boolean"))
		{
			propText = propText + "Edm.Boolean\" Nullable=\"" + isNullable + "\"";
		}
		else if (dataTypeLower.startsWith("decimal"))
		{
			propText = propText + "Edm.Decimal\" Nullable=\"" + isNullable + "\"";
		}
		else if (dataTypeLower.endsWith("binary"))
		{
			propText = propText + "Edm.Binary\" Nullable=\"" + isNullable
					+ "\" MaxLength=\"" + dataSize + "\" ";
			if (version < 4.0)
			{
				propText = propText + "FixedLength=\"false\" ";
			}
		}
		else if (dataTypeLower.endsWith("guid"))
		{
			propText = propText + "Edm.Guid\" Nullable=\"" + isNullable + "\"";
		}
		else
		{
			propText = propText + "Edm.String\" Nullable=\"" + isNullable
					+ "\" MaxLength=\"" + dataSize + "\" ";
			if (version < 4.0)
			{
				propText = propText + "FixedLength=\"false\" ";
			}
		}
		propText = propText + "/>\r\n";
		return propText;
	}

	//Writes the EntityType for a table and adds its EntitySet or Singleton to the container.
	private void writeEntity(RenderContext context, DataSet baseNode, boolean isSingleton)
			throws RenderException
	{
		// Column metadata comes from parallel lists indexed by column position. Each odata:* list
		// must hold at least as many entries as odata:cname.
		Vector columnNames = baseNode.getValues("odata:cname", false);
		String tableName = baseNode.getValue("odata:table", false);

		// Since we are processing one table at a time then we want these to empty for each pass
		String keyText = "";
		String propertyText = "";
		String navPropertyText = "";
		Vector relationshipElements = new Vector();
		String keyFlag = "";

		if (columnNames == null)
		{
			// A table with no column names writes nothing, not even its EntitySet.
			return;
		}

		this.entitySetXml = this.entitySetXml + INDENT_4 + "<" + (isSingleton ? "Singleton" : "EntitySet")
				+ " Name=\"" + tableName + "\" "
				+ (isSingleton ? "Type" : "EntityType") + "=\""
				+ this.containerName + "." + tableName + "\" />\r\n";

		//Create a PropertyRef for all key columns and the Property elements for all of the
		//fields inside of that table.
		for (int colIndex = 0; colIndex < columnNames.size(); colIndex++)
		{
			String colName = RsbUtils.stripPrefix(((String) columnNames
					.get(colIndex)));
			keyFlag = ((String) baseNode.getValues(
					"odata:iskey", false)
					.elementAt(colIndex));
			String nullable = ((String) baseNode.getValues(
					"odata:isnullable", false).elementAt(colIndex));
			String cdatatype = ((String) baseNode.getValues(
					"odata:cdatatype", false).elementAt(colIndex));
			String csize = ((String) baseNode.getValues("odata:csize",
					false).elementAt(colIndex));
			String relationshipText = ((String) baseNode.getValues(
					"odata:relationships", false).elementAt(colIndex));

			// Here we are checking to see if this field is part of the primary key and if it is
			// we are going to create the PropertyRef element and append it into the Entity.Key
			// element output in the XML.
			if (keyFlag.toLowerCase().equals("true"))
			{
				keyText = keyText + INDENT_5 + "<PropertyRef Name=\"" + colName + "\" />\r\n";
			}

			// Now we are going to create the Property Element to go inside of the Entity 
			propertyText = propertyText
					+ this.propertyXml(colName, cdatatype, csize, keyFlag, nullable);

			//Adds the ability to display relationships
			if (!RsbUtils.isEmpty(relationshipText))
			{
				Vector columnRelations = RelationDescriptor
						.parse(relationshipText);
				if (columnRelations != null)
				{
					// The relations of all columns are numbered in one sequence and all get their
					// Associations below.
					for (int relIndex = 0; relIndex < columnRelations.size(); relIndex++)
					{
						navPropertyText = navPropertyText
								+ buildNavigationProperty(
										((RelationDescriptor) columnRelations.get(relIndex)),
										tableName, relationshipElements.size());
						relationshipElements.add(columnRelations.get(relIndex));
					}
				}
			}
		}

		//Versions before 4.0 also need the Association elements
		if (version < 4.0)
		{
			for (int relIndex = 0; relIndex < relationshipElements.size(); relIndex++)
			{
				this.associationXml = this.associationXml
						+ buildAssociation(
								((RelationDescriptor) relationshipElements.get(relIndex)),
								tableName, relIndex);
			}
		}

		//Now we are going to pull everything together and create the final product we will
		//use in the metadata entity section.
		String elementText = INDENT_3 + "<EntityType Name=\"" + tableName + "\">\r\n";
		// The Key element is always written, even when no column is a key.
		elementText = elementText + INDENT_4 + "<Key>\r\n";
		elementText = elementText + keyText;
		elementText = elementText + INDENT_4 + "</Key>\r\n";
		elementText = elementText + propertyText;
		elementText = elementText + navPropertyText;
		elementText = elementText + INDENT_3 + "</EntityType>\r\n";

		// Add the new entity to the buffer
		this.buffer.append(elementText);
		//write out the buffered contents so far
		flushResponse(context);
	}

	private String buildAssociation(RelationDescriptor relationshipElement, String tableName,
			int relationshipIndex)
	{
		// This name must match the Relationship built in buildNavigationProperty. For example,
		// container "C", table "Orders", relation "Items" and index 0 give "C_Orders_Items_1".
		String associationName = this.containerName + "_" + tableName + "_"
				+ relationshipElement.name + "_" + (relationshipIndex + 1);
		String firstmultiplicity = "0..1";   // One to *
		String secondmultiplicity = "*";

		// Cardinality 0 swaps the ends: the target end becomes "*" and this table's end becomes
		// "0..1". Any other cardinality gives target "0..1" and table "*".
		if (relationshipElement != null
				&& relationshipElement.cardinality == 0)
		{
			firstmultiplicity = "*";
			secondmultiplicity = "0..1";
		}

		//Association tag
		StringBuilder association = new StringBuilder("<Association Name=\"").append(associationName);
		association.append("\">");

		//First association end tag
		association.append("<End Type=\"")
				.append(this.containerName + "." + relationshipElement.target)
				.append("\" Role=\"")
				.append(relationshipElement.target + "_" + tableName).append("\" Multiplicity=\"")
				.append(firstmultiplicity).append("\" />");

		//Second association end tag
		association.append("<End Type=\"").append(this.containerName + "." + tableName)
				.append("\" Role=\"").append(tableName + "_" + relationshipElement.target)
				.append("\" Multiplicity=\"").append(secondmultiplicity).append("\" />");
		association.append("</Association>");

		//AssociationSet
		String associationSetName = tableName + "_" + relationshipElement.name + "_" + relationshipElement.target + "_" + (relationshipIndex + 1);
		// As a side effect, the matching AssociationSet is appended to associationSetXml; only the
		// Association is returned.
		StringBuilder associationSet = new StringBuilder(INDENT_4).append("<AssociationSet Name=\"").append(associationSetName).append("\" Association=\"")
				.append(this.containerName + "." + associationName).append("\">\r\n");
		associationSet.append(INDENT_5).append("<End Role=\"").append(relationshipElement.target + "_" + tableName)
				.append("\" EntitySet=\"").append(relationshipElement.target).append("\" />\r\n");
		associationSet.append(INDENT_5).append("<End Role=\"").append(tableName + "_" + relationshipElement.target)
				.append("\" EntitySet=\"").append(tableName).append("\" />\r\n");
		associationSet.append(INDENT_4).append("</AssociationSet>\r\n");
		this.associationSetXml = this.associationSetXml + associationSet.toString();

		return (association.toString());
	}

	private String buildNavigationProperty(RelationDescriptor relationshipElement, String tableName,
			int relationshipIndex)
	{
		StringBuilder navigationProperty = new StringBuilder(
				"<NavigationProperty Name=\"").append(relationshipElement.name).append("\" ");

		if (version >= 4.0)
		{
			String nvType = this.containerName + "."
					+ relationshipElement.target;
			// Cardinality 0 makes the navigation property a collection of the target type.
			if (relationshipElement.cardinality == 0)
			{
				nvType = "Collection(" + nvType + ")";
			}
			navigationProperty.append("Type=\"").append(nvType).append("\"/>");
		}
		else
		{
			String associationName = this.containerName + "_" + tableName + "_"
					+ relationshipElement.name + "_" + (relationshipIndex + 1);

			// Relationship, ToRole and FromRole must use the same names as buildAssociation, or
			// the roles will not resolve.
			navigationProperty.append("Relationship=\"").append(this.containerName + "." + associationName)
				.append("\" ");
			navigationProperty.append("ToRole=\"").append(relationshipElement.target + "_" + tableName).append("\" ");
			navigationProperty.append("FromRole=\"").append(tableName + "_" + relationshipElement.target)
				.append("\"/>");
		}

		return (navigationProperty.toString());
	}

	//Writes the action import with its input parameters and output type
	private void writeAction(RenderContext context, DataSet actionRow) throws RenderException
	{
		// Parameter metadata comes from parallel lists indexed like odata:pname. With no parameter
		// names, the action is skipped entirely.
		Vector parameters = actionRow.getValues("odata:pname", false);
		String actionName = actionRow.getValue("odata:action", false);
		String paramName;
		String isRequired;
		String mode;
		StringBuilder entityActionText;
		if (parameters == null)
		{
			return;
		}

		Vector outputParameters = new Vector();
		StringBuilder inputParameters = new StringBuilder();
		for (int index = 0; index < parameters.size(); index++)
		{
			paramName = (String) parameters.get(index);
			isRequired = ((String) actionRow.getValues("odata:prequired", false)
					.elementAt(index));
			mode = ((String) actionRow.getValues("odata:pmode",
					false).elementAt(index));

			// Modes other than input or output are ignored. Every parameter is typed Edm.String.
			if (mode.equalsIgnoreCase("input"))
			{
				inputParameters.append(INDENT_5 + "<Parameter Name=\"" + paramName + "\""
						+ " Type=\"Edm.String\" ");
				if (version < 4.0)
				{
					inputParameters.append("Mode=\"In\" ");
				}
				if (isRequired != null && isRequired.equalsIgnoreCase("true"))
				{
					inputParameters.append("Nullable=\"false\" ");
				}
				inputParameters.append("/>\r\n");
			}
			else if (mode.equalsIgnoreCase("output"))
			{
				outputParameters.add(paramName);
			}
		}

		// Output parameters are gathered into a ComplexType named <action>Output. The return type
		// refers to it as a collection.
		if (outputParameters.size() > 0)
		{
			entityActionText = new StringBuilder(INDENT_4 + "<ComplexType Name=\"" + actionName
					+ "Output" + "\">\r\n");
			for (int index = 0; index < outputParameters.size(); index++)
			{
				entityActionText.append(INDENT_5
						+ "<Property Name=\""
						+ ((String) outputParameters.get(index))
						+ "\" Type=\"Edm.String\"/>\r\n");
			}
			entityActionText.append(INDENT_4 + "</ComplexType>\r\n");
			buffer.append(entityActionText.toString());
		}

		//append the output to the current entity text string so that it can
		//be added into the result later
		if (version < 4.0)
		{
			this.entitySetXml = this.entitySetXml + INDENT_4 + "<"
					+ this.importElementName() + " Name=\"" + actionName + "\" ";
			if (outputParameters.size() > 0)
			{
				this.entitySetXml = this.entitySetXml + "ReturnType=\"Collection("
						+ this.containerName + "." + actionName + "Output"
						+ ")\"";
			}
			this.entitySetXml = this.entitySetXml + ">\r\n";
			this.entitySetXml = this.entitySetXml + INDENT_5 + inputParameters.toString();
			this.entitySetXml = this.entitySetXml + INDENT_4 + "</"
					+ this.importElementName() + ">\r\n";
		}
		else
		{
			this.entitySetXml = this.entitySetXml + INDENT_4 + "<"
					+ this.importElementName() + " Name=\"" + actionName
					+ "\" Action=\"" + this.containerName + "." + actionName + "\" />\r\n";
			entityActionText = new StringBuilder();
			entityActionText.append(INDENT_4 + "<Action Name=\""
					+ actionName + "\" IsBound=\"false\">\r\n");
			entityActionText.append(inputParameters.toString());
			if (outputParameters.size() > 0)
			{
				entityActionText.append(INDENT_5 + "<ReturnType Type=\"Collection("
						+ this.containerName + "." + actionName + "Output)\" />\r\n");
			}
			entityActionText.append(INDENT_4 + "</Action>\r\n");
			buffer.append(entityActionText.toString());
		}
	}

}
