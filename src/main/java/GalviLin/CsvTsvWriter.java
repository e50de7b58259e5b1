package GalviLin;

import java.util.Vector;

/**
 * Writes rows as comma- or tab-separated text. The header comes from the first row's dataset, and
 * the buffer is sent after every row.
 */
public class CsvTsvWriter extends ResponseWriter {

    //=== Constants
    public final static String CONTENT_TYPE_TSV = "text/tsv";
    public final static String CONTENT_TYPE_EXCEL = "application/vnd.ms-excel";

    // The delimiter for the current writer: comma or tab
    private char delimiter = ',';

    // Holds the output until it is written to the response
    private StringBuffer buffer = new StringBuffer();

    // Flag to exclude non RSS columns (filtered in by default)
    private boolean excludeNonRss = false;

    // The columns that should be returned in order of inclusion
    private Vector columns = null;

    // A list of columns that should be included in the output
    private Vector columnNames;

    // The newline character or combination to use 
    private String newline = "\r\n";

    // Number of rows written so far; used to tell whether the current line is the first
    private int rowCount = 0;



    /**
     * Format the header.
     */
    private String buildHeader(DataSet dataset) throws OperationException {
        StringBuilder sb = new StringBuilder();
        if (useColumnOrder) {
            columnNames = getColumnOrder();
        } else {
            columnNames = dataset.listNames(null, false);
        }

        // Skipped columns make i unreliable for placing separators, so this flag tracks whether a
        // cell has been written yet.
        boolean first = true;
        for (int i = 0; i < columnNames.size(); i++) {

            String columnName = (String) columnNames.elementAt(i);
            FeedSpec parts = RsbUtils.parseItemName(columnName);
            // An unparsable name gets no header and no data column. A column is also dropped when
            // excludeNonRss is set and its prefix is exactly "rss", or when the filter is
            // non-empty and lists neither its name nor "*".
            if (parts == null) {
                continue;
            }

            // Check the flags
            if ((parts.prefix == null)
                    || !parts.prefix.equals("rss")
                    || !excludeNonRss) {

                // Check the filter list
                if ((columnFilter.size() <= 0)
                        || columnFilter.containsKey(parts.name) || columnFilter.containsKey("*")) {

                    // Add a separator if necessary
                    if (first == false) {
                        sb.append(delimiter);
                    } else {
                        first = false;
                    }

                    // Ok, we will add this column to the format
                    columns.add(columnName);
                    // columns fixes the cell order for every later row, so header and rows line
                    // up; the last index of columns is the output position of this cell.
                    appendHeaderCell(sb, parts, columns.size() - 1);
                }
            }
        }
        sb.append(newline);
        return sb.toString();
    }

    private void appendHeaderCell(StringBuilder sb, FeedSpec parts, int currentColumn) {
        String header = parts.name;
        if (!rawColumnNames) {
            header = StringUtils.valueOrDefault
                    (getColumnLabel(parts.name), header);
        }

        // Lowercase the first column's name when it is ID or starts with ID_
        if ((currentColumn == 0) && (header.equals("ID") || header.startsWith("ID_"))) {
            header = header.toLowerCase();
        }
        sb.append(escapeCsv(header));
    }

    /**
     * Format a data row.
     */
    private String buildRow(DataSet dataset) throws OperationException {
        StringBuilder sb = new StringBuilder();

        // The row has no trailing newline; writeItem puts one before the next row.
        for (int i = 0; i < columns.size(); i++) {

            // Add a separator if needed
            if (i != 0) {
                sb.append(delimiter);
            }

            // Format the cell
            sb.append(formatCell(dataset, (String) columns.elementAt(i)));
        }

        return sb.toString();
    }

    private String formatCell(DataSet dataset, String column) throws OperationException {
        // Get the value/s for this column
        String cellDataType = getColumnType(column);
        String cellData = joinValues(dataset.getValues(column, true));
        // Formatting is skipped when either the type or the joined value is empty.
        if (!RsbUtils.isEmpty(cellDataType) && !RsbUtils.isEmpty(cellData)) {
            cellData = formatValue(cellData, cellDataType);
        }
        return escapeCsv(cellData);
}


    /**
     * input must not be null. Only the current delimiter or a quote triggers wrapping, so a comma
     * inside TSV stays bare. Example with a comma delimiter: a"b,c becomes "a""b,c".
     */
    private String escapeCsv(String input) {

        String out = "";

        // Flags
        boolean containsComma = false;
        boolean containsQuote = false;


        // Look for the delimiter
        if (input.indexOf(delimiter) != -1) {
            containsComma = true;
        }

        if (input.indexOf('"') != -1) {
            containsQuote = true;
        }

        // if the string has the delimiter or a quote then open with quotes
        if (containsComma || containsQuote) {
            out = out + "\"";
        }

        // Append the data and escape the quotes
        for (int i = 0; i < input.length(); i++) {

            char c = input.charAt(i);
            if (c == '"') {
                out = out + "\"\"";
            } else if (
                    // Look out for chars that aren't compatible with CSV
                    (c == '\r') || (c == '\n')) {
                // Line breaks are left out
            } else {
                out = out + c;
            }
        }

        // Close the double quotes if there is at least one delimiter or quote.
        if (containsComma || containsQuote) {
            out = out + "\"";
        }
        return out;
    }

    // Impl: ResponseWriter
    @Override
    public void writeItem(RenderContext rcontext, DataSet dataset) throws OperationException {

        // Append a new line if this is the second time through
        if (rowCount != 0) {
            buffer.append(newline);
        }

        // A null columns means no header yet. The first dataset decides the columns for all rows.
        if (columns == null) {
            columns = new Vector();
            buffer.append(buildHeader(dataset));
        }
        buffer.append(buildRow(dataset));
        rowCount++;

        // Continuously write the buffer to the stream to conserve memory
        writeOutput(rcontext);
        return;
    }

    // Impl: ResponseWriter
    @Override
    public void end(RenderContext rcontext) throws OperationException {
        return;
    }

    protected void writeOutput(RenderContext rcontext) throws OperationException {
        try {
            byte[] data = ByteUtils.toBytes(buffer.toString());

            // Write only when an output stream is present
            if (rcontext.getOutputStream() != null) {
                // When out is null nothing is sent, but the buffer is still cleared.
                rcontext.getOutputStream().write(data);
                rcontext.getOutputStream().flush();
            }

            // Reset the buffer for the next row
            buffer = new StringBuffer();
        } catch (Exception ex) {
            throw new OperationException("rsb:console_repsonse",
                    "Unable to write csv/tsv to the response."
                    + "The write failed because of the following error."
                    + CodedException.messageOf(ex));
        }
    }

    /**
     * Joins multiple values in the dataset into a single space separated display value.
     */
    private String joinValues(Vector values) {
        // null or empty gives "". One value is used as is, and ["a","b"] gives "a b".
        String dataout = "";
        if (values != null) {
            // a single item is used as is
            if (values.size() == 1) {
                dataout = (String) values.elementAt(0);
            } // more than 1 item is a space separated string.
            else {
                for (int i = 0; i < values.size(); i++) {
                    if (i != 0) {
                        dataout = dataout + " ";
                    }
                    dataout = dataout + (String) values.elementAt(i);
                }
            }
        }
        return dataout;
    }

    // Impl: ResponseWriter
    @Override
    public void writeError(RenderContext rcontext, OperationException error) throws OperationException {

        // Append a new line if this is the second time through
        if (rowCount != 0) {
            buffer.append(newline);
        }
        // Written as two escaped cells, code then message, with no header if nothing preceded it.
        buffer.append(escapeCsv("rsb:ecode:: " + error.getCode()));
        buffer.append(delimiter);
        buffer.append(escapeCsv("rsb:emessage:: " + error.getMessage()));
        writeOutput(rcontext);
    }

    @Override
    public void begin(RenderContext context) throws OperationException {
        super.begin(context);

        // Set the appropriate mime-type and output flags 
        String type = context.flags.format;
        if (RsbUtils.containsText("ex_non_rss", context.flags)) {
            excludeNonRss = true;
        }

        String requestedFilename = null;
        String filename = null;
        if (RsbUtils.containsText("\t@filename=", context.flags)) {
            String line = context.flags.log;
            // The value starts past the "@filename=" argument and runs to the next tab. Example:
            // "\t@filename=out.csv\t@x=1" gives "out.csv".
            int beginIndex = line.indexOf("\t@filename=") + "\t@filename=".length();
            int endIndex = line.indexOf('\t', beginIndex);
            if (endIndex > beginIndex) {
                requestedFilename = line.substring(beginIndex, endIndex);
            } else {
                requestedFilename = line.substring(beginIndex);
            }
        } else {
            
            filename =  context.getChannelItem().getValue
                    ("rss:title", false);
        }

        // Only an exact "csv" selects commas; any other format gets tabs.
        if (type.equals("csv")) {

            String disposition = "rssbus.csv"; 
            if (requestedFilename != null){
                disposition = requestedFilename;
            } else if (filename != null){
                // A title gets the extension appended, but a requested filename is used verbatim.
                disposition = filename +".csv";
            }
            if (context.getProperty("_httpheaders") != null) {
                context.getProperty("_httpheaders").set("Content-Disposition", "attachment; filename="
                        + disposition.replace("\r", "").replace("\n", ""));
            }
            // Prepare for comma delimited format
            delimiter = ',';
        } else {
            String disposition = "rssbus.tsv";
            if (requestedFilename != null){
                disposition = requestedFilename;
            } else if (filename != null){
                disposition = filename +".tsv";
            }
            if (context.getProperty("_httpheaders") != null) {
                context.getProperty("_httpheaders").set("Content-Disposition", "attachment; filename="
                        + disposition.replace("\r", "").replace("\n", ""));
            }
            // Prepare for tab delimited format
            delimiter = '\t';
        }


        // Look for the include list of column names
        String line = null;
        if (RsbUtils.containsText("\t@columnnames=", context.flags)) {
            line = context.flags.log;
            int beginIndex = line.indexOf("\t@columnnames=") + "\t@columnnames=".length();
            int endIndex = line.indexOf('\t', beginIndex);
            if (endIndex > beginIndex) {
                line = line.substring(beginIndex, endIndex);
            } else {
                line = line.substring(beginIndex);
            }
        }
        if (StringUtils.isBlank(line) == false) {
            String[] columnNamesArray = StringUtils.split(line, true, ",");
            for (String s : columnNamesArray) {
                // Names are lowercased, as the header's parsed names are.
                columnFilter.put(s.toLowerCase(), s);
            }
        }
    }
}
