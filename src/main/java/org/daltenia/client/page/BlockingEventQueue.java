/*
 * Replaces the AWT event queue so the client can drop mouse and key input while blocked, and also
 * input stamped during a blocked period but dispatched after release. Each event first updates the
 * static shift/control flags and, for mouse drags, the glass pane's drag position, before the
 * blocking checks run. block() and release() toggle m_blocked and record the timestamps that
 * dispatchEvent compares against each event's getWhen value. Events that are neither mouse nor key
 * events always reach super.dispatchEvent.
 */
package org.daltenia.client.page;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Date;

import org.daltenia.client.controls.impl.BlockingGlassPane;
import org.daltenia.client.util.log.CLog;

public class BlockingEventQueue extends EventQueue {

  /**
   * Grace period in milliseconds added to the block time, so input stamped just after block()
   * survives the later timestamp filter.
   */
  static long    TOLERANCE            = 200;

  boolean                 m_blocked           = false;

  /**
   * After release, mouse and key events whose getWhen lies strictly between m_blockTimeStamp and
   * m_releaseTimeStamp are dropped; both start at 0, so nothing is filtered before the first
   * block.
   */
  long                    m_releaseTimeStamp  = 0;
  long                    m_blockTimeStamp    = 0;

  /**
   * Static, so shared by all instances; only the most recently pressed of shift or control is
   * recorded, and any key release clears both.
   */
  static boolean          s_shiftKeyIsPressed = false;
  static boolean          s_controlKeyIsPressed = false;

  public BlockingEventQueue() {
    CLog.L.log(CLog.LL_INF, "Event queue: New instance was created.");
  }

  public static boolean getShiftKeyIsPressed() {
    return s_shiftKeyIsPressed;
  }

  public static boolean getControlKeyIsPressed() {
    return s_controlKeyIsPressed;
  }

  protected void dispatchEvent(AWTEvent event) {

    // shift / control key detection
    if (    event.getID()==KeyEvent.KEY_PRESSED
        &&  event instanceof KeyEvent) {
      int keyCode = ((KeyEvent) event).getKeyCode();
      if (keyCode == KeyEvent.VK_SHIFT) {
        s_shiftKeyIsPressed = true;
        s_controlKeyIsPressed = false;
      }
      else if (keyCode == KeyEvent.VK_CONTROL) {
        s_shiftKeyIsPressed = false;
        s_controlKeyIsPressed = true;
      }
    }
    if (    event.getID()==KeyEvent.KEY_RELEASED
        &&  event instanceof KeyEvent) {
      s_shiftKeyIsPressed = false;
      s_controlKeyIsPressed = false;
    }

    // updating glass panes for drag motions
    if (event.getID()==MouseEvent.MOUSE_DRAGGED) {
      MouseEvent me = (MouseEvent) event;
      me.getLocationOnScreen();

      Component c = me.getComponent();
      // Adds the component's screen origin to the event's component-relative point, e.g. a
      // component at (100,50) and an event at (10,5) give (110,55).
      Point cp = c.getLocationOnScreen();

      BlockingGlassPane bgp = BlockingGlassPane.findComponentsGlassPane(c);
      if (bgp != null) {
        bgp.updateDragPosition(cp.x+me.getX(), cp.y+me.getY());
      }
    }

    // handling remaining stuff
    if (m_blocked) {
      if (event instanceof MouseEvent || event instanceof KeyEvent) {
        CLog.L.log(CLog.LL_INF, "Event queue: !!! Blocked event: " + event.getID() + " // " + event.getClass().getName());
        return;
      }
    } else {
      if (event instanceof MouseEvent) {
        MouseEvent mouseEvent = (MouseEvent) event;
        // Catches input queued while blocked: block at 1000 gives m_blockTimeStamp 1200, release
        // at 1500; a click stamped 1300 is dropped, one stamped 1100 passes.
        if (mouseEvent.getWhen() < m_releaseTimeStamp && mouseEvent.getWhen() > m_blockTimeStamp) {
          if (mouseEvent.getID()==MouseEvent.MOUSE_RELEASED) { // still allow MOUSE_RELEASED (for proper handling in dragging or other cases)
            super.dispatchEvent(mouseEvent);
            return;
          }
          CLog.L.log(CLog.LL_INF, "Event queue: !!! Blocked event (WHEN): " + event.getID() + "//" + m_releaseTimeStamp + "//" + m_blockTimeStamp + "//" + mouseEvent.getWhen() + " // "
              + event.getClass().getName());
          return;
        }
      }
      if (event instanceof KeyEvent && ((KeyEvent) event).getWhen() < m_releaseTimeStamp && ((KeyEvent) event).getWhen() > m_blockTimeStamp) {
        CLog.L.log(CLog.LL_INF, "Event queue: !!! Blocked event (WHEN): " + event.getID() + "//" + m_releaseTimeStamp + "//" + m_blockTimeStamp + "//" + ((KeyEvent) event).getWhen() + " // "
            + event.getClass().getName());
        return;
      }
    }
    super.dispatchEvent(event);

  }

  public void block() {
    // Repeated calls keep the first block time.
    if (m_blocked)
      return;
    CLog.L.log(CLog.LL_INF, "Event queue: >>> BLOCK");
    m_blocked = true;
    m_blockTimeStamp = new Date().getTime() + TOLERANCE;
  }

  public void release() {
    if (!m_blocked)
      return;
    CLog.L.log(CLog.LL_INF, "Event queue: >>> RELEASE");
    // Sets the end of the window checked by the timestamp filter in dispatchEvent.
    m_releaseTimeStamp = new Date().getTime();
    CLog.L.log(CLog.LL_INF, "Event queue: >>> setting new releaseTimeStamp = " + m_releaseTimeStamp);
    m_blocked = false;
  }

  private void outEvent(AWTEvent event) {
    outEvent(event, "");
  }

  private void outEvent(AWTEvent event, String comment) {
    // Prints only events with IDs up to 1000, except IDs 503 and 100.
    if ((event.getID() > 1000 || event.getID() == 503 || event.getID() == 100))
      return;
    System.out.println(comment + event.getID() + "  /  " + event.getSource() + "  //  " + event);
  }
}
