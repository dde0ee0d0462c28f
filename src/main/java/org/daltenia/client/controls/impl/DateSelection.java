/*
 * Shows a month calendar grid, optional hour, minute and second rows with an OK button, and
 * reports the chosen date to a listener. The constructor builds every component once. The private
 * showDate is the single redraw path: it may record a selection, rebuilds the first-of-month
 * calendar, refills the 40 day cells, updates the time fields and, for user selections, calls the
 * listener. Presses on DateButton labels and edits in DateField boxes change the shared calendars
 * m_selectedDateCalendar and m_firstDayCalendar and then call showDate again. An optional external
 * calendar provider colours, annotates or disables single days, and a from/to range greys out days
 * outside it.
 */
package org.daltenia.client.controls.impl;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

import org.daltenia.client.context.LocalClientConfiguration;
import org.daltenia.client.controls.layout.IAlignableInsideRow;
import org.daltenia.client.controls.layout.Row;
import org.daltenia.client.controls.util.CCFocusSetter;
import org.daltenia.client.controls.util.CCSwingUtil;
import org.daltenia.client.controls.util.ComponentOrientator;
import org.daltenia.client.controls.util.CursorUtil;
import org.daltenia.client.controls.util.DefaultActionListener;
import org.daltenia.client.controls.util.DefaultFocusListener;
import org.daltenia.client.controls.util.DefaultKeyListener;
import org.daltenia.client.controls.util.DefaultMouseListener;
import org.daltenia.client.resources.ClientLiterals;
import org.daltenia.client.util.file.SwingClassloaderReader;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.FieldValueManager;
import org.daltenia.client.util.valuemgmt.Scale;
import org.daltenia.client.util.valuemgmt.ValueManager;

/**
 * Two calendars drive the widget. m_firstDayCalendar is day 1 of the month on screen and decides
 * what the grid shows. m_selectedDateCalendar is the chosen instant, null until something is
 * selected, and its time of day feeds the time fields. The constructor forces left-to-right
 * orientation, so the Monday-first grid is never mirrored.
 */
public class DateSelection extends FlexTableContainer implements IAlignableInsideRow, ComponentOrientator.IRequireLeftToRightOrientation
{
    /**
     * Day information returned by an external calendar provider.
     */
    public static class ExtCalendarDayInfo
    {
        /**
         * Handed straight to setToolTipText in showDate, so a null comment leaves the day cell
         * without a tooltip.
         */
        String i_comment;
        /**
         * When false, showDate disables the day cell, and mousePressed then returns before
         * selecting anything.
         */
        boolean i_selectable = true;
        /**
         * Colour string decoded by ValueManager.decodeColor with "#FFFFC0" as fallback; null keeps
         * the workday colour chosen for days that have info.
         */
        String i_background = null;
        boolean i_warningOnSelection = true;
        
        public ExtCalendarDayInfo(String comment, boolean selectable, String background, boolean warningOnSelection)
        {
            i_comment = comment;
            i_selectable = selectable;
            i_background = background;
            i_warningOnSelection = warningOnSelection;
        }
        
        public String getComment()
        {
            return i_comment;
        }
        
        public boolean isSelectable()
        {
            return i_selectable;
        }
        
        public String getBackground()
        {
            return i_background;
        }
        
        public boolean getWarnginOnSelection()
        {
        	return i_warningOnSelection;
        }
    }
    
    /**
     * showDate calls getComment once per day cell on every redraw, passing the day at the time of
     * day of the displayed calendar. A null result paints the day in the weekend colour.
     * clearBuffer is called from the constructor when buffering is off, and from both ext-calendar
     * setters.
     */
    public interface IExtCalendarProvider
    {
        public void clearBuffer();
        public ExtCalendarDayInfo getComment(String extCalendarId, Date date, String timezone);
    }
    
    /**
     * Styling constants are built once when the class loads; BORDER_TODAY frames the cell of the
     * current day.
     */
    static Border BORDER_TODAY = ValueManager.decodeBorder("#c0c0c0");
    static Border BORDER_TOP = ValueManager.decodeBorder("top:1;color:#c0c0c0");
    static Border BORDER_BOTTOM = ValueManager.decodeBorder("bottom:1;color:#c0c0c0");
    /**
     * Cell size goes through Scale so the grid follows display scaling. The month and year
     * captions are five cells wide and the today button two, so every row adds up to seven cell
     * widths.
     */
    static int BUT_WIDTH = Scale.calculateScaledSize(22);
    static int BUT_HEIGHT = Scale.calculateScaledSize(22);
    static Cursor CURSOR = CursorUtil.CURSOR_HAND;
    static Color COL_SELECTED = Color.ORANGE;
    static Color COL_WEEKEND = ValueManager.decodeColor("#FFFFC0");
    static Color COL_WORKDAY = Color.WHITE;
    static Color COL_MONTH = ValueManager.decodeColor("#F8F8F8");
    static Color COL_YEAR = ValueManager.decodeColor("#F8F8F8");
    static Color COL_OK = ValueManager.decodeColor("#C0FFC0");
    static Color COL_TODAY = ValueManager.decodeColor("#E0E0E0");
    static ImageIcon II_NEXT = new SwingClassloaderReader().readImage("org/daltenia/client/resources/next.png", true);
    static ImageIcon II_PREVIOUS = new SwingClassloaderReader().readImage("org/daltenia/client/resources/previous.png", true);

    /**
     * A JLabel used as a button. i_monthDay holds a day of the month 1..31, -1 for an empty grid
     * cell, or one of the negative action codes such as NEXT_MONTH; the press handler branches on
     * it. Header labels and the month and year captions keep the default 0, which no branch
     * handles, so pressing them does nothing.
     */
    class DateButton extends JLabel
    {

        int i_monthDay;

        public class MyMouseListener extends DefaultMouseListener
        {

            /**
             * Acts on press, and e.getClickCount tells single from double presses. Both the cell
             * and the whole DateSelection must be enabled. Cells holding -1 or 0 fall through
             * every branch.
             */
            @Override
            public void mousePressed(MouseEvent e)
            {
                // DateButton makes itself unfocusable in its constructor, so this request is
                // skipped unless focusability is changed later.
                if (isFocusable()) requestFocus();
                if (!isEnabled())
                    return;
                if (!m_this.isEnabled())
                    return;
                // A day cell combines the pressed day with the month and year that are currently
                // on screen.
                if (i_monthDay >= 1)
                {
                    CLog.L.log(CLog.LL_INF, "Day button in calendar was pressed: " + i_monthDay);
                    // Without a prior selection, the first-of-month calendar is cloned so the
                    // selection gets its zone and time of day. Cloning keeps later set calls from
                    // moving the displayed month. In exact-time mode the time is first cut through
                    // cutExactTime, which always uses the date format.
                    if (m_selectedDateCalendar == null)
                    {
                        CLog.L.log(CLog.LL_INF, "m_selectedDateCalendar is null => taking over from first day calendar");
                        m_selectedDateCalendar = (Calendar)m_firstDayCalendar.clone();
                        if (m_exactTime)
                        {
                            m_selectedDateCalendar.setTime(cutExactTime(m_selectedDateCalendar.getTime()));
                        }
                    }
                    CLog.L.log(CLog.LL_INF, "m_selectedDateCalendar: " + m_selectedDateCalendar);
                    CLog.L.log(CLog.LL_INF, "setting day: " + i_monthDay);
                    // Day, month and year are copied one by one while the time of day is kept.
                    // Example: a selection of 15 March at 10:30, with May on screen and a press on
                    // 3, becomes 3 May at 10:30.
                    m_selectedDateCalendar.set(Calendar.DAY_OF_MONTH, i_monthDay);
                    CLog.L.log(CLog.LL_INF, "setting month: " + m_firstDayCalendar.get(Calendar.MONTH));
                    m_selectedDateCalendar.set(Calendar.MONTH, m_firstDayCalendar
                            .get(Calendar.MONTH));
                    CLog.L.log(CLog.LL_INF, "setting day: " + m_firstDayCalendar.get(Calendar.YEAR));
                    m_selectedDateCalendar.set(Calendar.YEAR, m_firstDayCalendar
                            .get(Calendar.YEAR));
                    // The selection is never null at this point, so exact-time mode always
                    // normalises it again after the fields change, using the format that matches
                    // the time rows.
                    if (m_exactTime && m_selectedDateCalendar != null)
                    {
                        m_selectedDateCalendar.setTime(buildExactTime(m_selectedDateCalendar.getTime()));
                    }
                    // Without time rows there is no OK button, so a single press commits and
                    // notifies the listener. With time rows a single press only selects, and a
                    // double press commits the way the OK button does.
                    if (m_okButton == null)
                    {
                        showDate(m_selectedDateCalendar, true, true);
                    }
                    else
                    {
                        if (e.getClickCount() <= 1)
                        {
                            showDate(m_selectedDateCalendar, true, false);
                        }
                        else
                        {
                            showDate(m_selectedDateCalendar, true, true); // double click
                            // => trigger ok
                            // button
                        }
                    }
                }
                else if (i_monthDay == NEXT_MONTH)
                {
                    // Month stepping moves only m_firstDayCalendar, which showDate always leaves
                    // on day 1, so adding a month never clips an end-of-month day. The selection
                    // is kept and is highlighted again when its month comes back into view.
                    m_firstDayCalendar.add(Calendar.MONTH, 1);
                    if (m_exactTime && m_selectedDateCalendar != null)
                    {
                        m_selectedDateCalendar.setTime(buildExactTime(m_selectedDateCalendar.getTime()));
                    }
                    showDate(m_firstDayCalendar, false, false);
                }
                else if (i_monthDay == PREV_MONTH)
                {
                    m_firstDayCalendar.add(Calendar.MONTH, -1);
                    if (m_exactTime && m_selectedDateCalendar != null)
                    {
                        m_selectedDateCalendar.setTime(buildExactTime(m_selectedDateCalendar.getTime()));
                    }
                    showDate(m_firstDayCalendar, false, false);
                }
                else if (i_monthDay == NEXT_HOUR)
                {
                    // Time stepping needs a selection and uses Calendar.add, which carries into
                    // higher fields: 23:15 plus one hour gives 00:15 of the next day. The grid is
                    // redrawn for the month on screen, not for the selection's month, and the
                    // listener is not called.
                    if (m_selectedDateCalendar != null)
                    {
                        m_selectedDateCalendar.add(Calendar.HOUR_OF_DAY, 1);
                        if (m_exactTime)
                        {
                            m_selectedDateCalendar.setTime(buildExactTime(m_selectedDateCalendar.getTime()));
                        }
                        showDate(m_firstDayCalendar, false, false);
                    }
                }
                else if (i_monthDay == PREV_HOUR)
                {
                    if (m_selectedDateCalendar != null)
                    {
                        m_selectedDateCalendar.add(Calendar.HOUR_OF_DAY, -1);
                        if (m_exactTime)
                        {
                            m_selectedDateCalendar.setTime(buildExactTime(m_selectedDateCalendar.getTime()));
                        }
                        showDate(m_firstDayCalendar, false, false);
                    }
                }
                else if (i_monthDay == NEXT_MINUTE)
                {
                    // Same as the hour step: 10:59 plus one minute gives 11:00.
                    if (m_selectedDateCalendar != null)
                    {
                        m_selectedDateCalendar.add(Calendar.MINUTE, 1);
                        if (m_exactTime)
                        {
                            m_selectedDateCalendar.setTime(buildExactTime(m_selectedDateCalendar.getTime()));
                        }
                        showDate(m_firstDayCalendar, false, false);
                    }
                }
                else if (i_monthDay == PREV_MINUTE)
                {
                    if (m_selectedDateCalendar != null)
                    {
                        m_selectedDateCalendar.add(Calendar.MINUTE, -1);
                        if (m_exactTime)
                        {
                            m_selectedDateCalendar.setTime(buildExactTime(m_selectedDateCalendar.getTime()));
                        }
                        showDate(m_firstDayCalendar, false, false);
                    }
                }
                else if (i_monthDay == NEXT_SECOND)
                {
                    // Same as the hour step for seconds; the second buttons exist only when
                    // seconds were requested.
                    if (m_selectedDateCalendar != null)
                    {
                        m_selectedDateCalendar.add(Calendar.SECOND, 1);
                        if (m_exactTime)
                        {
                            m_selectedDateCalendar.setTime(buildExactTime(m_selectedDateCalendar.getTime()));
                        }
                        showDate(m_firstDayCalendar, false, false);
                    }
                }
                else if (i_monthDay == PREV_SECOND)
                {
                    if (m_selectedDateCalendar != null)
                    {
                        m_selectedDateCalendar.add(Calendar.SECOND, -1);
                        if (m_exactTime)
                        {
                            m_selectedDateCalendar.setTime(buildExactTime(m_selectedDateCalendar.getTime()));
                        }
                        showDate(m_firstDayCalendar, false, false);
                    }
                }
                else if (i_monthDay == NEXT_YEAR)
                {
                    // Year stepping works like month stepping: m_firstDayCalendar sits on day 1,
                    // so 1 February stays 1 February in any year.
                    m_firstDayCalendar.add(Calendar.YEAR, 1);
                    if (m_exactTime && m_selectedDateCalendar != null)
                    {
                        m_selectedDateCalendar.setTime(buildExactTime(m_selectedDateCalendar.getTime()));
                    }
                    showDate(m_firstDayCalendar, false, false);
                }
                else if (i_monthDay == PREV_YEAR)
                {
                    m_firstDayCalendar.add(Calendar.YEAR, -1);
                    if (m_exactTime && m_selectedDateCalendar != null)
                    {
                        m_selectedDateCalendar.setTime(buildExactTime(m_selectedDateCalendar.getTime()));
                    }
                    showDate(m_firstDayCalendar, false, false);
                }
                else if (i_monthDay == TODAY)
                {
                    // Today's date is read in m_timezone, or the default zone if none is set. When
                    // a selection exists, its hour, minute, second and millisecond are copied in,
                    // so the chosen time survives the jump.
                    Date now = new Date();
                    if (m_selectedDateCalendar != null)
                    {
                        Calendar calNow;
                        if (m_timezone != null)
                        {
                            calNow = Calendar.getInstance(TimeZone.getTimeZone(m_timezone));
                        }
                        else
                        {
                            calNow = Calendar.getInstance();
                        }
                        calNow.setTime(now);
                        calNow.set(Calendar.HOUR_OF_DAY, m_selectedDateCalendar.get(Calendar.HOUR_OF_DAY));
                        calNow.set(Calendar.MINUTE, m_selectedDateCalendar.get(Calendar.MINUTE));
                        calNow.set(Calendar.SECOND, m_selectedDateCalendar.get(Calendar.SECOND));
                        calNow.set(Calendar.MILLISECOND, m_selectedDateCalendar.get(Calendar.MILLISECOND));
                        now = calNow.getTime();
                    }
                    // m_firstDayCalendar itself is passed to showDate with select true, so that
                    // object becomes the selection. showDate then puts a fresh calendar into
                    // m_firstDayCalendar, so the two fields stop sharing one object. As with day
                    // presses, the listener is called only when there is no OK button.
                    m_firstDayCalendar.setTime(now);
                    if (m_exactTime)
                    {
                        m_firstDayCalendar.setTime(buildExactTime(now));
                    }
                    if (m_okButton == null)
                    {
                        showDate(m_firstDayCalendar, true, true);
                    }
                    else
                    {
                        showDate(m_firstDayCalendar, true, false);
                    }
                }
            }

        }

        /**
         * Each cell gets its own listener, which reads this cell's current i_monthDay at press
         * time.
         */
        public DateButton()
        {
            setPreferredSize(new Dimension(BUT_WIDTH, BUT_HEIGHT));
            setHorizontalAlignment(SwingConstants.CENTER);
            setBackground(Color.white);
            setOpaque(true);
            setCursor(CURSOR);
            setFocusable(false);
            addMouseListener(new MyMouseListener());
        }

        /**
         * showDate calls this for every grid cell on each redraw, so what a cell stands for
         * changes with the month on screen.
         */
        public void setMonthDay(int value)
        {
            i_monthDay = value;
        }

    }

    /**
     * Integer text box bound to one Calendar field constant of the selection: HOUR_OF_DAY, MINUTE
     * or SECOND.
     */
    class DateField extends JFormattedTextField
    {
        int i_field;

        DateField i_thisDateField = this;

        class DFFocusListener extends DefaultFocusListener
        {
            @Override
            public void focusGained(FocusEvent e)
            {
                // On focus gain the field asks for focus within the window again, then selects all
                // its text when enabled, so typing replaces the whole value.
                i_thisDateField.requestFocusInWindow();
                if (isEnabled())
                {
                    i_thisDateField.selectAll();
                }
            }

            @Override
            public void focusLost(FocusEvent e)
            {
                // On focus loss the text selection is cleared and the text is committed through
                // the int formatter. Any exception, for example a ParseException from commitEdit,
                // skips transferValue and leaves the calendar unchanged.
                i_thisDateField.select(0, 0);
                try
                {
                    commitEdit();
                    ValueManager.decodeInt(getText(), 0);
                    transferValue();
                }
                catch (Throwable e1)
                {
                    // invalid input is ignored
                }
            }
        }

        public DateField(int field)
        {
            i_field = field;
            // The "int" formatter factory restricts what commitEdit accepts.
            setFormatterFactory(CCFormatters.getFormatterFactory("int", null, null, null, null));
            setBorder(null);
            addFocusListener(new DFFocusListener());
        }

        /**
         * Text that does not decode becomes -1 and is still written into the selection's field.
         * The grid is then redrawn for the month on screen, which rewrites all time fields from
         * the calendar. Without a selection nothing happens.
         */
        public void transferValue()
        {
            int i = ValueManager.decodeInt(getText(), -1);
            if (m_selectedDateCalendar != null)
            {
                m_selectedDateCalendar.set(i_field, i);
                showDate(m_firstDayCalendar, false, false);
            }
        }

    }

    Map<Integer, DateButton> m_dayButtons = new HashMap<Integer, DateButton>();

    /**
     * Day cells keyed 0..39 by grid position, row by row, Monday first; showDate fetches them by
     * index.
     */
    Map<Integer, DateButton> m_dateButtons = new HashMap<Integer, DateButton>();

    DateButton m_yearButton;

    DateButton m_yearPrevButton;

    DateButton m_yearNextButton;

    DateButton m_monthButton;

    DateButton m_monthPrevButton;

    DateButton m_monthNextButton;

    DateButton m_todayButton;

    JLabel m_hourLabel;

    JLabel m_minuteLabel;

    JLabel m_secondLabel;

    DateField m_hourField;

    DateButton m_hourPrevButton;

    DateButton m_hourNextButton;

    DateField m_minuteField;

    DateButton m_minutePrevButton;

    DateButton m_minuteNextButton;

    DateField m_secondField;

    DateButton m_secondPrevButton;

    DateButton m_secondNextButton;

    JButton m_okButton;

    /**
     * Chosen instant, or null when nothing is selected. setDate stores the caller's Calendar
     * object itself, and later day presses and time edits change that object in place.
     */
    Calendar m_selectedDateCalendar;

    /**
     * Day 1 of the displayed month, set at the time of day of the calendar last shown. Navigation
     * adds months or years to it.
     */
    Calendar m_firstDayCalendar;

    /**
     * Filled on the first showDate and kept afterwards, so the today border keeps marking that
     * same day.
     */
    Calendar m_todayCalendar;

    IDateSelectionListener m_listener;

    String m_timezone = null;

    DateSelection m_this = this;

    /**
     * Bounds in epoch milliseconds, compared with each cell's instant. The defaults, together with
     * m_todate, disable no day.
     */
    long m_fromdate = Long.MIN_VALUE;

    long m_todate = Long.MAX_VALUE;
    
    boolean m_withDate = false;
    
    boolean m_withTime = false;
    
    boolean m_withSeconds = false;
    
    boolean m_exactTime = false;
    
    /**
     * Passed unchanged to FieldValueManager.buildExactTime by both exact-time helpers.
     */
    String m_exactTimeHHMMSSMMM = null;

    String m_extCalendarId;
    
    IExtCalendarProvider m_extCalendarProvider;
    
    /**
     * Mode 1 disables every day for which the provider returns info; any other value leaves such
     * days selectable unless the info says otherwise.
     */
    int m_extCalendarMode;
    
    /**
     * When false, the constructor clears the provider buffer before anything is drawn.
     */
    boolean m_extCalendarBuffer = true;

    /**
     * Action codes kept in DateButton.i_monthDay. Being negative, they cannot collide with days
     * 1..31, and all differ from the -1 used for empty cells.
     */
    static int NEXT_MONTH = -10;

    static int PREV_MONTH = -11;

    static int NEXT_YEAR = -20;

    static int PREV_YEAR = -21;

    static int NEXT_HOUR = -30;

    static int PREV_HOUR = -31;

    static int NEXT_MINUTE = -40;

    static int PREV_MINUTE = -41;

    static int NEXT_SECOND = -50;

    static int PREV_SECOND = -51;

    static int TODAY = -60;

    /**
     * Date-only variant: no time rows, no OK button and no exact time, so a single day press
     * commits and notifies the listener.
     */
    public DateSelection(String comment, 
            IExtCalendarProvider extCalendarProvider, String extCalendarId, final int extCalendarMode, boolean extCalendarBuffer)
    {
        this(comment, true, false, false, false, null, extCalendarProvider, extCalendarId, extCalendarMode, extCalendarBuffer);
    }
    
    /**
     * With withDate the constructor lays out a month row, a weekday header, six grid rows and a
     * year row. With withTime it adds hour and minute rows, a second row if withSeconds is set,
     * and an OK row. withSeconds has no effect without withTime. The grid stays empty until
     * setDate, showDate or showDateAndDeselect is called.
     */
    public DateSelection(String comment, boolean withDate, boolean withTime, boolean withSeconds, boolean exactTime, String exactTimeHHMMSSMMM, 
            IExtCalendarProvider extCalendarProvider, String extCalendarId, final int extCalendarMode, boolean extCalendarBuffer)
    {
        super(null, comment);
        ComponentOrientator.orientateLeftToRight(this);
        m_extCalendarProvider = extCalendarProvider;
        m_extCalendarId = extCalendarId;
        m_extCalendarMode = extCalendarMode;
        m_extCalendarBuffer = extCalendarBuffer;
        m_withDate = withDate;
        m_withTime = withTime;
        m_withSeconds = withSeconds;
        m_exactTime = exactTime;
        m_exactTimeHHMMSSMMM = exactTimeHHMMSSMMM;
        
        // A non-null calendar id needs a non-null provider, which is called here when buffering is
        // off.
        if (m_extCalendarId != null && ! m_extCalendarBuffer)
        {
            m_extCalendarProvider.clearBuffer();
        }
        if (m_withDate)
        {
            m_monthPrevButton = new DateButton();
            m_monthPrevButton.setMonthDay(PREV_MONTH);
            m_monthPrevButton.setIcon(II_PREVIOUS);
            m_monthPrevButton.setBackground(COL_MONTH);
            m_monthPrevButton.setBorder(BORDER_BOTTOM);
            add(m_monthPrevButton);
            m_monthButton = new DateButton();
            m_monthButton.setBackground(COL_MONTH);
            m_monthButton.setPreferredSize(new Dimension(5 * BUT_WIDTH, BUT_HEIGHT));
            m_monthButton.setBorder(BORDER_BOTTOM);
            add(m_monthButton);
            m_monthNextButton = new DateButton();
            m_monthNextButton.setMonthDay(NEXT_MONTH);
            m_monthNextButton.setIcon(II_NEXT);
            m_monthNextButton.setBackground(COL_MONTH);
            m_monthNextButton.setBorder(BORDER_BOTTOM);
            add(m_monthNextButton);

            Row row = getLayout().addRow("Dateselection");
            getLayout().addComponentToRow(row, m_monthPrevButton);
            getLayout().addComponentToRow(row, m_monthButton);
            getLayout().addComponentToRow(row, m_monthNextButton);

            row = getLayout().addRow("Dateselection");
            for (int i = 0; i < 7; i++)
            {
                DateButton db = new DateButton();

                m_layout.addComponentToRow(row, db);

                add(db);

                // getShortWeekdays is indexed by Calendar.SUNDAY=1 .. SATURDAY=7, so 1 + (i + 1) %
                // 7 maps i=0 to 2 (Monday) and i=6 to 1 (Sunday), matching the Monday-first grid.
                // Names longer than two characters are cut to two, and columns 5 and 6 get a
                // darker shade.
                String dayText = DateFormatSymbols.getInstance(LocalClientConfiguration.getLocaleOfLiterals())
                        .getShortWeekdays()[1 + (i + 1) % 7];
                if (dayText != null && dayText.length() > 2)
                {
                    dayText = dayText.substring(0, 2);
                }
                db.setText(dayText);
                if (i >= 5)
                    db.setBackground(ValueManager.decodeColor("#DFDFB0"));
                else
                    db.setBackground(ValueManager.decodeColor("#DFDFDF"));
            }
            int counter = 0;
            for (int i = 0; i < 6; i++)
            {
                row = getLayout().addRow("Dateselection");

                for (int j = 0; j < 7; j++)
                {
                    // i never exceeds 5, so this holds only in the last row from column 5. Rows
                    // 0..4 get seven cells and row 5 gets five, giving 40 cells keyed 0..39; then
                    // a double-width today button fills the last two columns and ends the row.
                    // Forty cells are enough, since the largest need is a 31-day month starting on
                    // Sunday: offset 6 plus 31 days is 37.
                    if (i > 4 && (i != 5 || j > 4))
                    {
                        m_todayButton = new DateButton();
                        m_todayButton.setText(ClientLiterals.getLit("cal_today"));
                        m_todayButton.setPreferredSize(new Dimension(2 * BUT_WIDTH, BUT_HEIGHT));
                        m_todayButton.setBackground(COL_TODAY);
                        m_todayButton.setMonthDay(TODAY);
                        m_layout.addComponentToRow(row, m_todayButton);
                        add(m_todayButton);
                        break;
                    }
                    else
                    {
                        DateButton db = new DateButton();
                        m_dateButtons.put(new Integer(counter), db);

                        m_layout.addComponentToRow(row, db);

                        add(db);
                        if (j >= 5)
                            db.setBackground(ValueManager.decodeColor("#FFFFC0"));
                        counter++;
                    }
                }
            }

            m_yearPrevButton = new DateButton();
            m_yearPrevButton.setMonthDay(PREV_YEAR);
            m_yearPrevButton.setIcon(II_PREVIOUS);
            m_yearPrevButton.setBackground(COL_YEAR);
            m_yearPrevButton.setBorder(BORDER_TOP);
            add(m_yearPrevButton);
            m_yearButton = new DateButton();
            m_yearButton.setBackground(COL_YEAR);
            m_yearButton.setPreferredSize(new Dimension(5 * BUT_WIDTH, BUT_HEIGHT));
            m_yearButton.setBorder(BORDER_TOP);
            add(m_yearButton);
            m_yearNextButton = new DateButton();
            m_yearNextButton.setMonthDay(NEXT_YEAR);
            m_yearNextButton.setIcon(II_NEXT);
            m_yearNextButton.setBackground(COL_YEAR);
            m_yearNextButton.setBorder(BORDER_TOP);
            add(m_yearNextButton);
            row = getLayout().addRow("Dateselection");
            getLayout().addComponentToRow(row, m_yearPrevButton);
            getLayout().addComponentToRow(row, m_yearButton);
            getLayout().addComponentToRow(row, m_yearNextButton);
        }
        if (withTime)
        {
            if (m_withDate)
            	getLayout().addRowDistance(20, "");
            Row row = getLayout().addRow("hour row");
            m_hourLabel = new JLabel();
            m_hourLabel.setText(" " + ClientLiterals.getLit("cal_hour") + " ");
            m_hourLabel.setPreferredSize(new Dimension(60, Integer.MIN_VALUE));
            add(m_hourLabel);
            m_hourPrevButton = new DateButton();
            m_hourPrevButton.setMonthDay(PREV_HOUR);
            m_hourPrevButton.setIcon(II_PREVIOUS);
            m_hourPrevButton.setBackground(COL_YEAR);
            add(m_hourPrevButton);
            m_hourNextButton = new DateButton();
            m_hourNextButton.setMonthDay(NEXT_HOUR);
            m_hourNextButton.setIcon(II_NEXT);
            m_hourNextButton.setBackground(COL_YEAR);
            add(m_hourNextButton);
            m_hourField = new DateField(Calendar.HOUR_OF_DAY);
            m_hourField.setPreferredSize(new Dimension(-100, -1000));
            m_hourField.setMinimumSize(new Dimension(30, 0));
            m_hourField.setHorizontalAlignment(SwingConstants.CENTER);
            // Each released key writes the field's number into the selection at once, without a
            // redraw. Text that does not decode counts as 0. With no selection the field is
            // emptied, so it shows no value.
            m_hourField.addKeyListener(new DefaultKeyListener()
            {
                @Override
                public void keyReleased(KeyEvent e)
                {
                    updateSelectedHour(ValueManager.decodeInt(m_hourField.getText(), 0));
                }
            });
            add(m_hourField);
            // The fields start as a single space until a selection fills them in showDate.
            m_hourField.setText(" ");

            getLayout().addComponentToRow(row, m_hourLabel);
            getLayout().addComponentToRow(row, m_hourPrevButton);
            getLayout().addComponentToRow(row, m_hourField);
            getLayout().addComponentToRow(row, m_hourNextButton);      
            
            row = getLayout().addRow("minute row");
            m_minuteLabel = new JLabel();
            m_minuteLabel.setText(" " + ClientLiterals.getLit("cal_minute") + " ");
            m_minuteLabel.setPreferredSize(new Dimension(60, Integer.MIN_VALUE));
            add(m_minuteLabel);
            m_minutePrevButton = new DateButton();
            m_minutePrevButton.setMonthDay(PREV_MINUTE);
            m_minutePrevButton.setIcon(II_PREVIOUS);
            m_minutePrevButton.setBackground(COL_YEAR);
            add(m_minutePrevButton);
            m_minuteNextButton = new DateButton();
            m_minuteNextButton.setMonthDay(NEXT_MINUTE);
            m_minuteNextButton.setIcon(II_NEXT);
            m_minuteNextButton.setBackground(COL_YEAR);
            add(m_minuteNextButton);
            m_minuteField = new DateField(Calendar.MINUTE);
            m_minuteField.setPreferredSize(new Dimension(-100, -1000));
            m_minuteField.setMinimumSize(new Dimension(30, 0));
            m_minuteField.setHorizontalAlignment(SwingConstants.CENTER);
            m_minuteField.addKeyListener(new DefaultKeyListener()
            {
                @Override
                public void keyReleased(KeyEvent e)
                {
                    updateSelectedMinute(ValueManager.decodeInt(m_minuteField.getText(), 0));
                }
            });
            add(m_minuteField);
            m_minuteField.setText(" ");

            getLayout().addComponentToRow(row, m_minuteLabel);
            getLayout().addComponentToRow(row, m_minutePrevButton);
            getLayout().addComponentToRow(row, m_minuteField);
            getLayout().addComponentToRow(row, m_minuteNextButton);      
            
            if (withSeconds)
            {
	            row = getLayout().addRow("second row");
	            m_secondLabel = new JLabel();
	            m_secondLabel.setText(" " + ClientLiterals.getLit("cal_second") + " ");
	            m_secondLabel.setPreferredSize(new Dimension(60, Integer.MIN_VALUE));
	            add(m_secondLabel);
	            m_secondPrevButton = new DateButton();
	            m_secondPrevButton.setMonthDay(PREV_SECOND);
	            m_secondPrevButton.setIcon(II_PREVIOUS);
	            m_secondPrevButton.setBackground(COL_YEAR);
	            add(m_secondPrevButton);
	            m_secondNextButton = new DateButton();
	            m_secondNextButton.setMonthDay(NEXT_SECOND);
	            m_secondNextButton.setIcon(II_NEXT);
	            m_secondNextButton.setBackground(COL_YEAR);
	            add(m_secondNextButton);
	            m_secondField = new DateField(Calendar.SECOND);
	            m_secondField.setPreferredSize(new Dimension(-100, -1000));
	            m_secondField.setMinimumSize(new Dimension(30, 0));
	            m_secondField.setHorizontalAlignment(SwingConstants.CENTER);
	            m_secondField.addKeyListener(new DefaultKeyListener()
	            {
	                @Override
	                public void keyReleased(KeyEvent e)
	                {
	                    updateSelectedSecond(ValueManager.decodeInt(m_secondField.getText(), 0));
	                }
	            });
	            add(m_secondField);
	            m_secondField.setText(" ");
	
	            getLayout().addComponentToRow(row, m_secondLabel);
	            getLayout().addComponentToRow(row, m_secondPrevButton);
	            getLayout().addComponentToRow(row, m_secondField);
	            getLayout().addComponentToRow(row, m_secondNextButton);      
            }
            
            getLayout().addRowDistance(Scale.calculateScaledSize(5), "in front of OK");
            
            row = getLayout().addRow("ok row");
            m_okButton = new JButton();
            m_okButton.setText(ClientLiterals.getLit("cal_ok"));
            m_okButton.setPreferredSize(new Dimension(-100, Scale.calculateScaledSize(18)));
            m_okButton.addActionListener(new DefaultActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    // The OK button re-selects the current selection and notifies the listener. It
                    // needs a selection, since showDate reads the calendar it receives without a
                    // null check.
                    showDate(m_selectedDateCalendar, true, true);
                }
            });
            m_okButton.setBackground(COL_OK);
            m_okButton.setFocusable(true);
            
            JPanel dist1 = new JPanel();
            dist1.setPreferredSize(new Dimension(3, 3));
            JPanel dist2 = new JPanel();
            dist2.setPreferredSize(new Dimension(3, 3));
            add(dist1);
            add(m_okButton);
            add(dist2);            
            getLayout().addComponentToRow(row, dist1);
            getLayout().addComponentToRow(row, m_okButton);
            getLayout().addComponentToRow(row, dist2);      
            
            // move the focus to the OK button later on
			CCSwingUtil.invokeLater(new Runnable()
			{
				@Override
				public void run() 
				{
					// The focus request runs in a later event-queue pass, after the constructor
					// has returned.
					CCFocusSetter.requestFocus(m_okButton, this);
				}
			});
            
        }
    }
    
    //============================================================================================================
    // ext calendar
    //============================================================================================================
    public void setExtcalendarid(String extcalendarid)
    {
    	// Clearing the provider buffer makes the next redraw ask the provider again for every day.
    	// The redraw shows the selection's month if there is one, otherwise the month on screen.
    	// The provider must not be null.
    	m_extCalendarId = extcalendarid;
        m_extCalendarProvider.clearBuffer();
        if (m_selectedDateCalendar != null)
        	showDate(m_selectedDateCalendar);
        else if (m_firstDayCalendar != null)
        	showDate(m_firstDayCalendar, false, false);
    }
    
    public void setExtcalendarmode(int mode)
    {
    	// Same refresh as setExtcalendarid, after the mode that decides whether days with info are
    	// disabled has changed.
    	m_extCalendarMode = mode;
        m_extCalendarProvider.clearBuffer();
        if (m_selectedDateCalendar != null)
        	showDate(m_selectedDateCalendar);
        else if (m_firstDayCalendar != null)
        	showDate(m_firstDayCalendar, false, false);
    }

    //============================================================================================================
    // time zone
    //============================================================================================================
    public void setTimezone(String timezone)
    {
        // Read when the today calendar is built on the first showDate, by the TODAY button and by
        // every redraw. A change made after the first showDate does not move the today marker.
        m_timezone = timezone;
    }

    public void setFromdate(long value)
    {
        // Takes effect on the next redraw; nothing is repainted here.
        m_fromdate = value;
    }

    public void setTodate(long value)
    {
        m_todate = value;
    }
    
    public interface IDateSelectionListener
    {
        public void dateChanged(Calendar date);
    }

    public void setListener(IDateSelectionListener listener)
    {
        m_listener = listener;
    }
    
    /**
     * Selects cal and shows its month without notifying the listener, because the change does not
     * come from the user.
     */
    public void setDate(Calendar cal)
    {
        showDate(cal, true, false);
    }

    public void showDate(Calendar cal)
    {
        showDate(cal, false, false);
    }
    
    /**
     * Clears the selection first, so no cell is highlighted, and the time fields keep their last
     * text because showDate fills them only when a selection exists.
     */
    public void showDateAndDeselect(Calendar cal)
    {
        m_selectedDateCalendar = null; /* deselect */
        showDate(cal);
    }

    /**
     * Central redraw. select true makes cal the selection by reference, and userSelection true
     * hands the selection to the listener after the grid is refilled. cal must not be null, since
     * its fields are read at once.
     */
    private void showDate(Calendar cal, boolean select, boolean userSelection)
    {
        CCSwingUtil.logLocaleInfo("DateSelection.showDate");
        if (m_todayCalendar == null)
        {
            // Built only once. In exact-time mode the current instant is normalised first, so the
            // today comparison uses the same rules as selected dates.
            m_todayCalendar = ValueManager.getCalendar(m_timezone);
            Date date = new Date();
            if (m_exactTime)
            {
                date = buildExactTime(date);
            }
            m_todayCalendar.setTime(date);
        }
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        cal.get(Calendar.DAY_OF_MONTH);

        if (m_yearButton != null)
        {
            m_yearButton.setText("" + year);
        }
        if (m_monthButton != null)
        {
            // getMonths is indexed by the 0-based Calendar.MONTH, so January maps to index 0.
            m_monthButton.setText(DateFormatSymbols.getInstance(LocalClientConfiguration.getLocaleOfLiterals())
                    .getMonths()[month]);
        }
        Calendar calFirst = ValueManager.getCalendar(m_timezone);
        if (select)
            m_selectedDateCalendar = cal;
        // Time fields are written only when there is a selection and time rows exist. The minute
        // field always exists together with the hour field, but the second field may not.
        if (m_selectedDateCalendar != null && m_hourField != null)
        {
            int hour = m_selectedDateCalendar.get(Calendar.HOUR_OF_DAY);
            m_hourField.setText("" + hour);
            int minute = m_selectedDateCalendar.get(Calendar.MINUTE);
            m_minuteField.setText("" + minute);
            if (m_secondField != null)
            {
	            int second = m_selectedDateCalendar.get(Calendar.SECOND);
	            m_secondField.setText("" + second);
            }
        }
        // calFirst takes cal's instant in m_timezone and moves to day 1 with the time of day kept.
        // It replaces m_firstDayCalendar before the highlight check below, which compares against
        // it.
        calFirst.setTime(cal.getTime());
        calFirst.set(Calendar.DAY_OF_MONTH, 1);
        m_firstDayCalendar = calFirst;
        // calculate index in calendar to start with first "day button"
        if (m_withDate)
        {
            // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so (d + 5) % 7 gives Monday 0
            // through Sunday 6. Example: a month starting on Wednesday (4) gives 9 % 7 = 2, so day
            // 1 goes into key 2, the third column.
            int dayIndex = (calFirst.get(Calendar.DAY_OF_WEEK)+5) %7;
            int daysInMonth = calFirst.getActualMaximum(Calendar.DAY_OF_MONTH);
            // Leading empty cells get -1, so presses on them do nothing; their colour follows
            // their column.
            for (int i = 0; i < dayIndex; i++)
            {
                DateButton db = m_dateButtons.get(new Integer(i));
                db.setBorder(null);
                db.setText("");
                db.setMonthDay(-1);
                db.setBackground(getColorForDayIndex(i));
                db.setEnabled(true);
            }
            for (int i = 0; i < daysInMonth; i++)
            {
                // Each day calendar keeps the time of day of cal, so range checks and provider
                // lookups use that instant and not midnight.
                Calendar dayCal = Calendar.getInstance(cal.getTimeZone());
                dayCal.setTime(calFirst.getTime());
                dayCal.set(Calendar.DAY_OF_MONTH, i+1);
                int index = i + dayIndex;
                DateButton db = m_dateButtons.get(new Integer(index));
                db.setBorder(null);
                db.setText("" + (i + 1));
                db.setForeground(Color.BLACK);
                db.setEnabled(true);
                db.setToolTipText(null);
                // The highlight matches the selection's day, month and year against the displayed
                // month. The selected colour wins, and the provider is not asked about that day,
                // so it gets no tooltip and is never disabled by ext-calendar info.
                if (m_selectedDateCalendar != null
                        && i + 1 == m_selectedDateCalendar.get(Calendar.DAY_OF_MONTH)
                        && m_firstDayCalendar.get(Calendar.MONTH) == m_selectedDateCalendar
                                .get(Calendar.MONTH)
                        && m_firstDayCalendar.get(Calendar.YEAR) == m_selectedDateCalendar
                                .get(Calendar.YEAR))
                    db.setBackground(COL_SELECTED);
                else
                {
                    if (m_extCalendarId == null)
                    {
                        db.setBackground(getColorForDayIndex(index%7));
                    }
                    else
                    {
                        // A null result paints the weekend colour. Info paints the workday colour,
                        // sets the tooltip, may disable the day, and may replace the background
                        // with its own colour.
                        ExtCalendarDayInfo ecdi = m_extCalendarProvider.getComment(m_extCalendarId, dayCal.getTime(), m_timezone);
                        Color col = COL_WORKDAY;
                        if (ecdi == null)
                            col = COL_WEEKEND;
                        db.setBackground(col);
                        if (ecdi != null)
                        {
                            db.setToolTipText(ecdi.getComment());
                            if (m_extCalendarMode == 1 || !ecdi.isSelectable())
                            {
                                db.setEnabled(false);
                            }
                            if (ecdi.getBackground() != null)
                            {
                                db.setBackground(ValueManager.decodeColor(ecdi.getBackground(), "#FFFFC0"));
                            }
                        }
                    }
                }
                // The range check comes after colouring, so out-of-range days keep their
                // background but get grey text and are disabled. It uses the cell's time of day:
                // with fromdate at noon of some day and cells at 09:00, that day is disabled.
                if (dayCal.getTime().getTime() < m_fromdate || dayCal.getTime().getTime() > m_todate) 
                {
                    db.setForeground(Color.gray);
                    db.setEnabled(false);
                }
                // Disabled cells still carry their day number, but mousePressed returns before
                // using it.
                db.setMonthDay(i + 1);
                // The today border compares year, month and day with m_todayCalendar, read in that
                // calendar's own zone.
                if ((dayCal.get(Calendar.YEAR) == m_todayCalendar.get(Calendar.YEAR)) &&
                    (dayCal.get(Calendar.MONTH) == m_todayCalendar.get(Calendar.MONTH)) &&
                    (i + 1 == m_todayCalendar.get(Calendar.DAY_OF_MONTH)))
                    db.setBorder(BORDER_TODAY);

            }
            // Trailing cells up to key 39 are cleared, and their column, and so their colour,
            // comes from i % 7.
            for (int i = dayIndex + daysInMonth; i < 40; i++)
            {
                DateButton db = m_dateButtons.get(new Integer(i));
                db.setBorder(null);
                db.setText("");
                db.setMonthDay(-1);
                db.setBackground(getColorForDayIndex(i%7));
                db.setEnabled(true);
            }
        }
        // The listener receives the selection object itself, which later presses and edits keep
        // changing.
        if (m_listener != null && userSelection)
        {
            CLog.L.log(CLog.LL_INF, "Informing listener about new selceted date: " + m_selectedDateCalendar);
            m_listener.dateChanged(m_selectedDateCalendar);
        }
    }
    
    /**
     * Returns the live selection object, or null when nothing is selected.
     */
    public Calendar getSelectedDate()
    {
    	return m_selectedDateCalendar;
    }

    /**
     * Stored only to meet the IAlignableInsideRow contract, for the surrounding row layout to
     * read.
     */
    int m_rowAlignmentY = 0;
    public int getRowAlignmentY()
    {
        return m_rowAlignmentY;
    }
    public void setRowAlignmentY(int value)
    {
        m_rowAlignmentY = value;
    }

    /**
     * Also registers the listener on each child present at call time. The constructor has added
     * every child before outside code can call this, so a press anywhere in the widget reaches the
     * listener. DateButton's own press handler is a separate listener.
     */
    @Override
    public synchronized void addMouseListener(MouseListener l)
    {
        super.addMouseListener(l);
        for (Component comp : getComponents())
        {
            comp.addMouseListener(l);
        }
    }

    @Override
    public synchronized void removeMouseListener(MouseListener l)
    {
        // Removes the listener from the same children that addMouseListener reached.
        super.removeMouseListener(l);
        for (Component comp : getComponents())
        {
            comp.removeMouseListener(l);
        }
    }
    
	/**
	 * Background color for a position within the week (0 = Monday).
	 */
	private Color getColorForDayIndex(int i)
	{
	    // Columns 5 and 6 are Saturday and Sunday in the Monday-first grid; for trailing cells
	    // showDate passes i % 7 to stay within 0..6.
	    if (i >= 5)
	        return COL_WEEKEND;
	    else
	        return COL_WORKDAY;
	}
	
    /**
     * Always uses the date format with the short mask, whatever time rows exist. It is used only
     * when a first selection is cloned from the displayed month.
     */
    private Date cutExactTime(Date date) 
    {
        String format = "date";
        String formatmask = "short";
        return FieldValueManager.buildExactTime(date, m_timezone, format, formatmask, m_exactTimeHHMMSSMMM);
    }
    
    /**
     * The format becomes "datetime" when time rows exist, and the mask becomes "medium" when
     * seconds are shown. Example: withTime true and withSeconds false give "datetime" with
     * "short".
     */
    private Date buildExactTime(Date date) 
    {
        String format = "date";
        if (m_withTime)
        {
            format = "datetime";
        }
        String formatmask = "short";
        if (m_withSeconds)
        {
            formatmask = "medium";
        }
        return FieldValueManager.buildExactTime(date, m_timezone, format, formatmask, m_exactTimeHHMMSSMMM);
    }
    
    /**
     * Writes the typed hour straight into the selection with no redraw and no listener call.
     * Without a selection the field text is cleared.
     */
    private void updateSelectedHour(int value)
    {
        if (m_selectedDateCalendar != null)
        {
            m_selectedDateCalendar.set(Calendar.HOUR_OF_DAY, value);
        }
        else
        {
            m_hourField.setText("");
        }
    }
    
    /**
     * Same as updateSelectedHour, for the minute field.
     */
    private void updateSelectedMinute(int value)
    {
        if (m_selectedDateCalendar != null)
        {
            m_selectedDateCalendar.set(Calendar.MINUTE, value);
        }
        else
        {
            m_minuteField.setText("");
        }
    }
    
    /**
     * Same as updateSelectedHour, for the second field, which exists only when seconds were
     * requested.
     */
    private void updateSelectedSecond(int value)
    {
        if (m_selectedDateCalendar != null)
        {
            m_selectedDateCalendar.set(Calendar.SECOND, value);
        }
        else
        {
            m_secondField.setText("");
        }
    } 
    

}
