/*
 * Wraps a Swing JTabbedPane as a page element whose attributes arrive as strings through the
 * setters, are decoded, and are stored together with change flags. applyComponentData then pushes
 * each flagged value onto the pane and clears its flag. The child tab elements add their own tabs
 * to the pane. The inner MyTabbedPane hands the tab containers, shading colors, tab style, indent
 * and close handling to layout and look-and-feel code through interfaces. Its change listener
 * reports tab selections made by the user back to the page as dirty values, while selections made
 * during XML processing are only remembered.
 */
package org.daltenia.client.elements.impl;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JTabbedPane;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.daltenia.client.controls.impl.FlexContainer;
import org.daltenia.client.controls.layout.IAlignableInsideRow;
import org.daltenia.client.controls.layout.IWrapFlexContainer;
import org.daltenia.client.controls.util.ITabbedPaneTabShading;
import org.daltenia.client.elements.PageElement;
import org.daltenia.client.elements.PageElementColumn;
import org.daltenia.client.lookandfeel.CaptainCasaLookAndFeel;
import org.daltenia.client.lookandfeel.CaptainCasaTabbedPaneUI;
import org.daltenia.client.lookandfeel.ITabbedPaneWithClose;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;

public class TABBEDPANEElement
	extends PageElementColumn
{	
	public TABBEDPANEElement()
	{
		
	}
	
	boolean m_transparent = false;
	String m_tabplacement; 
	/**
	 * -1 means no selection is requested; both places that apply this value skip negative numbers.
	 */
	int m_value = -1;
	Color m_borderlightcolor;
	Color m_bordershadowcolor;
	Color m_borderdarkshadowcolor;
	Color m_background;
	Color m_backgroundunselected;
	Color m_tabshadingbackground1;
	Color m_tabshadingbackground2;
	String m_tabstyle;
	/**
	 * Derived in setTabstyle and handed out through MyTabbedPane.getTabStyle.
	 */
	int m_tabstyleInt = 0;
	boolean m_onlydrawselectedtab = false;
	int m_tabindent = 0;
	boolean m_onetablineonly = false;


	/**
	 * Each flag is set by its setter and cleared in applyComponentData once the value has reached
	 * the pane, so a value is applied once per set. Tab indent and only-draw-selected have no
	 * flags because MyTabbedPane reads them live.
	 */
	boolean m_changeTransparent = false;
	boolean m_changeTabplacement = false;
	boolean m_changeValue = false;
	boolean m_changeBorderlightcolor = false;
	boolean m_changeBordershadowcolor = false;
	boolean m_changeBorderdarkshadowcolor = false;
	boolean m_changeBackground;
	boolean m_changeBackgroundunselected;
	boolean m_changeTabbackground = false;
	boolean m_changeOnetablineonly = false;


	
	/**
	 * Lets the inner MyTabbedPane reach this element explicitly.
	 */
	TABBEDPANEElement m_this = this;
	

	public void setTabindent( String value )
	{
		m_tabindent = ValueManager.decodeSize( value, 0 );
	}
	public String getTabindent()
	{
		return m_tabindent + "";
	}
	

	public void setOnlydrawselectedtab( String value )
	{
		m_onlydrawselectedtab = ValueManager.decodeBoolean( value, false );
	}
	public String getOnlydrawselectedtab()
	{
		return m_onlydrawselectedtab + "";
	}
	
	public void setBackgroundunselected( String value )
	{
		m_backgroundunselected = ValueManager.decodeColor( value );
		m_changeBackgroundunselected = true;
	}
	/**
	 * The getters convert values by string concatenation, so an unset color comes back as the text
	 * "null".
	 */
	public String getBackgroundunselected()
	{
		return m_backgroundunselected + "";
	}

	public void setBackground( String value )
	{
		m_background = ValueManager.decodeColor( value );
		m_changeBackground = true;
	}
	public String getBackground()
	{
		return m_background + "";
	}

	public void setBorderdarkshadowcolor( String value )
	{
		m_borderdarkshadowcolor = ValueManager.decodeColor( value );
		m_changeBorderdarkshadowcolor = true;
	}
	public String getBorderdarkshadowcolor()
	{
		return m_borderdarkshadowcolor + "";
	}
	public void setBorderlightcolor( String value )
	{
		m_borderlightcolor = ValueManager.decodeColor( value );
		m_changeBorderlightcolor = true;
	}
	public String getBorderlightcolor()
	{
		return m_borderlightcolor + "";
	}
	public void setBordershadowcolor( String value )
	{
		m_bordershadowcolor = ValueManager.decodeColor( value );
		m_changeBordershadowcolor = true;
	}
	public String getBordershadowcolor()
	{
		return m_bordershadowcolor + "";
	}
	public void setTabplacement( String value )
	{
		// Kept as raw text and decoded to an int only in applyComponentData.
		m_tabplacement = value;
		m_changeTabplacement = true;
	}
	public String getTabplacement()
	{
		return m_tabplacement;
	}
	
	public void setTransparent( String value )
	{
		m_changeTransparent = true;
		m_transparent = ValueManager.decodeBoolean( value, false );
	}
	public String getTransparent()
	{
		return m_transparent + "";
	}
	
	public void setValue( String value )
	{
		// Unparsable input decodes to -1, so no tab selection is forced.
		m_value = ValueManager.decodeInt( value, -1 );
		m_changeValue = true;
	}
	public String getValue()
	{
		return m_value + "";
	}

	public void setTabshadingbackground1( String value )
	{
		m_tabshadingbackground1 = ValueManager.decodeColor( value );
		m_changeTabbackground = true;
	}
	public String getTabshadingbackground1()
	{
		return m_tabshadingbackground1 + "";
	}
	public void setTabshadingbackground2( String value )
	{
		m_tabshadingbackground2 = ValueManager.decodeColor( value );
		m_changeTabbackground = true;
	}
	public String getTabshadingbackground2()
	{
		return m_tabshadingbackground2 + "";
	}

	public void setOnetablineonly( String value )
	{
		m_onetablineonly = ValueManager.decodeBoolean( value, false );
		m_changeOnetablineonly = true;
	}
	public String getOnetablineonly()
	{
		return m_onetablineonly + "";
	}

	/**
	 * For example "Classic" gives 1, while "rounded" or null gives 0, because equalsIgnoreCase
	 * returns false for null.
	 */
	public void setTabstyle( String value )
	{
		m_tabstyle = value;
		if ( "classic".equalsIgnoreCase( value ))
		{
			m_tabstyleInt = 1;
		}
		else
		{
			m_tabstyleInt = 0;
		}
	}
	public String getTabstyle()
	{
		return m_tabstyle;
	}

	
	class MyChangeListener
	implements ChangeListener
	{
		/**
		 * Index seen at the previous event, starting at -1, so the first real selection always
		 * differs from it.
		 */
		int i_lastIndex = -1;
		public synchronized void stateChanged( ChangeEvent e )
		{
			int index = m_tabbedPane.getSelectedIndex();
			
			// selection changes that occur while the page is processing XML
			// are not reported back as user changes
			if ( getPage().isJustProcessingXML() )
			{
				// Remembering the index here means a later event with the same index is not
				// reported as a user change.
				i_lastIndex = index;
				return;
			}
			
			if ( index == i_lastIndex )
			{
				return;
			}
			
			// m_value is updated and registered as dirty before any resizing is attempted.
			processChangeByUser( index );
			
			try
			{
				// The newly selected tab and the previously selected tab both change size when
				// they use heightifunselected, because TabContentContainer reports a different
				// size depending on selection.
				TABBEDPANETABElement tab = (TABBEDPANETABElement) getChildren().get( index );
				if ( tab.getHeightifunselectedAsInt() >= 0 )
				{
					tab.notifyChangeOfControlSize( tab ); 
				}
				tab = (TABBEDPANETABElement) getChildren().get( i_lastIndex );
				if ( tab.getHeightifunselectedAsInt() >= 0 )
				{
					tab.notifyChangeOfControlSize( tab ); 
				}
			} catch (Throwable t )
			{
				CLog.L.log( CLog.LL_ERR, "Error when resizing tab" );
			}
			
			i_lastIndex = index;
		}
	}
	
	class MyTabbedPane
	extends JTabbedPane
	implements IWrapFlexContainer, IAlignableInsideRow, ITabbedPaneTabShading, ITabbedPaneWithClose
	{
		
		public MyTabbedPane()
		{
			// Registered in the constructor, so every selection change from then on passes through
			// the listener.
			MyChangeListener listener=new MyChangeListener();
			addChangeListener(listener);
		}

		public void sizeWrappedFlexContainers()
		{
			// intentionally empty
		}

		/**
		 * Returns one container per child, in child order, and the cast expects every child to be
		 * a TABBEDPANETABElement.
		 */
		public FlexContainer[] getFlexContainers()
		{
			FlexContainer[] result = new FlexContainer[ m_this.getChildren().size() ];
			for ( int i = 0; i < m_this.getChildren().size(); i++ )
			{
				TABBEDPANETABElement tpt = (TABBEDPANETABElement) m_this.getChildren().get( i );
				result[i] = tpt.getContainer();
			}
			return result;
		}
		
		int m_rowAlignmentY = 0;

		@Override
		public int getRowAlignmentY()
		{
			return m_rowAlignmentY;
		}

		@Override
		public void setRowAlignmentY( int value )
		{
			m_rowAlignmentY = value;
		}
		
		@Override
		public void setForeground( Color fg )
		{
			// A foreground color is accepted only while CaptainCasaLookAndFeel is installed;
			// otherwise the call is ignored.
			if ( UIManager.getLookAndFeel() instanceof CaptainCasaLookAndFeel )
			{
				super.setForeground( fg );
			}
		}
		
		public Color getTabshadingbackground1()
		{
			return m_tabshadingbackground1;
		}

		public Color getTabshadingbackground2()
		{
			return m_tabshadingbackground2;
		}

		public int getTabStyle()
		{
			return m_tabstyleInt;
		}

		/**
		 * Returns false on any failure, such as an index with no matching child.
		 */
		public boolean checkIfCloseIsSupported(
			int index )
		{
			try
			{
				TABBEDPANETABElement tbte = (TABBEDPANETABElement) getChildren().get( index );
				return tbte.getWithcloseiconAsBoolean();
			} catch( Throwable t )
			{
				return false;
			}
		}

		/**
		 * Delegates to the tab element, which sends a close action to the server; failures are
		 * logged with the index.
		 */
		public void reactOnCloseIconPressed(
				int index )
		{
			try
			{
				TABBEDPANETABElement tbte = (TABBEDPANETABElement) getChildren().get( index );
				tbte.reactOnClose();
			} catch( Throwable t )
			{
				CLog.L.log( CLog.LL_ERR, "Error when processing close event ("+index+")", t );
			}
		}

		public boolean getOlnyDrawSelectedTab()
		{
			return m_onlydrawselectedtab;
		}

		
		
		public int getTabindent() {
			return m_tabindent;
		}
		
		@Override
		public Dimension getMinimumSize()
		{
			Dimension result = super.getMinimumSize();
			return result;
		}
		@Override
		public Dimension getPreferredSize()
		{
			Dimension result = super.getPreferredSize();
			return result;
		}
	};
	
	MyTabbedPane m_tabbedPane;
	
	public Component getComponent()
	{
		return m_tabbedPane;
	}
	
	public JTabbedPane getTabbedPaneComponent()
	{
		return m_tabbedPane;
	}

	public void createComponent()
	{
		m_tabbedPane = new MyTabbedPane();
		m_tabbedPane.setOpaque( false );
	}
	
	private void updateTabbedPaneUI()
	{
	}
	
	public void applyComponentData()
	{
		super.applyComponentData();
		
		// SCROLL_TAB_LAYOUT keeps all tabs in one row, while WRAP_TAB_LAYOUT allows several rows.
		// Because the height of the tab area can change, the size change is announced.
		if ( m_changeOnetablineonly )
		{
			m_changeOnetablineonly = false;
			if ( m_onetablineonly )
			{
				m_tabbedPane.setTabLayoutPolicy( JTabbedPane.SCROLL_TAB_LAYOUT );
			}
			else
			{
				m_tabbedPane.setTabLayoutPolicy( JTabbedPane.WRAP_TAB_LAYOUT );
			}
			notifyChangeOfControlSize( this );
		}
		if ( m_changeTabbackground )
		{
			m_changeTabbackground = false;
		}
		if ( m_changeTransparent )
		{
			m_changeTransparent = false;
			updateTabbedPaneUI();
			// Only the true case acts; setting transparent to false clears the flag without
			// changing the UI.
			if ( m_transparent )
			{
				if ( m_tabbedPane.getUI() instanceof CaptainCasaTabbedPaneUI )
				{
					((CaptainCasaTabbedPaneUI)m_tabbedPane.getUI()).switchToTransparent();
				}
			}
		}
		if ( m_changeBorderlightcolor )
		{
			m_changeBorderlightcolor = false;
			updateTabbedPaneUI();
			// Colors reach the pane only when its UI is a CaptainCasaTabbedPaneUI; otherwise they
			// are stored but not shown.
			if ( m_tabbedPane.getUI() instanceof CaptainCasaTabbedPaneUI )
			{
				((CaptainCasaTabbedPaneUI)m_tabbedPane.getUI()).setLightBorderColor( m_borderlightcolor );
			}
		}
		if ( m_changeBordershadowcolor )
		{
			m_changeBordershadowcolor = false;
			updateTabbedPaneUI();
			if ( m_tabbedPane.getUI() instanceof CaptainCasaTabbedPaneUI )
			{
				((CaptainCasaTabbedPaneUI)m_tabbedPane.getUI()).setShadowBorderColor( m_bordershadowcolor );
			}
		}
		if ( m_changeBorderdarkshadowcolor )
		{
			m_changeBorderdarkshadowcolor = false;
			updateTabbedPaneUI();
			if ( m_tabbedPane.getUI() instanceof CaptainCasaTabbedPaneUI )
			{
				((CaptainCasaTabbedPaneUI)m_tabbedPane.getUI()).setDarkShadowColor( m_borderdarkshadowcolor );
			}
		}
		if ( m_changeBackground )
		{
			m_changeBackground = false;
			updateTabbedPaneUI();
			if ( m_tabbedPane.getUI() instanceof CaptainCasaTabbedPaneUI )
			{
				((CaptainCasaTabbedPaneUI)m_tabbedPane.getUI()).setBackgroundColor( m_background );
			}
		}
		if ( m_changeBackgroundunselected )
		{
			m_changeBackgroundunselected = false;
			updateTabbedPaneUI();
			if ( m_tabbedPane.getUI() instanceof CaptainCasaTabbedPaneUI )
			{
				((CaptainCasaTabbedPaneUI)m_tabbedPane.getUI()).setBackgroundColorUnselected( m_backgroundunselected );
			}
		}
		if ( m_changeTabplacement )
		{
			m_changeTabplacement = false;
			// The text is decoded with JTabbedPane.TOP as the default, so "3" gives BOTTOM and
			// unparsable text gives TOP.
			m_tabbedPane.setTabPlacement( ValueManager.decodeInt( m_tabplacement, JTabbedPane.TOP ) );
			notifyChangeOfControlSize( this );
		}
		if ( m_changeValue )
		{
			m_changeValue = false;
			// An index the pane cannot select, such as one past the last tab, is logged at info
			// level and otherwise ignored.
			if ( m_value >= 0 )
			{
				try {
					m_tabbedPane.setSelectedIndex( m_value );
				} catch ( Exception exc )
				{
					CLog.L.log( CLog.LL_INF, "Problems setting the tab index", exc );
				}
			}
		}
	}
	
	/**
	 * Moves the Swing tab by removing it and inserting it again at toIndex. The old icon is kept,
	 * while the title and tooltip come from the element, and the superclass then reorders the
	 * child list.
	 */
	public void moveChildElement(PageElement child, int toIndex) 
	{
		if ( child instanceof TABBEDPANETABElement )
		{
			TABBEDPANETABElement childTab = (TABBEDPANETABElement) child;
			int cIdx = m_tabbedPane.indexOfComponent(childTab.getComponent());
			Icon icon = m_tabbedPane.getIconAt( cIdx );
			m_tabbedPane.removeTabAt(cIdx);
			m_tabbedPane.insertTab( childTab.getText(), icon, childTab.getComponent(), childTab.getTooltip(), toIndex );
		}
		super.moveChildElement(child, toIndex);
	}
	
	/*********************************************************************************
	 * Update process
	 *********************************************************************************/
	public void updateComponentAfterChildUpdate()
	{
		// Runs after the children have been updated, so an index that had no tab yet during
		// applyComponentData can be selected here.
		if ( m_value >= 0 )
		{
			try {
				m_tabbedPane.setSelectedIndex( m_value );
			} catch ( Exception exc )
			{
				CLog.L.log( CLog.LL_INF, "Problems setting the tab index", exc );
			}
		}
	}
	
	/**
	 * Stores the index and registers it as a dirty value under this element's id; for example,
	 * choosing the third tab records "2".
	 */
	protected void processChangeByUser( int index )
	{
		m_value = index;
		registerDirtyInformation( getId(), m_value + "" );
	}
	
	/**
	 * A child counts only when its heightifunselected is at least 0, since the default
	 * Integer.MIN_VALUE means the value is not set.
	 */
	private boolean checkIfOneChildHasHeightIfUnselected()
	{
		List<PageElement> children = getChildren();
		for ( PageElement child: children )
		{
			if ( child instanceof TABBEDPANETABElement )
			{
				if ( ((TABBEDPANETABElement)child).getHeightifunselectedAsInt() >= 0 )
				{
					return true;
				}
			}
		}
		return false;
	}
}
