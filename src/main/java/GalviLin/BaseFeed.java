package GalviLin;

public abstract class BaseFeed extends Resource
{

}
