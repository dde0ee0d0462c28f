/*
 * Supplies per-day calendar information to date selection controls, fetching it from the server
 * one month at a time. getComment normalises the requested day to midnight and looks it up in a
 * per-calendar buffer. On a miss it marks the whole month as requested, asks the server, and lets
 * CalendarParser fill the buffer from the reply's day elements. clearBuffer drops all buffered
 * calendars, so the next lookup asks the server again.
 */
package org.daltenia.client.page;

import java.io.StringReader;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.parsers.SAXParser;

import org.daltenia.client.comm.http.DataTransfer;
import org.daltenia.client.controls.impl.DateSelection;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.parse.SAXParserCreator;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class Page_ExtCalendar implements DateSelection.IExtCalendarProvider
{

	Page m_owner;

	public Page_ExtCalendar(Page owner)
	{
		m_owner = owner;
	}

	public void clearBuffer()
	{
		m_buffer.clear();
	}

	public DateSelection.ExtCalendarDayInfo getComment(String calendarId, Date day, String timeZone)
	{
		Calendar cal;
		if (timeZone == null)
			cal = Calendar.getInstance();
		else
			cal = Calendar.getInstance(TimeZone.getTimeZone(timeZone));
		// Zeroing the time fields makes every time on one day map to the same key: midnight in the
		// given zone, or in the default zone when none is given.
		cal.setTime(day);
		cal.set(Calendar.MILLISECOND, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		day = cal.getTime();
		CalendarBuffer cb = getCalendarBuffer(calendarId);
		if (!cb.containsKey(day.getTime()))
		{
			try
			{
				// mark all days of the month as requested, so the server is asked once per month
				int currentMonth = cal.get(Calendar.MONTH);
				// Setting a day past the month's end rolls the calendar into the next month, which
				// stops the loop; in April, i=31 gives 1 May and the loop breaks after 30 entries.
				// The null entries make containsKey true, so a failed or empty server reply is not
				// retried for that month.
				for (int i = 1; i <= 31; i++)
				{
					cal.set(Calendar.DAY_OF_MONTH, i);
					if (cal.get(Calendar.MONTH) != currentMonth)
						break;
					cb.put(cal.getTimeInMillis(), null);
				}
				String url = "info.ccextcalendar?CALENDARID=" + URLEncoder.encode(calendarId, "UTF-8") + "&DATE=" + day.getTime() + "&TIMEZONE="
						+ (timeZone != null ? URLEncoder.encode(timeZone, "UTF-8") : "null");
				url = m_owner.convertWebappReferenceToURL(url);
				CLog.L.log(CLog.LL_INF, "Picking date information from server");
				DataTransfer dt = new DataTransfer(null, m_owner.getJSessionId(), m_owner.getCcSessionCheckId());
				dt.readXMLFromURL(url);
				String xml = dt.getResponse();
				SAXParser parser = SAXParserCreator.createSAXParser();
				InputSource is = new InputSource(new StringReader(xml));
				CalendarParser cp = new CalendarParser(cb);
				parser.parse(is, cp);
			}
			catch (Throwable t)
			{
				CLog.L.log(CLog.LL_ERR, "Error when picking extcalendar information from server", t);
			}

		}
		// Yields null for days the server sent nothing for; a lookup only hits when the server's
		// date value equals this midnight value.
		return cb.get(day.getTime());
	}

	class CalendarParser extends DefaultHandler
	{
		CalendarBuffer i_buffer;

		public CalendarParser(CalendarBuffer buffer)
		{
			i_buffer = buffer;
		}

		@Override
		public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException
		{
			if ("day".equals(name))
			{
				// A missing date falls back to 0, and missing selectable or warningonselection
				// attributes fall back to true.
				long date = ValueManager.decodeLong(attributes.getValue("date"), 0l);
				String comment = attributes.getValue("comment");
				boolean selectable = ValueManager.decodeBoolean(attributes.getValue("selectable"), true);
				String background = attributes.getValue("background");
				boolean warningOnSelection = ValueManager.decodeBoolean(attributes.getValue("warningonselection"), true);
				i_buffer.put(date, new DateSelection.ExtCalendarDayInfo(comment, selectable, background, warningOnSelection));
			}
		}
	}

	class CalendarBuffer extends HashMap<Long, DateSelection.ExtCalendarDayInfo>
	{

	}

	Map<String, CalendarBuffer> m_buffer = new HashMap<String, CalendarBuffer>();

	private CalendarBuffer getCalendarBuffer(String calendarId)
	{
		CalendarBuffer result = m_buffer.get(calendarId);
		if (result == null)
		{
			result = new CalendarBuffer();
			m_buffer.put(calendarId, result);
		}
		return result;
	}
}
