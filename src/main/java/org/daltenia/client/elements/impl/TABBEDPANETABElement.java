/*
 * Represents one tab of a TABBEDPANEElement: a TabContentContainer holding the tab's content, plus
 * its title, icon, tooltip, close-icon flag and unselected height. registerComponent adds the
 * container as a tab to the parent's JTabbedPane. After that, applyComponentData pushes a changed
 * title or icon, finding the tab's index from the pane each time. destroyElement removes the tab,
 * the hotkey callback selects it, and reactOnClose sends a "tabclose" action to the server.
 */
package org.daltenia.client.elements.impl;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.ImageIcon;
import javax.swing.JTabbedPane;

import org.daltenia.client.controls.impl.FlexContainer;
import org.daltenia.client.controls.impl.FlexTableContainer;
import org.daltenia.client.controls.util.IImageLoader;
import org.daltenia.client.elements.PageElementContainer;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;

public class TABBEDPANETABElement
	extends PageElementContainer
{
	/**
	 * When heightifunselected is 0 or more, the container reports that height while it is not the
	 * selected tab and keeps its own width. With a value of 20, an unselected tab reports a size
	 * of (width, 20), and the selected tab reports its normal size.
	 */
	public class TabContentContainer
		extends FlexTableContainer
	{
		public TabContentContainer( IImageLoader imageLoader, String comment )
		{
			super( imageLoader, comment );
		}

		@Override
		public Dimension getMinimumSize()
		{
			if ( m_heightifunselected >= 0 )
			{
				Dimension dim = super.getMinimumSize();
				// The parent's component is the JTabbedPane that holds this container as a tab.
				JTabbedPane tabbedPane = (JTabbedPane) TABBEDPANETABElement.this.m_this.getParent().getComponent();
				if ( tabbedPane.getSelectedComponent() == this )
				{
					return dim;
				}
				else
				{
					return new Dimension( dim.width, m_heightifunselected );
				}
			}
			else
			{
				return super.getMinimumSize();
			}
		}
		
		@Override
		public Dimension getPreferredSize()
		{
			if ( m_heightifunselected >= 0 )
			{
				Dimension dim = super.getPreferredSize();
				JTabbedPane tabbedPane = (JTabbedPane) TABBEDPANETABElement.this.m_this.getParent().getComponent();
				if ( tabbedPane.getSelectedComponent() == this )
				{
					return dim;
				}
				else
				{
					return new Dimension( dim.width, m_heightifunselected );
				}
			}
			else
			{
				return super.getPreferredSize();
			}
		}

	};
	
	
	String m_text;
	String m_image;
	String m_tooltip4tab;
	boolean m_withcloseicon = false;
	/**
	 * Integer.MIN_VALUE means the value is unset; any value of 0 or more turns the reduced size
	 * on.
	 */
	int m_heightifunselected = Integer.MIN_VALUE;
	
	boolean m_changeText;
	boolean m_changeImage;
	
	/**
	 * Until registerComponent has added the tab, applyComponentData cannot address it, so the
	 * change flags stay pending.
	 */
	boolean m_tabIsRegistered = false;
	
	public void setText( String value )
	{
		m_text = value;
		m_changeText = true;
	}
	public String getText()
	{
		return m_text;
		
	}
	
	public void setTooltip( String value )
	{
		// the tooltip is kept for the tab only, not passed on to the container
		m_tooltip4tab = value;
	}
	public String getTooltip()
	{
		return m_tooltip4tab;
		
	}
	
	public void setImage( String value )
	{
		m_image = value;
		m_changeImage = true;
	}
	public String getImage()
	{
		return m_image;
	}
	public void setWithcloseicon( String value )
	{
		m_withcloseicon = ValueManager.decodeBoolean( value, false );
	}
	public String getWithcloseicon()
	{
		return m_withcloseicon + "";
	}
	public boolean getWithcloseiconAsBoolean()
	{
		return m_withcloseicon;
	}
	
	public void setHeightifunselected( String value )
	{
		// Unparsable input falls back to Integer.MIN_VALUE, which leaves the feature off.
		m_heightifunselected = ValueManager.decodeSize( value, Integer.MIN_VALUE );
	}
	public String getHeightifunselected()
	{
		return m_heightifunselected + "";
	}
	public int getHeightifunselectedAsInt()
	{
		return m_heightifunselected;
	}
	
	public TABBEDPANETABElement()
	{
	}
	
	FlexContainer m_container;

	public FlexContainer getContainer()
	{
		return m_container;
	}
	
	public Component getComponent()
	{
		return m_container;
	}
	
	public void createComponent()
	{
		// The page is passed as the image loader and the element id as the comment.
		m_container = new TabContentContainer( getPage(), getId() );
	}
	
	public void applyComponentData()
	{
		super.applyComponentData();
		
		if ( ! m_tabIsRegistered )
		{
			return;
		}
		
		JTabbedPane tp = (JTabbedPane) ((TABBEDPANEElement) getParent()).getComponent();

		if ( m_changeText )
		{
			m_changeText = false;
			// The index is looked up each time because tabs can be moved or removed.
			int index = tp.indexOfComponent( m_container );
			tp.setTitleAt( index, m_text );
		}
		
		if ( m_changeImage )
		{
			m_changeImage = false;
			int index = tp.indexOfComponent( m_container );
			ImageIcon ii = getPage().loadImageIcon( m_image );
			tp.setIconAt( index, ii );
		}
	}

	public void clearComponentData()
	{
		super.clearComponentData();
		
		// Only the title is cleared; the image, tooltip and other settings are kept.
		m_text = null;
	}
	
	@Override
	public void registerComponent()
	{
		CLog.L.log( CLog.LL_INF, "TABBEDPANETABElement: parent is of class " + getParent().getClass().getName() );
		TABBEDPANEElement tpe = (TABBEDPANEElement) getParent();
		JTabbedPane tp = (JTabbedPane) tpe.getComponent();
		// Without an image the tab is added with no icon.
		if ( m_image == null)
		{
			tp.addTab( m_text, null, m_container, getTooltip() );
		}
		else
		{
			ImageIcon ii = getPage().loadImageIcon( m_image );
			tp.addTab( m_text, ii, m_container, getTooltip() );
		}
		// These flags are cleared because addTab has already used the current title and image.
		m_changeText = false;
		m_changeImage = false;		
		m_tabIsRegistered = true;
	}
	
	@Override
	public void destroyElement()
	{
		TABBEDPANEElement tpe = (TABBEDPANEElement) getParent();
		// The tab index is looked up from the pane, because tabs can be moved or removed.
		// The tab is removed before the element itself is destroyed.
		int index = ((JTabbedPane)tpe.getComponent()).indexOfComponent( m_container );
		if ( index >= 0 )
			((JTabbedPane)tpe.getComponent()).removeTabAt( index );
		
		super.destroyElement();
	}
	
	@Override
	protected Runnable createHotkeyCallBack()
	{
		return new Runnable()
		{
			public void run()
			{
				try
				{
					JTabbedPane tp = (JTabbedPane) ((TABBEDPANEElement) getParent()).getComponent(); 
					// Selecting the container brings its tab to the front, and focus then moves to
					// the pane.
					tp.setSelectedComponent( m_container ); 
					tp.requestFocus();
				} catch( Throwable t )
				{
					CLog.L.log( CLog.LL_ERR, "Error when processing hotkey callback", t  );
				}
			}
		};
	}
	
	@Override
	public Component getComponentForHotKeyDistanceCalculation()
	{
		// Hotkey distances are measured from the whole tabbed pane rather than from the tab's
		// content.
		Component result = ((TABBEDPANEElement) getParent()).getComponent();
		return result;
	}
	

	public void reactOnClose()
	{
		// Sends the action name "tabclose" under this element's id plus ".action".
		getPage().callServer( this, getId()+".action", "tabclose" );
	}
}
