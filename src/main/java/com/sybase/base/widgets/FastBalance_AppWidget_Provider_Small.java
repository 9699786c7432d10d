/*
 * Second widget provider with the base behaviour unchanged; getClass() in the base targets this
 * class's widgets.
 */
package com.sybase.base.widgets;

public class FastBalance_AppWidget_Provider_Small extends FastBalance_AppWidget_Provider 
{

}
