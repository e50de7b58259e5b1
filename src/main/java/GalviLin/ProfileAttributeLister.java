package GalviLin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

/**
 *    Listing all attributes registered on a profile.
 */

public class ProfileAttributeLister extends BuiltinOperation implements RowHandler {

  /* Get the description of ProfileAttributeLister */
  @Override
  public String getInfo() {
    return
      "<rsb:info desc='Shows the attributes held in the profile.'>" +
        "<ns prefix='rsb' name='http://www.vendor.example/ns?RsbOps/v2/'/>" +
        "<input name=mask desc='The pattern to use to filter profile attributes.' default='*'/>" +
        "<input name=source desc='The profile to be listed.' values='set, missing' default='set'/>" +
        "<output name=name desc='The name of the profile attribute.'/>" +
        "<output name=value desc='The current value of the profile attribute.'/>" +
        "<output name=connector# desc='The connectors that use this profile entry.'/>" +
        "<output name=operation# desc='The operations that use this profile entry.'/>" +
      "</rsb:info>";
  }

  /* Collects all profile attributes*/
  @Override
  public void execute(Request visitor) throws RenderException {

    // The visitor must be a ServerRequest, or this cast throws.
    RenderContext req = ((ServerRequest) visitor).getRenderContext();
    String mask = visitor.getParam("mask");
    String source = visitor.getParam("source");
    Attribute attrib;

    // we gather all profile variables from the current context
    DataNode node = req.getDataSet("_profile");
    // Every name in the profile item is seeded into attributes with its current value.
    Vector tmp = node.listNames("*", false);
    for(int i=0; i<tmp.size(); i++){
      attrib=new Attribute();
      String tmpStr=(String) tmp.get(i);
      attrib.name=tmpStr;
      attrib.value=node.getValue(tmpStr, false);
      // attributes and missingAttributes are fields that are never cleared, so a reused instance
      // keeps entries from earlier calls.
      attributes.put(tmpStr, attrib);
    }

    // then we collect all operations info and use this for enriching this data set
    Property[] operations = visitor.invoke("rsbListOperations?listsource=true", null);
    for (int i = 0; i < operations.length; i++)
      collectSource(operations[i]);

    // then we disclose the list and apply the filters
    if(source.equals("missing"))
      attributes=new TreeMap(missingAttributes);

    // With source "missing", only names referenced by operations but absent from the profile are
    // listed. The TreeMap gives name order.
    for (Attribute listed : (Collection<Attribute>) attributes.values()) {

      if (RsbUtils.matchesWildcardIgnoreCase(mask, listed.name)) {
        visitor.setOutput("name", listed.name);
        visitor.setOutput("value", listed.value);
        // One output value is written per connector and per operation that references the
        // attribute.
        for(int i = 0; i< listed.connectors.size(); i++)
          visitor.setOutput("connector#", (String) listed.connectors.get(i));
        for(int i = 0; i< listed.operations.size(); i++)
          visitor.setOutput("operation#", (String) listed.operations.get(i));
        visitor.pushRow();
      }
    }
  }

  // we collect attribute occurences in operations and store it in our lists
  @Override
  public void collectSource(Property prop) throws RenderException {
    Attribute attrib;
    String tmpStr = prop.get("rsb:source");
    if(tmpStr != null){
      Vector tmpVect = RsbUtils.splitTokens(tmpStr, null);

      for(int i=0; i<tmpVect.size(); i++){
        // A token that is in neither map is added to missingAttributes. Known entries just collect
        // more connectors and operations.
        if((attrib = (Attribute)attributes.get(tmpVect.get(i))) == null
          && (attrib = (Attribute)missingAttributes.get(tmpVect.get(i))) == null){
          attrib=new Attribute();
          missingAttributes.put(tmpVect.get(i), attrib);
        }
        attrib.name=(String)tmpVect.get(i);
        attrib.connectors.add(prop.get("rsb:connector"));
        attrib.operations.add(prop.get("rsb:shortname"));
      }
    }
  }

  // data strucure for info about attributes
  class Attribute{
    public ArrayList connectors = new ArrayList();
    public ArrayList operations = new ArrayList();
    /**
     * Missing attributes keep this empty value.
     */
    public String value = "";
    public String name = "";
  };

  // final data output structure
  SortedMap attributes = new TreeMap();

  // list for obtaining or finding missing attributes
  SortedMap missingAttributes = new TreeMap();
};
