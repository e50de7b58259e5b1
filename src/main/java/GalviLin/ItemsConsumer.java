/*
 * Callback that receives a batch of results as one Property array.
 */
package GalviLin;

public abstract interface ItemsConsumer
{
  public abstract void onResults(Property[] items);
}
