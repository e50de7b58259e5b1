/*
 * A data set named "_log" that keeps the last message set for each of the levels info, error and
 * warning, and passes each message to the request's handler under flags.logName.
 */
package GalviLin;

import java.util.Vector;

class LogEntries
    extends DataSetBase {
    public static String LOG_NAME = "_log";

    RequestHandler logHandler = null;
    RenderContext request = null;

    String infoMessage = "";
    String errorMessage = "";
    String warningMessage = "";

    public LogEntries(RenderContext request){
        this.name = LOG_NAME;
        this.request = request;
    }

    @Override
    public DataSet getEntries(String level, boolean withSubLevels) {
        // Returns this same object whatever the level.
        return this;
    }

    @Override
    public String getMessage(String level, boolean withSubLevels) {
        // Level names match ignoring case, and any other level gives null; withSubLevels has no
        // effect.
        if (level.toLowerCase().equals("info")){
            return infoMessage;
        }
        else if (level.toLowerCase().equals("error")){
            return errorMessage;
        }
        else if (level.toLowerCase().equals("warning")){
            return warningMessage;
        }

        return null;
    }

    @Override
    public void setMessage(String level, String message) {
        // The handler is taken from the request on the first call and kept; while it is null, a
        // message is neither stored nor logged.
        if (logHandler == null)
            logHandler = request.handler;

        if (logHandler != null){
            if (level.toLowerCase().equals("info")){
                infoMessage = message;
                logHandler.log(request.flags.logName, "info", message);
            }
            else if (level.toLowerCase().equals("error")){
                errorMessage = message;
                logHandler.log(request.flags.logName, "error", message);
            }
            else if (level.toLowerCase().equals("warning")){
                warningMessage = message;
                logHandler.log(request.flags.logName, "warning", message);
            }
        }
    }

    @Override
    public Vector listLevels(String name, boolean withSubLevels) {
        Vector vec = new Vector();
        vec.add("error");
        vec.add("info");
        vec.add("warning");

        return vec;
    }
}
