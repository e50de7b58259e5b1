package GalviLin;

class BaseHandler extends Handler
{

}
