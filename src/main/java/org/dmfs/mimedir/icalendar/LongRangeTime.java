package org.dmfs.mimedir.icalendar;

import android.text.format.Time;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * A {@link Time} that also handles dates from January 19th 2038 on. Dates before January 18th 2038 are handled by the superclass, later ones are
 * computed with a {@link Calendar}.
 */
public class LongRangeTime extends Time
{

	public LongRangeTime()
	{
		super();
	}

	public LongRangeTime(String timezoneId)
	{
		super(timezoneId);
	}

	@Override
	public void set(long millis)
	{
		// 2147483647000 is the largest signed 32-bit seconds value in milliseconds. Anything at or
		// below it is left to Time; anything later is split into fields with Calendar.
		if (millis <= 2147483647000L)
		{
			super.set(millis);
		}
		else
		{
			// we take care of this
			Calendar c = Calendar.getInstance(TimeZone.getTimeZone(timezone));
			c.setTimeInMillis(millis);
			year = c.get(Calendar.YEAR);
			month = c.get(Calendar.MONTH);
			monthDay = c.get(Calendar.DAY_OF_MONTH);
			hour = c.get(Calendar.HOUR_OF_DAY);
			minute = c.get(Calendar.MINUTE);
			second = c.get(Calendar.SECOND);
			// Time counts week days and year days from 0, Calendar from 1
			weekDay = c.get(Calendar.DAY_OF_WEEK) - 1;
			yearDay = c.get(Calendar.DAY_OF_YEAR) - 1;
		}
	}

	@Override
	public long toMillis(boolean ignoreDaylightSavings)
	{
		// Tests the wall-clock fields rather than the instant, so every time of day from January
		// 18th 2038 on takes the Calendar path: west of UTC the limit of set() falls on the 18th.
		if (year < 2038 || (year == 2038 && month == 0 && monthDay < 18))
		{
			return super.toMillis(ignoreDaylightSavings);
		}
		else
		{
			// set a time calendar and query
			Calendar c = Calendar.getInstance(TimeZone.getTimeZone(timezone));
			// Lenient mode lets out-of-range fields roll over, e.g. monthDay 32 of January becomes
			// February 1st, which normalize depends on.
			c.setLenient(true);
			c.set(year, month, monthDay, hour, minute, second);
			c.set(Calendar.MILLISECOND, 0);
			return c.getTimeInMillis();
		}
	}

	@Override
	public void switchTimezone(String timezone)
	{
		if (year < 2038 || (year == 2038 && month == 0 && monthDay < 18))
		{
			super.switchTimezone(timezone);
		}
		else
		{
			// The instant is read while the old zone is still set and the fields are refilled for
			// the new one. Swapping these steps would shift the instant.
			long timemillis = toMillis(false);
			this.timezone = timezone;
			set(timemillis);
		}
	}

	@Override
	public long normalize(boolean ignore_isdst)
	{
		if (year < 2038 || (year == 2038 && month == 0 && monthDay < 18))
		{
			return super.normalize(ignore_isdst);
		}
		else
		{
			long timemillis = toMillis(false);
			set(timemillis);
			return timemillis;
		}
	}

	@Override
	public boolean parse(String rfc822Date)
	{
		int pos;
		// Cuts everything from the first '/', so "20380120T000000Z/P1D" is parsed as
		// "20380120T000000Z".
		if ((pos = rfc822Date.indexOf('/')) >= 0)
		{
			rfc822Date = rfc822Date.substring(0, pos);
		}

		return super.parse(rfc822Date);
	}
}
