/*
 * Wraps the given data and context; when the data is an XmlSource it is also kept typed and
 * moveTo(0) is attempted, with any CodedException ignored.
 */
package GalviLin;

public class ContextAwareNode extends NodeBase implements Marker {
    private XmlSource node;
    
    public ContextAwareNode(Object data, Object context) {
        super(data, context);
        if(data instanceof XmlSource) {
            this.node = (XmlSource)data;
            try{ moveTo(0);} catch(CodedException ex) {}
        }
    }

 
    
}
