/*
 * Creates padding-only borders from padding strings, with a shared default that createInstance
 * hands out for null input. initEmptyBorder replaces that default, so instances obtained before
 * the call keep the old one.
 */
package org.daltenia.client.controls.util;

import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.Padding;
import org.daltenia.client.util.valuemgmt.ValueManager;

public class NoBorderGridEmptyBorder
	extends NoBorder
{
	/**
	 * Mutable shared default of 2 on each side; every caller of createInstance(null) gets this
	 * same object.
	 */
	public static NoBorderGridEmptyBorder DEFAULT_EMPTY_BORDER = new NoBorderGridEmptyBorder( 2, 2, 2, 2 , false);
	
	public NoBorderGridEmptyBorder()
	{
		
	}
	
	public NoBorderGridEmptyBorder(int top, int left, int bottom, int right, boolean automatedRTLUpdate )
	{
		super( top, left, bottom, right, automatedRTLUpdate );
	}

	public static NoBorderGridEmptyBorder createInstance( String i_padding )
	{
		if ( i_padding == null )
		{
			return DEFAULT_EMPTY_BORDER;
		}
		Padding p = ValueManager.decodePadding( i_padding );
		return new NoBorderGridEmptyBorder( p.getTop(), p.getLeft(), p.getBottom(), p.getRight(), false );
	}

	/**
	 * On a decode failure the error is logged and the previous default is kept.
	 */
	public static void initEmptyBorder( String i_padding )
	{
		try 
		{
			if ( i_padding == null ) 
			{
				DEFAULT_EMPTY_BORDER = new NoBorderGridEmptyBorder( 2, 2, 2, 2 , false );
			}
			else
			{
				Padding p = ValueManager.decodePadding( i_padding );
				DEFAULT_EMPTY_BORDER = new NoBorderGridEmptyBorder( p.getTop(), p.getLeft(), p.getBottom(), p.getRight(), false );
			}
		}
		catch ( Throwable t )
		{
			CLog.L.log(CLog.LL_ERR, "Problem when creating empty border " + i_padding, t);
		}
	}
	
}
