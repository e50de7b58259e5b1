package GalviLin;

/**
 * An interface for defining callbacks around the handling of an element.
 * 
 */
public interface ElementVisitor
{

    /**
     * This method is called before an element is handled.
     * 
     * @param   result      The result that contains information about the element.
     *
     * @throws  Exception   Indicates the element could not be processed.
     */
    public void beforeElement(ResultHolder result)
        throws Exception;


    /**
     * This method is called after an element has been handled.
     * 
     * @param   result      The result that contains information about the element.
     *
     * @throws  Exception   Indicates the element could not be processed.
     */
    public void afterElement(ResultHolder result)
        throws Exception;

}
