/*
 * Fixes the numeric settings at construction through configure and a mode value.
 */
package GalviLin;

class DefaultFormatSettings extends NumericTypeBase
{
	public DefaultFormatSettings()
	{
		this.configure(4, 5, false);
		this.mode = 3;
	}
}
