/*
 * Shows a date picker as a page element column and keeps its value as epoch milliseconds held in a
 * string. Setters store attributes and raise change flags. applyComponentData runs after
 * createComponent, pushes only the flagged changes into the DateSelection and clears each flag.
 * When the user picks a date, the listener calls processChangeByUser, which builds a new timestamp
 * and reports it as dirty under the element id. If exact time is on, that timestamp's time of day
 * is overwritten first.
 */
package org.daltenia.client.elements.impl;

import java.awt.Component;
import java.util.Calendar;
import java.util.Date;

import org.daltenia.client.controls.impl.DateSelection;
import org.daltenia.client.elements.PageElementColumn;
import org.daltenia.client.util.valuemgmt.ValueManager;

public class CALENDARElement extends PageElementColumn
{
  /**
   * Forwards each date change of the picker to processChangeByUser; the Calendar argument is not
   * passed on, because processChangeByUser reads the picker's selected date itself.
   */
  public class
  MyDateSelectionListener
    implements       DateSelection.IDateSelectionListener
  {
    public void 
    dateChanged(
      Calendar          date )
    {
      processChangeByUser();
    }
  }

  DateSelection             m_dateSelection;
  String                    m_value;
  /**
   * Set by setValue and cleared by applyComponentData, so the picker is only touched when a new
   * value has been set.
   */
  boolean                   m_changeValue = false;
  
  Date                      m_valueAsDate;
  
  boolean                   m_exacttime = false;
  /**
   * Time of day used by processChangeByUser when m_exacttime is true; it is split into fields by
   * the ValueManager getExact...FromHHMMSSMMM helpers.
   */
  String                    m_exacttimehhmmssmmm = null;
  
  String                    m_extcalendarid;
  boolean                   m_changeExtcalendarid = false;
  
  int                       m_extcalendarmode;
  boolean                   m_changeExtcalendarmode = false;
  
  /**
   * Defaults to true and is read only when createComponent builds the picker.
   */
  boolean                   m_extcalendarbuffer = true;
  
  /**
   Set the value - a long value casted to String. You may find that 
   the actual value is null. In this case the current date is shown
   but not selected.
   */
  public void
  setValue(
    String                  value ) 
  {
    m_value = value;
    m_changeValue = true;
    
    // A null value leaves m_valueAsDate null, so applyComponentData shows today without selecting
    // it; otherwise the string is read as epoch milliseconds, e.g. "0" becomes new Date(0).
    if( m_value == null )
      m_valueAsDate = null;
    else
      m_valueAsDate = new Date( ValueManager.decodeLong( m_value, 0 ) );
  }

  public String 
  getValue() 
  {
    return m_value;
  }

  public void 
  setExacttime(
    String                  value) 
  {
    m_exacttime = ValueManager.decodeBoolean( value, false );
  }

  public String 
  getExacttime() 
  {
    // Concatenation turns the boolean into "true" or "false".
    return "" + m_exacttime;
  }
  
  public void
  setExacttimehhmmssmmm(
    String                value ) 
  {
    m_exacttimehhmmssmmm = value;
  }

  public String 
  getExacttimehhmmssmmm() 
  {
    return m_exacttimehhmmssmmm;
  }
  
  public void
  setExtcalendarid(
    String                value ) 
  {
    m_extcalendarid = value;
    m_changeExtcalendarid = true;
  }
  
  public String
  getExtcalendarid()
  {
    return m_extcalendarid;
  }
  
  public void
  setExtcalendarmode(
    String                value )
  {
    // Text that decodeInt cannot read falls back to 0.
    m_extcalendarmode = ValueManager.decodeInt( value, 0 );
    m_changeExtcalendarmode = true;
  }
  
  public String
  getExtcalendarmode()
  {
    return "" + m_extcalendarmode;
  }
  
  public void
  setExtcalendarbuffer(
    String                value )
  {
    m_extcalendarbuffer = ValueManager.decodeBoolean( value, true );
  }
  
  public String
  getExtcalendarbuffer()
  {
    return "" + m_extcalendarbuffer;
  }
  
  
  public void 
  createComponent() 
  {
    // Id, mode and buffer are read as they stand at this point; later id and mode changes reach
    // the picker through applyComponentData, but no later step passes a buffer change on.
    m_dateSelection = new DateSelection( getId(), getPage().getPage_ExtCalendar(), m_extcalendarid, m_extcalendarmode, m_extcalendarbuffer );
    m_dateSelection.setListener( new MyDateSelectionListener() );
  }

  public Component 
  getComponent() 
  {
    return m_dateSelection;
  }

  public void 
  applyComponentData() 
  {
    super.applyComponentData();
    
    // Timezone and calendar id are pushed on every apply, before the date, so the Calendar built
    // below and the picker use the same zone.
    m_dateSelection.setTimezone( m_timezone );
    m_dateSelection.setExtcalendarid( m_extcalendarid );
    
    if( m_changeValue )
    {
      m_changeValue = false;
      if( m_value != null )
      {
        // The stored instant goes into a Calendar in the element's timezone and becomes the
        // selected date.
        Calendar                cal = ValueManager.getCalendar( m_timezone );
        cal.setTime( m_valueAsDate );
        m_dateSelection.setDate( cal );
      }
      else
      {
        // A null value makes the picker show the current date while nothing is selected.
        Calendar                cal = ValueManager.getCalendar( m_timezone );
        cal.setTime( new Date() );
        m_dateSelection.showDateAndDeselect( cal );
      }
    }
    
    if( m_changeExtcalendarid )
    {
      m_changeExtcalendarid = false;
      m_dateSelection.setExtcalendarid( m_extcalendarid );
    }
    if( m_changeExtcalendarmode )
    {
      m_changeExtcalendarmode = false;
      // The mode is only forwarded when setExtcalendarmode has been called since the last apply.
      m_dateSelection.setExtcalendarmode( m_extcalendarmode );
    }
  }

  public void 
  destroyElement() 
  {
    super.destroyElement();
  }
  
  public void
  updateComponentAfterCreation()
  {
    super.updateComponentAfterCreation();
    // With no value, the picker is positioned on today's date without selecting it.
    if( m_value == null )
    {
      Calendar                cal = ValueManager.getCalendar( m_timezone );
      cal.setTime( new Date() );
      m_dateSelection.showDate( cal );
    }
  }

  protected void
  processChangeByUser()
  {
    // The selected date is read back from the picker rather than taken from the listener argument.
    Calendar                nowContent = m_dateSelection.getSelectedDate();
    if( m_exacttime )
    {
      // The hour, minute, second and millisecond fields are all overwritten from
      // m_exacttimehhmmssmmm, so two picks on the same day give the same timestamp.
      nowContent.set( Calendar.HOUR_OF_DAY, ValueManager.getExactHourFromHHMMSSMMM( m_exacttimehhmmssmmm ) );
      nowContent.set( Calendar.MINUTE, ValueManager.getExactMinuteFromHHMMSSMMM( m_exacttimehhmmssmmm ) );
      nowContent.set( Calendar.SECOND, ValueManager.getExactSecondFromHHMMSSMMM( m_exacttimehhmmssmmm ) );
      nowContent.set( Calendar.MILLISECOND, ValueManager.getExactMilliSecondFromHHMMSSMMM( m_exacttimehhmmssmmm ) );
    }
    // Stored as decimal epoch milliseconds, the same form setValue decodes, and then registered as
    // dirty under the element id.
    m_value = "" + nowContent.getTime().getTime();
    
    registerDirtyInformation( getId(), m_value );
  }
}
