/*
 * Layers a curtain panel over a FlexTableContainer inside a null-layout pane, so that the
 * container's content can be shaded, flashed or disabled. The curtain is added before the
 * container and so has the lower child index, which Swing paints on top. resizeContainer keeps
 * both children at the pane's full bounds whenever the pane is resized or shown, or when
 * showFixCurtain or hideFixCurtain change whether the container is completely hidden. setHidden,
 * flashCurtain and hideFixCurtain hand an Animator this pane and the name of an opacity setter,
 * which moves the curtain's alpha between 0 and the alpha of m_curtainColor. Sizes and background
 * paint settings are delegated to the container.
 */
package org.daltenia.client.controls.impl;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ComponentEvent;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.daltenia.client.controls.layout.IAlignableInsideRow;
import org.daltenia.client.controls.layout.IWrapFlexContainer;
import org.daltenia.client.controls.util.Animator;
import org.daltenia.client.controls.util.CCSwingUtil;
import org.daltenia.client.controls.util.DefaultComponentListener;
import org.daltenia.client.controls.util.IComponentEnablingBlacklist;
import org.daltenia.client.controls.util.IImageLoader;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;

/**
 * Panel providing flashing and fixed curtain mechanisms.
 */
public class AnimatedPane 
	extends JPanel
    implements IBgpaint, IAlignableInsideRow, IWrapFlexContainer
	{
	/**
	 * Lets the anonymous Runnable in flashCurtain pass the pane itself, not the Runnable, to the
	 * Animator.
	 */
	AnimatedPane m_this = this;
	
	IComponentEnablingBlacklist m_enablingBlacklist;
	
	JPanel m_curtain;
	FlexTableContainer m_container;
	
	boolean m_isHidden = false;
	boolean m_isCompletelyHidden = false;
	
	/**
	 * Base curtain color; its alpha is the end point of every opacity animation, and the opacity
	 * setters keep its RGB and only swap the alpha.
	 */
	Color m_curtainColor;
	
	boolean m_autoBack = true;
	
	/**
	 * Step count passed to the Animator by flashCurtain and hideFixCurtain.
	 */
	int m_stepCount = 3;
	
	public AnimatedPane( IComponentEnablingBlacklist pEnablingBlacklist, IImageLoader pImageLoader, String pBlackListComment )
		{
		m_enablingBlacklist = pEnablingBlacklist;
		setLayout( null );
		setOpaque( false );
		setBorder( null );
		
		// not focusable by default
		setFocusable( false );
		
		m_curtain = new CurtainPanel();
		
		m_curtainColor = new Color( 230, 230, 230, 50 );

		m_curtain.setBackground( m_curtainColor );
		
		// The container holds the real content; the pane's minimum and preferred sizes are read
		// from it and written to it.
		m_container = new FlexTableContainer( pImageLoader, pBlackListComment );
		add( m_curtain);
		add( m_container );
		addComponentListener( new MyComponentListener() );
		}
	
	public FlexTableContainer getContainer()
		{
		return m_container;
		}
	
	public void setCurtainColor( Color pColor )
		{
		m_curtainColor = pColor;
		m_curtain.setBackground( m_curtainColor );
		}
	
	public void setStepCount( int pStepCount )
		{
		m_stepCount = pStepCount;
		}
	
	public void setAutoBack( boolean pAutoBack )
		{
		m_autoBack = pAutoBack;
		}
	
	public void setHidden( boolean pHidden )
		{
		// Repeated calls with the current state return early, so the animation is not restarted.
		if( m_isHidden == pHidden )
			return;
		
		m_isHidden = pHidden;
		if( m_isHidden )
			{
			m_container.setEnabled( false );
			m_curtain.setVisible( true );
			m_curtain.setBounds( 0, 0, getWidth(), getHeight() ); 
			m_curtain.repaint();
			// Disabling reaches every nested component; re-enabling below skips blacklisted
			// components.
			drillDownEnabled( m_container, false );
			Animator anim = new Animator();
			// With autoBack the alpha runs from 0 up to the curtain alpha, otherwise from the
			// curtain alpha down to 0.
			if( m_autoBack )
				anim.addIntAnimation(0, m_curtainColor.getAlpha(), this, "setOpacity" );
			else
				anim.addIntAnimation( m_curtainColor.getAlpha(), 0, this, "setOpacity" );
			anim.animate();
			}
		else
			{
			drillDownEnabled( m_container, true );
			m_curtain.setVisible( false );
			}
		}

	public boolean getHidden()
		{
		return m_isHidden;
		}
	
	public Dimension getMinimumSize()
		{
		return m_container.getMinimumSize();
		}
	
	public void setMinimumSize( Dimension pDim )
		{
		m_container.setMinimumSize( pDim );
		}
	
	public Dimension getPreferredSize()
		{
		return m_container.getPreferredSize();
		}
	
	public void setPreferredSize( Dimension pDim )
		{
		m_container.setPreferredSize( pDim );
		}

	/**
	 * Applies a color to the curtain, stretches it over the whole pane and shows it, as a
	 * Runnable.
	 */
	class SetBackgroundRunner
		implements Runnable
		{
		Color i_color;
		
		public SetBackgroundRunner( Color pColor )
			{
			i_color = pColor;
			}
		
		public void run()
			{
			m_curtain.setBackground( i_color );
			m_curtain.setBounds( 0, 0, getWidth(), getHeight() ); 
			m_curtain.setVisible( true );
			}
		}
	
	/**
	 * Sets the opacity of the curtain
	 * @param pOpacity alpha value of the curtain color (0=max transparency)
	 */
	public void setOpacity( int pOpacity )
		{
		CLog.L.log( CLog.LL_INF, "Setting opacity: " + pOpacity );
		// Example: with the default curtain color, setOpacity(20) paints the curtain as Color(230,
		// 230, 230, 20).
		Color currentColor = new Color( m_curtainColor.getRed(), m_curtainColor.getGreen(), m_curtainColor.getBlue(), pOpacity );
		m_curtain.setBackground( currentColor );
		m_curtain.repaint();
		}

	/**
	 * Sets the opacity of a flashing curtain
	 * @param pOpacity alpha value of the curtain color (0=max transparency, hides the curtain)
	 */
	public void setFlashOpacity( int pOpacity )
		{
		CLog.L.log( CLog.LL_INF, "Setting opacity: " + pOpacity );
		Color currentColor = new Color( m_curtainColor.getRed(), m_curtainColor.getGreen(), m_curtainColor.getBlue(), pOpacity );
		// An alpha of 0 hides the curtain instead of painting a fully transparent one, so the
		// flash ends with the curtain invisible.
		if( pOpacity != 0 )
			{
			m_curtain.setBackground( currentColor );
			m_curtain.repaint();
			}
		else
			{
			m_curtain.setVisible( false );
			}
		}

	/**
	 * Sets the height of the curtain
	 * @param pPercentage 100 means total coverage, 0 means non coverage
	 */
	public void setCurtainHeight( int pPercentage )
		{
		// Example: a pane 200 px high at 50 percent gives a curtain 100 px high; the whole pane is
		// repainted only at 100 percent.
		int pixHeight = getHeight() * pPercentage / 100;
		m_curtain.setBounds( 0,  0, getWidth(),  pixHeight ); 
		if( pPercentage == 100 )
			repaint();
		}
	
	/**
	 * Lets flash the curtain over the pane. Works with automatic stepwise reduction of the opacity
	 */
	public void flashCurtain()
		{
		// A hidden pane keeps its curtain; flashing it would animate the curtain to alpha 0 and
		// hide it.
		if( m_isHidden )
			return;
		// The work is queued with invokeLater, so the pane's width and height are read when the
		// Runnable runs, not when flashCurtain is called.
		CCSwingUtil.invokeLater( new Runnable()
			{
			public void run()
				{
				CLog.L.log( CLog.LL_INF, "Animation: Starting flashCurtain (" + getWidth() + "," + getHeight() + ")" );
				m_curtain.setBounds( 0,  0, getWidth(), getHeight() ); 
				m_curtain.setVisible( true );
				m_curtain.setBackground( m_curtainColor );
				m_curtain.repaint();
				Animator anim = new Animator();
				anim.setBack( m_autoBack );
				anim.setStepCount( m_stepCount );
				if( m_autoBack )
					anim.addIntAnimation(0, m_curtainColor.getAlpha(), m_this, "setFlashOpacity" );
				else
					anim.addIntAnimation( m_curtainColor.getAlpha(), 0, m_this, "setFlashOpacity" );
				anim.animate();
				}
			} );
		}
	
	/**
	 * Shows a fix curtain (semi-transparent) that does not go away automatically.
	 */
	public void showFixCurtain( boolean pCompletelyHidden )
		{
		m_isCompletelyHidden = pCompletelyHidden;
		// Resizing runs first so that, with pCompletelyHidden, the container is moved out of view
		// before the curtain is shown.
		resizeContainer();
		m_curtain.setBackground( m_curtainColor );
		m_curtain.setBounds( 0,  0, getWidth(), getHeight() ); 
		m_curtain.repaint();
		m_curtain.setVisible( true );
		}
	
	/**
	 * Hides and removes the fix curtain.
	 */
	public void hideFixCurtain()
		{
		m_isCompletelyHidden = false;
		resizeContainer();
		// Fades the curtain with setFlashOpacity, which makes it invisible once the alpha reaches
		// 0.
		Animator anim = new Animator();
		anim.setBack( m_autoBack );
		anim.setStepCount( m_stepCount );
		if( m_autoBack )
			anim.addIntAnimation(0, m_curtainColor.getAlpha(), this, "setFlashOpacity" );
		else
			anim.addIntAnimation( m_curtainColor.getAlpha(), 0, this, "setFlashOpacity" );
		anim.animate();
		}
	
	public boolean checkIfDefaultShading()
		{
		return m_container.checkIfDefaultShading();
		}

	public boolean checkIfToDrawFocusBorder()
		{
		return m_container.checkIfToDrawFocusBorder();
		}

	public void setDrawFocusBorder( boolean pValue )
		{
		m_container.setDrawFocusBorder( pValue );
		}

	public String getBgpaint()
		{
		return m_container.getBgpaint();
		}

	public String getPostBgpaint()
		{
		return m_container.getPostBgpaint();
		}

	public String getPreBgpaint()
		{
		return m_container.getPreBgpaint();
		}

	public void setBgpaint(String pValue)
		{
		m_container.setBgpaint(pValue);
		}

	public void setPostBgpaint(String pValue)
		{
		m_container.setPostBgpaint(pValue);
		}

	public void setPreBgpaint(String pValue)
		{
		m_container.setPreBgpaint(pValue);
		}
	
	/**
	 * Transparent panel painting its background color over the pane
	 */
	class CurtainPanel
		extends JPanel
		{
		/**
		 * Holds the curtain color separately from JPanel's background; getBackground returns it,
		 * so paint fills with it.
		 */
		Color m_background;
		
		public CurtainPanel()
			{
			setFocusable( false );
			setLayout( null );
			setOpaque( false );
			super.setBackground( ValueManager.decodeColor( "#FFFFFF00" ) );
			setVisible( false );
			}

		public void paint( Graphics pGraphics )
			{
			// The panel is not opaque, so filling with a color whose alpha is below 255 lets the
			// container show through.
			super.paint( pGraphics );
			pGraphics.setColor( getBackground() );
			pGraphics.fillRect( 0, 0, getWidth(), getHeight() );
			}
		
		public void setBackground( Color pBackground )
			{
			m_background = pBackground;
			}
		
		public Color getBackground()
			{
			return m_background;
			}
		}
	
	/**
	 * Listener reacting when component is resized or shown
	 */
	class MyComponentListener 
		extends DefaultComponentListener
		{
		
		public void componentResized(ComponentEvent e)
			{
			super.componentResized(e);
			resizeContainer();
			}
		
		public void componentShown(ComponentEvent e)
			{
			super.componentShown(e);
			resizeContainer();
			}
		
		}

	
	/**
	 * Vertical alignment value stored for a surrounding row layout; nothing else in this pane
	 * reads it.
	 */
	int m_rowAlignmentY = 0;
	
	public int getRowAlignmentY()
		{
		return m_rowAlignmentY;
		}

	public void setRowAlignmentY(int pValue)
		{
		m_rowAlignmentY = pValue;
		}
	
	public void sizeWrappedFlexContainers()
		{
		resizeContainer();
		}

	public FlexContainer[] getFlexContainers()
		{
		// Returns a new single-element array on each call.
		return new FlexContainer[] { m_container };
		}
	
	/**
	 * Resizes the inner container to the size of this control
	 */
	private void resizeContainer()
		{
		// Unless completely hidden, the container fills the pane; the curtain is resized only
		// while it is visible.
		if( ! m_isCompletelyHidden )
			{
			m_container.setBounds( 0, 0, getWidth(), getHeight() );
			//recalculating of size of components inside of container
			m_container.getLayout().relayout();
			if( m_curtain.isVisible() )
				m_curtain.setBounds( 0, 0, getWidth(), getHeight() );
			}
		else
			{
			// A completely hidden container gets zero size at a negative position, so none of its
			// content is shown.
			m_container.setBounds( -10, -10, 0, 0 );
			}
		repaint();
		}
	
	/**
	 * Recursively checks if blacklist is to be taken into account
	 */
	public void drillDownEnabled( Component pComp, boolean pEnabled )
		{
		// Disabling applies to each component; enabling applies only to components the blacklist
		// does not list, but their children are still visited.
		if( ! pEnabled || ( pEnabled && ! m_enablingBlacklist.checkIfComponentIsBlacklisted( pComp ) ) )
			pComp.setEnabled( pEnabled );
		// Recursion descends only through JComponent children; other components are set but not
		// searched.
		if( pComp instanceof JComponent )
			{
			Component[] subs = ((JComponent)pComp).getComponents();
			for( int i=0; i<subs.length; i++ )
				{
				Component sub = subs[i];
				drillDownEnabled( sub, pEnabled );
				}
			return;
			}
		}
	
	}
