/*
 * Sends rendered items either to a RowCollector given at construction or, when there is none, to a
 * RenderListener chosen from renderer.flags.format. Whichever of writeItem, write or writeError
 * runs first picks the formatter and calls its begin once. write then emits any stored format
 * error and calls end. Items can also be gathered into a Vector after setCollectRows(true), and
 * detachItems makes every path use a copy whose source item is emptied.
 */
package GalviLin;

import java.util.Vector;

public class FormatDispatcher
  implements ItemWriter
{
  /**
   * When set, chooseFormatter is never called from these methods, so formatter stays null and
   * items go only to this collector.
   */
  private RowCollector writer = null;
  /**
   * Guards begin so it runs once; it is set only when a formatter exists, so with a writer it
   * stays false.
   */
  private boolean started = false;
  /**
   * Set by chooseFormatter when a custom format cannot be found; write emits it through the
   * formatter before end.
   */
  private OperationException error = null;
  private RenderListener formatter = null;
  /**
   * Stays null, and getRows returns null, unless setCollectRows(true) was called.
   */
  private Vector feedRows = null;
  

  private OperationInfo operation = null;
  
  public FormatDispatcher(RowCollector outputWriter) {
    writer = outputWriter;
  }
  
  public void setCollectRows(boolean value) {
    // A second call with true replaces the Vector and drops rows already collected; false leaves
    // the current list untouched.
    if (value) {
      feedRows = new Vector();
    }
  }
  
  public Vector getRows() {
    return feedRows;
  }
  
  @Override
  public void writeItem(RenderContext renderer, DataSet item) throws OperationException
  {
    if (!started) {
      if (writer == null) {
        chooseFormatter(renderer);
      }
      DataNode itemSet = renderer.getChannelItem();
      // Only on the first call: the "_opname" value selects an OperationInfo whose info is written
      // into the channel item before formatter.begin runs.
      String opName = itemSet.getValue("_opname", false);
      if (opName != null) {
        operation = ((OperationInfo)renderer.flags.operations.get(opName));
      }
      
      if (operation != null) {
        operation.writeInfoTo(itemSet);
      }
      
      if (formatter != null) {
        started = true;
        formatter.begin(renderer);
      }
    }
    
    DataSet properties = null;
    // With detachItems the properties are copied out and then removed from item. From here on the
    // row, the collected list and the formatter use the copy.
    if (renderer.flags.detachItems) {
      properties = DataNode.copy(item, false);
      item.remove("*");
    }
    
    // Without a detached copy, the collected row is a new DataSet filled from item.
    if (feedRows != null) {
      if (properties == null) {
        DataSet clonedItem = new DataSet();
        clonedItem.copyFrom(item, false);
        DataWrapper wrapper = new DataWrapper(clonedItem);
        feedRows.add(wrapper);
      } else {
        feedRows.add(properties);
      }
    }
    
    // The writer takes the row wrapped in a DataWrapper; with neither writer nor formatter the
    // item is only collected, if collection is on, and otherwise dropped.
    if (writer != null) {
      DataWrapper row = null;
      if (properties == null) {
        row = new DataWrapper(item);
      } else
        row = new DataWrapper(properties);
      writer.add(row);
    } else if (formatter != null) {
      formatter.writeItem(renderer, properties == null ? item : properties);
    }
  }
  
  public void write(RenderContext renderer) throws OperationException
  {
    // Starting here as well means a feed with no items still gets begin and end.
    if (!started) {
      if (writer == null) {
        chooseFormatter(renderer);
      }
      if (formatter != null) {
        started = true;
        formatter.begin(renderer);
      }
    }
    
    if ((error != null) && (formatter != null)) {
      writeError(renderer, error);
    }
    

    if (formatter != null) {
      formatter.end(renderer);
    }
  }
  

  public void writeError(RenderContext renderer, OperationException ex)
    throws OperationException
  {
    // With no formatter, which happens with a writer, the "odata_skip" format or no output stream,
    // the exception is rethrown to the caller.
    if (!started) {
      if (writer == null) {
        chooseFormatter(renderer);
      }
      if (formatter != null) {
        started = true;
        formatter.begin(renderer);
      }
    }
    
    if (formatter != null) {
      formatter.writeError(renderer, ex);
    } else {
      throw ex;
    }
  }
  

  // Picks the renderer for the requested format; unknown or missing formats fall back to rss.
  private void chooseFormatter(RenderContext renderer)
    throws OperationException
  {
    // Does nothing when a formatter already exists or there is no output stream; formatter then
    // stays null.
    if ((formatter == null) && (renderer.getOutputStream() != null)) {
      // Returns before the rss fallback, so formatter stays null and nothing is begun for this
      // format.
      if ((renderer.flags.format != null) && (renderer.flags.format.equals("odata_skip")))
        return;
      

      String format = renderer.flags.format;
      // A null or empty format skips every branch and reaches the rss fallback below.
      if ((format != null) && (!format.equals(""))) {
        if (format.equals("html")) {
          formatter = new HtmlRenderer();
        }
        else if (format.equals("json")) {
          formatter = new JsonRenderer();
        } else if (format.equals("jsonp")) {
          formatter = new JsonpRenderer();
        } else if (format.equals("atom")) {
          formatter = new AtomRenderer();
        } else if (format.equals("rss")) {
          // An explicit rss request passes true, while the fallback below passes false.
          formatter = new RssRenderer(true);
        } else if (format.equals("iqy")) {
          formatter = new PassThroughRenderer();
        } else if (format.equals("infoxml")) {
          formatter = new PassThroughRenderer();
        } else if (format.equals("info-j") || format.equals("infocon")) {
          formatter = new PassThroughRenderer();
        } else if (format.equals("raw_response_bytes")) {
          formatter = new PassThroughRenderer();
        } else if (format.equals("console")) {
          formatter = new ConsoleRenderer();
        } else if (format.equals("dsmetadata")) {
          formatter = new ODataMetadataWriter();
        } else if (format.equals("wsdl")) {
          formatter = new PassThroughRenderer();
        } else if (format.equals("googlegadgetinfo")) {
          formatter = new PassThroughRenderer();
        } else if ((format.equals("csv")) || (format.equals("tsv")))
        {
          formatter = new CsvTsvWriter(); } else { if (format.equals("soap")) {
            formatter = new SoapRenderer(); } else { if (format.equals("odata")) {
              formatter = new ODataFeedWriter(); } else { if (format.equals("odata_json")) {
                formatter = new ODataJsonRenderer(); } else { if (format.equals("dsdefault")) {
                  formatter = new DsDefaultRenderer(); } else { if (format.equals("dsdefault_json")) {
                    formatter = new DsDefaultJsonRenderer(); } else { if (format.equals("odata_action")) {
                      formatter = new ODataActionRenderer(); } else { if (format.equals("odata_action_json")) {
                        formatter = new ODataActionJsonRenderer(); } else { if (format.equals("phone")) {
                          formatter = new PhoneRssRenderer(); } else { if ((format.equals("phoneinfo")) || (format.equals("null")))
                          {
                            formatter = new PassThroughRenderer(); } else { if (format.equals("sharepoint")) {
                              formatter = new ODataSchemaWriter(); } else { if (format.equals("swagger")) {
                                formatter = new SwaggerRenderer(); } else {
                                if (format.equals("oas")) {
                                  formatter = new OpenApiRenderer();
                                }
                                else
                                {
                                  // Any other name is asked of the renderer; an exception from
                                  // that lookup is treated the same as not found.
                                  Formatter customFormatter = null;
                                  try {
                                    customFormatter = renderer.getFeedFormatter(format);
                                  } catch (Exception e) {
                                    customFormatter = null;
                                  }
                                  if (customFormatter != null) {
                                    formatter = new FormatterRenderer(customFormatter);
                                  } else {
                                    // The error is stored rather than thrown, formatter stays
                                    // null, and the fallback below supplies the renderer that
                                    // later reports it.
                                    error = new OperationException("format", "Feed formatter " + format + " could not be found. Using rss to report error.");
                                  }
                                }
                              }
                            }
                          }
                        }
                      } } } } } }
          }
        }
      }
      // The fallback also rewrites flags.format to "rss", so the content type header set next
      // matches the renderer actually used.
      if (formatter == null) {
        formatter = new RssRenderer(false);
        renderer.flags.format = "rss";
      }
      RsbUtils.applyContentTypeHeader(renderer);
    }
  }
}
