/*
 * Empty InputMethodListener; both callbacks do nothing, so a subclass can override caret or text
 * changes alone.
 */
package org.daltenia.client.controls.util;

import java.awt.event.InputMethodEvent;
import java.awt.event.InputMethodListener;

public class DefaultInputMethodListener
	implements InputMethodListener
{
	public void caretPositionChanged( InputMethodEvent i_event )
	{
		
	}

	public void inputMethodTextChanged( InputMethodEvent i_event )
	{

	}

}
