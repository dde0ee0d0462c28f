/*
 * Extends a formatted field, defaulted to the date format, with an icon button that opens a
 * calendar popup. The button listener or the activation hotkey calls openCalendarPopup. That
 * method builds a new DateSelection matching the format and mask, fills it from the field's
 * current value and shows it in a JPopupMenu next to the field. A pick comes back through
 * MyDateSelectionListener to processChangeByUser, which writes the date into the field, hides the
 * popup and runs the inherited change processing. Attribute setters raise flags that
 * applyComponentData turns into field updates before it calls the superclass.
 */
package org.daltenia.client.elements.impl;

import java.awt.Point;
import java.util.Calendar;
import java.util.Date;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JPopupMenu;
import javax.swing.border.Border;

import org.daltenia.client.controls.impl.DateSelection;
import org.daltenia.client.controls.impl.FieldWithIcon;
import org.daltenia.client.controls.util.CCSwingUtil;
import org.daltenia.client.controls.util.ComponentOrientator;
import org.daltenia.client.controls.util.DarkenBgpaintFocusListener;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;

/**
 Formatted field with calendar selection.
 */
public class CALENDARFIELDElement extends FORMATTEDFIELDElement
{
  public class
  MyComboFieldListener
    implements       FieldWithIcon.IComboFieldListener
  {
    public void
    reactOnComboRequest()
    {
      // Opening is deferred through CCSwingUtil instead of running inside the field's combo
      // request callback.
      CCSwingUtil.invokeMuchMuchLater
      (
        new Runnable()
        {
          public void
          run()
          {
            openCalendarPopup();
          }
        }
      );
    }
  }
  
  public class
  MyDateSelectionListener
    implements       DateSelection.IDateSelectionListener
  {
    public void 
    dateChanged(
      Calendar        date)
    {
      // The picked Calendar is handed on unchanged; a null date clears the field there.
      processChangeByUser( date );
    }
  }
  
  String                    m_popupborder;
  boolean                   m_changePopupborder = false;
  
  /**
   * Passed to the field as setAlwaysProvidePopup only when m_changeAlwaysprovidepopup is set.
   */
  boolean                   m_alwaysprovidepopup = false;
  
  DateSelection             m_dateSelection;
  boolean                   m_editable = true;
  boolean                   m_changeAlwaysprovidepopup = false;
  boolean                   m_changeEditable = false;
  
  JDialog                   m_dialog;
  /**
   * Replaced by a new menu on each opening and kept so processChangeByUser can hide the open
   * popup.
   */
  JPopupMenu                m_popupMenu;
  
  // icons of the field
  String                    m_image;
  String                    m_imagerollover;
  String                    m_imagepressed;
  boolean                   m_changeImage = false;
  
  /**
   * Filled from the image names in applyComponentData; the rollover and pressed icons fall back to
   * this base icon.
   */
  ImageIcon                 m_imageIcon;
  ImageIcon                 m_imageIconRollover;
  ImageIcon                 m_imageIconPressed;
  
  public CALENDARFIELDElement()
  {
    super();
    
    // Date is only the starting format; openCalendarPopup also reacts to "datetime" and "time".
    setFormat( "date" );
  }
  
  protected void
  createFieldComponent()
  {
    // Later code casts m_field to FieldWithIcon, so the field created here has to stay of that
    // type.
    m_field = new FieldWithIcon( getPage(), FieldWithIcon.FIELDTYPE_FORMATTEDFIELD, this );
    ( (FieldWithIcon) m_field ).setComboFieldListener( new MyComboFieldListener() );
    m_field.addFocusListener( new DarkenBgpaintFocusListener( false ) );
  }
  
  public void
  setEditable(
    String                  value )
  {
    // Text that decodeBoolean cannot read gives true.
    m_editable = ValueManager.decodeBoolean( value, true );
    m_changeEditable = true;
  }
  
  public String
  getEditable()
  {
    return "" + m_editable;
  }
  
  public void
  setPopupborder(
    String            value )
  {
    m_popupborder = value;
    m_changePopupborder = true;
  }

  public String
  getPopupborder()
  {
    return m_popupborder;
  }
  
  public void
  setAlwaysprovidepopup(
    String    value )
  {
    // Text that decodeBoolean cannot read gives false.
    m_alwaysprovidepopup = ValueManager.decodeBoolean( value, false );
    m_changeAlwaysprovidepopup = true;
  }

  public String
  getAlwaysprovidepopup()
  {
    return "" + m_alwaysprovidepopup;
  }

  public void
  setImage(
    String                value )
  {
    m_image = value;
    m_changeImage = true;
  }

  public String
  getImage()
  {
    return m_image;
  }

  public void
  setImagerollover(
    String                value )
  {
    m_imagerollover = value;
    // All three image setters share m_changeImage, so a change to any one name reloads all three
    // icons.
    m_changeImage = true;
  }

  public String
  getImagerollover()
  {
    return m_imagerollover;
  }

  public void
  setImagepressed(
    String                value )
  {
    m_imagepressed = value;
    m_changeImage = true;
  }

  public String
  getImagepressed()
  {
    return m_imagepressed;
  }

  public void
  applyComponentData()
  {   
    if( m_changeAlwaysprovidepopup )
    {
      m_changeAlwaysprovidepopup = false;
      ( (FieldWithIcon) m_field ).setAlwaysProvidePopup( m_alwaysprovidepopup );
    }
    
    if( m_changeImage )
    {
      m_changeImage = false;
      // Without a base image all three icons are cleared, even if rollover or pressed names are
      // set.
      if( m_image == null )
      {
        m_imageIcon = null;
        m_imageIconPressed = null;
        m_imageIconRollover = null;
      }
      else
      {
        m_imageIcon = getPage().loadImageIcon( m_image );
        m_imageIconRollover = getPage().loadImageIcon( m_imagerollover );
        m_imageIconPressed = getPage().loadImageIcon( m_imagepressed );

        // A missing rollover or pressed name falls back to the base icon, so once m_image is set
        // the field gets three icons.
        if( m_imagerollover == null )
          m_imageIconRollover = m_imageIcon;

        if( m_imagepressed == null )
           m_imageIconPressed = m_imageIcon;
      }
      ( (FieldWithIcon) m_field ).updateIcons( m_imageIcon, m_imageIconRollover, m_imageIconPressed );
    }
    
    if( m_changeEditable )
    {
      m_changeEditable = false;
      // The editable setting sets both the current and the default editable state of the field.
      if( m_editable == false )
      {
        ( (FieldWithIcon) m_field ).setEditable( m_editable );
        ( (FieldWithIcon) m_field ).setEditableDefault( m_editable );
      }
      else
      {
        ( (FieldWithIcon) m_field ).setEditable( m_editable );
        ( (FieldWithIcon) m_field ).setEditableDefault( m_editable );
      }
    }
    
    super.applyComponentData();
  }
  
  private void
  openCalendarPopup()
  {
    CCSwingUtil.logLocaleInfo( "CALENDARFIELDElement.openCalendarPopup: Opening calendar popup" );
    // "datetime" passes true and "time" passes false as the second constructor argument, and both
    // pass true as the third. A "long" or "medium" mask passes true as the fourth, so "time" with
    // mask "short" gives false, true, false. Any other format uses the plain date constructor.
    if( "datetime".equals( m_format ) )
    {
      if( "long".equals( m_formatmask ) || "medium".equals( m_formatmask ) )
        m_dateSelection = new DateSelection( getId(), true, true, true, m_exacttime, m_exacttimehhmmssmmm, getPage().getPage_ExtCalendar(), m_extcalendarid, m_extcalendarmode, m_extcalendarbuffer );
      else
        m_dateSelection = new DateSelection( getId(), true, true, false, m_exacttime, m_exacttimehhmmssmmm, getPage().getPage_ExtCalendar(), m_extcalendarid, m_extcalendarmode, m_extcalendarbuffer );
    }
    else if( "time".equals( m_format ) )
    {
      if( "long".equals( m_formatmask ) || "medium".equals( m_formatmask ) )
        m_dateSelection = new DateSelection( getId(), false, true, true, m_exacttime, m_exacttimehhmmssmmm, getPage().getPage_ExtCalendar(), m_extcalendarid, m_extcalendarmode, m_extcalendarbuffer );
      else
        m_dateSelection = new DateSelection( getId(), false, true, false, m_exacttime, m_exacttimehhmmssmmm, getPage().getPage_ExtCalendar(), m_extcalendarid, m_extcalendarmode, m_extcalendarbuffer );
    }
    else
    {
      m_dateSelection = new DateSelection( getId(), getPage().getPage_ExtCalendar(), m_extcalendarid, m_extcalendarmode, m_extcalendarbuffer );
    }
    // A new picker is built on each opening, so its enabled state, listener, timezone and date
    // range are set again every time.
    m_dateSelection.setEnabled( getEnabledBoolean() );
    m_dateSelection.setListener( new MyDateSelectionListener() );
    m_dateSelection.setTimezone( m_timezone );
    m_dateSelection.setFromdate( m_fromdate );
    m_dateSelection.setTodate( m_todate );
    
    // set the value
    Date                        date = (Date) m_field().getValue();
    Calendar                    cal = ValueManager.getCalendar( m_timezone );
    if( date == null )
    {
      // With an empty field the picker shows today's date, but only the "time" format also selects
      // it.
      cal.setTime( new Date() );
      m_dateSelection.showDate( cal );
      if( "time".equals( m_format ) )
        m_dateSelection.setDate( cal );
    }
    else
    {
      cal.setTime( date );
      m_dateSelection.setDate( cal );
    }
    
    // open popup menu
    CLog.L.log( CLog.LL_INF, "Creating new instance of JPopupMenu" );
    m_popupMenu = new JPopupMenu();    
    CCSwingUtil.initializeJPopupMenu( m_popupMenu );
    // The decoded border is set on the menu and also handed to BUTTONMENUElement.drillDownBorder
    // together with the menu.
    if( m_popupborder != null )
    {
      Border popupBorder = ValueManager.decodeBorder( m_popupborder );
      m_popupMenu.setBorder( popupBorder );
      BUTTONMENUElement.drillDownBorder( m_popupMenu, popupBorder );
    }
    CLog.L.log( CLog.LL_INF, "Adding dateSelection to popup menu" );
    m_popupMenu.add( m_dateSelection );
    int x = 0;
    int y = m_field.getHeight();
    if( ! ComponentOrientator.isLeftToRight() )
      x = m_field.getWidth() - m_dateSelection.getPreferredSize().width;
    m_dateSelection.setFocusable( true );
    final int finalX = x;
    final int finalY = y;
    // findMenuPosition computes the position relative to m_field, and the popup is shown in a
    // deferred runnable.
    CCSwingUtil.invokeMuchLater
    (
      new Runnable()
      {
        public void
        run()
        {
          Point p = CCSwingUtil.findMenuPosition( m_field, m_dateSelection );
          m_popupMenu.show( m_field, p.x, p.y );
        }
      }
    );
  }
  
  protected void
  processChangeByUser(
    Calendar                date )
  {
    CLog.L.log( CLog.LL_INF, "CALENDARFIELDElement.processChangeByUser(processChangeByUser): " + date );
    if( date != null )
      CCSwingUtil.logLocaleInfo( "CALENDARFIELDElement.processChangeByUser(date) " + date.toString() );
    // A null date clears the field; otherwise the Calendar's Date is stored.
    m_field().setValue( date != null ? date.getTime() : null );
    // m_popupMenu is still null if no popup has been opened yet, so the check avoids hiding a menu
    // that does not exist.
    if( m_popupMenu != null )
      m_popupMenu.setVisible( false );
    // The inherited no-argument processChangeByUser then handles the new field value.
    processChangeByUser();
  }
  
  protected void
  notifyAcitvationHotkeyWasInput()
  {
    super.notifyAcitvationHotkeyWasInput();
    // The hotkey runs the superclass handling first and then opens the popup directly.
    openCalendarPopup();
  }
}
