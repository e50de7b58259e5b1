package GalviLin;

import java.util.Vector;

/**
 * A renderer that renders a feed into the Phone
 * as a jQuery Mobile listview.
 */
public class PhoneRssRenderer implements RenderListener
{
	private static final String JQUERY_JS_URL = "http://code.jquery.com/jquery-1.4.4.min.js";
	
	private static final String JQUERY_MOBILE_JS_URL = "http://code.jquery.com/mobile/1.0a2/jquery.mobile-1.0a2.min.js";
	
	private static final String JQUERY_MOBILE_CSS_URL = "http://code.jquery.com/mobile/1.0a2/jquery.mobile-1.0a2.min.css"; 
	

	private StringBuffer pageBody = new StringBuffer();
	
	private StringBuffer detailPages = new StringBuffer();
	
	private StringBuffer errorBlock = new StringBuffer();
	
	private DataSet parameters = null;

	private OperationInfo operation = null;
	
	private int itemCount = 1;
	
	private boolean nonRss = false;

	@Override
	public void begin(RenderContext context) throws RenderException
	{
		// check if the operation specifies the special flag
		if( RsbUtils.containsText("ex_non_rss", context.flags)) //$NON-NLS-1$
			this.nonRss = true;
		
		if( this.parameters == null)
			this.parameters = context.getChannelItem();
		
		String title = ""; //$NON-NLS-1$
		if( context.flags.elements.size() > 0)
		{
			ScriptElement se = (ScriptElement)context.flags.elements.peek();
			
			if( se != null)
			{
				operation = se.getInfo();
			}
		}
		else
		{
			title = parameters.getValue( "_opname", false); //$NON-NLS-1$
			
			if( title != null)
			{
				// find the operation with this name
				operation = (OperationInfo)context.flags.operations.get( title);
			}
		}
		
		if( operation != null && !RsbUtils.isEmpty( operation.title))
			title = operation.title;
		
		// write the header in the page body
		pageBody.append( pageHeader( title));
		
		pageBody.append("<div data-role=\"page\" id=\"items\">\n  <div data-role=\"header\">\n"); //$NON-NLS-1$
		
		pageBody.append("    <h1>").append(RsbUtils.escapeXml(title)).append("</h1>\n"); //$NON-NLS-1$ //$NON-NLS-2$
		pageBody.append("  </div>\n  <div data-role=\"content\">\n    <ul data-role=\"listview\" data-filter=\"true\">\n");		 //$NON-NLS-1$

		this.flush(context);
	}

	@Override
	public void writeItem(RenderContext context, DataSet data) throws RenderException
	{
		String id = "item" + itemCount++; //$NON-NLS-1$
		
		String title = join( data.getValues( "rss:title", true), "Untitled " + id, true); //$NON-NLS-1$ //$NON-NLS-2$
		
		// add list item
		pageBody.append("      <li>\n"); //$NON-NLS-1$
		
		// add link
		String link = join( data.getValues( "rsb:infourl", true)); //$NON-NLS-1$
		
		if( !RsbUtils.isEmpty( link))
		{
			pageBody.append("        <h3 class=\"ui-li-heading\"><a href=\"").append(link).append("\" rel=\"external\">").append(title).append("</a></h3>\n");  //$NON-NLS-1$//$NON-NLS-2$
		}		
		else
		pageBody.append("        <h3 class=\"ui-li-heading\"><a href=\"#").append(id).append("\">").append(title).append("</a></h3>\n");  //$NON-NLS-1$//$NON-NLS-2$
		
		String shortDesc = join( data.getValues( "phone:shortdesc", true)); //$NON-NLS-1$
		
		if( !RsbUtils.isEmpty( shortDesc))
			pageBody.append("        <p class=\"ui-li-desc\">").append(shortDesc).append("</p>\n"); //$NON-NLS-1$ //$NON-NLS-2$
		
		pageBody.append("      </li>\n"); //$NON-NLS-1$
		
		this.flush(context);
		
		// emit the detail page for this item
		detailPages.append("<div data-role=\"page\" id=\"").append(id).append("\">\n");  //$NON-NLS-1$//$NON-NLS-2$
		detailPages.append("  <div data-role=\"header\">\n");  //$NON-NLS-1$
		detailPages.append("    <h1>").append(title).append("</h1>\n");		 //$NON-NLS-1$ //$NON-NLS-2$
		detailPages.append("  </div>\n  <div data-role=\"content\">\n");		 //$NON-NLS-1$

		// build the detail page body...
		Vector names = data.listNames(null, false);

        StringBuffer sbWrite = new StringBuffer();
        
		for( int i = 0; i < names.size(); i++)
		{
			String itemName = (String)names.elementAt( i);
			
			FeedSpec fs = RsbUtils.parseItemName(itemName);
			
			// skip the non rsb high level information
			if( fs == null)
				continue;
			
			if( fs.prefix != null && fs.prefix.equals("rss") && nonRss)  //$NON-NLS-1$
				continue;
			
			// add the title and description above the rest
			StringBuffer to = sbWrite;
			
			if( itemName.equalsIgnoreCase("rss:title") || itemName.equalsIgnoreCase("rss:description")) //$NON-NLS-1$ //$NON-NLS-2$
				to = detailPages;
			
			to.append("<h4>").append(fs.name).append("</h4>\n");   //$NON-NLS-1$//$NON-NLS-2$

			// escape XML for everything except the description
			String value = join( data.getValues( itemName, true), !itemName.equalsIgnoreCase( "rss:description")); //$NON-NLS-1$

			if( !value.toLowerCase().startsWith( "http://") && !value.toLowerCase().startsWith( "https://")) //$NON-NLS-1$ //$NON-NLS-2$
			{
				to.append( value).append( "\n"); //$NON-NLS-1$
			}
			else
			{
				// should be a link, so it can be opened...
				to.append( "<a href=\"").append( value).append( "\" ").append( "rel=\"").append( "external").append( "\">").append( value).append( "</a>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
			}
		}
		
		// add the information
		detailPages.append(sbWrite);
		
		detailPages.append("  </div>\n</div>\n");  //$NON-NLS-1$
	}

	@Override
	public void end(RenderContext context) throws RenderException
	{
		// complete the list page
		pageBody.append("    </ul>\n  </div>\n"); //$NON-NLS-1$
		
		// add any error blocks
		if( errorBlock.length() > 0)
			pageBody.append( errorBlock);
		pageBody.append("</div>\n"); //$NON-NLS-1$
		
		// complete with the detail pages
		pageBody.append( detailPages);
		
		// complete the body
		pageBody.append( pageFooter());
		
		this.flush(context);
	}
	
	/**
	 * Collects an error block that is shown on the list page
	 */
	@Override
	public void writeError(RenderContext context, OperationException e) throws RenderException
	{
		errorBlock.append( "<div data-role=\"content\" data-theme=\"e\">\n");  //$NON-NLS-1$
		errorBlock.append("<h3>Error Code</h3>\n");   //$NON-NLS-1$
		errorBlock.append("<p>").append( RsbUtils.escapeXml( e.getCode())).append("</p>\n"); //$NON-NLS-1$ //$NON-NLS-2$
		errorBlock.append("<h3>Error Description</h3>\n"); //$NON-NLS-1$
		
		String msg = e.getMessage();
		
		if( msg == null)
			msg = ""; //$NON-NLS-1$
		
		errorBlock.append("<p>").append( RsbUtils.escapeXml( msg)).append("</p>\n"); //$NON-NLS-1$ //$NON-NLS-2$

		errorBlock.append( "</div>\n");  //$NON-NLS-1$
	}		
	
	
	/**
	 * Builds the html header of the Phone page with the given title.
	 */
	public static String pageHeader( String title)
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append( "<!DOCTYPE html>\n<html>\n  <head>\n"); //$NON-NLS-1$
		
		sb.append( "    <title>").append( RsbUtils.escapeXml( title)).append( "</title>\n");   //$NON-NLS-1$//$NON-NLS-2$
		
		sb.append( "    <meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf8\" />\n"); //$NON-NLS-1$

		// add the jquery core
		sb.append("    <link rel=\"stylesheet\" href=\"" + JQUERY_MOBILE_CSS_URL + "\" />\n"); //$NON-NLS-1$ //$NON-NLS-2$
		
		sb.append("    <script src=\"" + JQUERY_JS_URL + "\"></script>\n"); //$NON-NLS-1$ //$NON-NLS-2$
		
		sb.append( "    <script language=javascript>\n"); //$NON-NLS-1$
		sb.append( "      $(document).bind(\"mobileinit\",function(){$.mobile.ajaxFormsEnabled=false;});\n"); //$NON-NLS-1$
		sb.append( "    </script>\n"); //$NON-NLS-1$

		// add jquery mobile
		sb.append("    <script src=\"" + JQUERY_MOBILE_JS_URL + "\"></script>\n"); //$NON-NLS-1$ //$NON-NLS-2$
		
		sb.append("  </head>\n<body>\n"); //$NON-NLS-1$
		
		return sb.toString();
	}
	
	/**
	 * Build the html footer to complete the header
	 */
	public static String pageFooter()
	{
		return "</body>\n</html>"; //$NON-NLS-1$
	}	
	
	/**
	 * Build a form field for the given property
	 */
	public static String formField(String name, String fieldId, String type, String defaultValue, String hint, Vector options)
	{
		if( type == null)
			type = "";  //$NON-NLS-1$
		if( defaultValue == null)
			defaultValue = "";  //$NON-NLS-1$
		if( hint == null)
			hint = ""; //$NON-NLS-1$
		
		StringBuffer sb = new StringBuffer();

		// open the field
		sb.append("    <div data-role=\"fieldcontain\">\n"); //$NON-NLS-1$

		// add label
		sb.append("      <label for=\"").append(fieldId).append("\">").append(RsbUtils.escapeXml(name)).append(":</label>\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		
		if( options != null && options.size() > 0)
		{
			// add selection
	    	sb.append("    <select name=\"").append(name).append("\" id=\"").append(fieldId).append("\">\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	    	// add each option
	    	for( int i = 0; i < options.size(); i++)
	    	{
	    		sb.append("      <option value=\"").append(options.get(i)).append("\"");  //$NON-NLS-1$ //$NON-NLS-2$
	    		
	    		if( defaultValue.equals( options.get(i)))
	    			sb.append( " selected=\"true\""); //$NON-NLS-1$
	    		
	    		sb.append(">").append(RsbUtils.escapeXml((String)options.get(i))).append("</option>\n");  //$NON-NLS-1$ //$NON-NLS-2$
	    	}
	    	sb.append("    </select>\n");   //$NON-NLS-1$
		}
		else
		{
			// check if the name has a password field or not
			if( name.toLowerCase().indexOf( "password") >= 0)  //$NON-NLS-1$
				type = "password";  //$NON-NLS-1$
					
			// add edit box
			if( type.toLowerCase().equals( "multiline") || type.toLowerCase().equals( "multi-line"))  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			{
				// multiple lines
				sb.append("      <textarea cols=\"40\" rows=\"8\" name=\"").append(name).append("\" id=\"").append(fieldId).append("\">"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		    	sb.append(RsbUtils.escapeXml(defaultValue));
		    	sb.append("</textarea>\n");  //$NON-NLS-1$
			}
			else
			{
				// single line
				sb.append("<input type=\"").append(type); //$NON-NLS-1$
		    	sb.append("\" name=\"").append(name); //$NON-NLS-1$
		    	sb.append("\" id=\"").append(fieldId); //$NON-NLS-1$
		    	sb.append("\" value=\"").append(RsbUtils.escapeXml(defaultValue)).append("\" />\n");  //$NON-NLS-1$ //$NON-NLS-2$
		    }
		}
		
		// add hint 
		sb.append("<p>").append(RsbUtils.escapeXml(hint)).append("</p>\n"); //$NON-NLS-1$ //$NON-NLS-2$
		
		// close the field
		sb.append("    </div>\n");		 //$NON-NLS-1$
		
		return sb.toString();
	}
	
	/**
	 * Writes the accumulated page body to the response and clears it
	 */
	private void flush( RenderContext context) throws RenderException
	{
		try
		{
			// write to the response the html
			byte[] response = ByteUtils.toBytes( pageBody.toString());
	
			if( context.getOutputStream() != null)
			{
				context.getOutputStream().write( response);
				context.getOutputStream().flush();
			}
			
			// remember to clear the body after every flush
			pageBody = new StringBuffer();
		}
		catch( Exception e)
		{
			throw new RenderException("rsb:iphone_repsonse", "Unable to write Phone HTML to the response.The write failed because of the following error." + CodedException.messageOf( e)); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}		
	
	/**
	 * Small utility method that joins the values of an array into a string
	 */
	private static String join( Vector list)
	{
		return join( list, "", true); //$NON-NLS-1$
	}
	
	/**
	 * Small utility method that joins the values of an array into a string
	 */
	private static String join( Vector list, boolean convertToXml)
	{
		return join( list, "", convertToXml); //$NON-NLS-1$
	}
	
	/**
	 * Small utility method that joins the values of an array into a string
	 */
	private static String join( Vector list, String joinString, boolean convertToXml)
	{
		String result = joinString;

		if( list != null)
		{
			if( list.size() == 1)
				result = (convertToXml ? RsbUtils.escapeXml( (String)list.elementAt( 0)) : (String)list.elementAt( 0));
			else 
			{
				// the default stands only for an empty list
				result = list.isEmpty() ? joinString : ""; //$NON-NLS-1$
				for( int i = 0; i < list.size(); i++)
				{
					if( i != 0)
						result += "<br/>";  //$NON-NLS-1$
					result += (convertToXml ? RsbUtils.escapeXml( (String)list.elementAt( i)) : (String)list.elementAt( i));
				}
			}
		}

		return result;
	}		
}
