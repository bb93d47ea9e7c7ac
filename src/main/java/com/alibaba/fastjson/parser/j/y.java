/*
 * Converts a parsed JSON value into a java.sql.Date, or into a java.sql.Timestamp when flag a is
 * set, by having cast hand off to h. Both methods accept a java.util.Date, a BigDecimal or other
 * Number read as epoch milliseconds, or a String. A String is tried first as ISO-8601 through a
 * JSONScanner, then with the parser's DateFormat, and last as a plain long. The scanner is closed
 * on every path.
 */
package com.alibaba.fastjson.parser.j;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.JSONScanner;
import com.alibaba.fastjson.parser.deserializer.AbstractDateDeserializer;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;
import com.alibaba.fastjson.util.TypeUtils;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;

public class y extends AbstractDateDeserializer implements ObjectDeserializer {
	/**
	 * Shared instance whose cast produces java.sql.Date values.
	 */
	public static final y b = new y();

	/**
	 * Shared instance whose cast produces java.sql.Timestamp values.
	 */
	public static final y c = new y(true);

	// true: values are converted to java.sql.Timestamp instead of java.sql.Date
	private boolean       a = false;

	public y(){

	}

	// The argument is not read; this constructor always selects Timestamp results
	public y(boolean timestamp){
		this.a = true;
	}

	@Override
	public int getFastMatchToken() {
		return 2;
	}

	@Override
	@SuppressWarnings("unchecked")
	protected <T> T cast(DefaultJSONParser parser, Type type, Object fieldName, Object value) {
		if (a) {
			return h(parser, type, fieldName, value);
		}

		// A null input gives a null result rather than an error.
		if (value == null) {
			return null;
		}

		if (value instanceof java.util.Date) {
			return (T) new java.sql.Date(((java.util.Date) value).getTime());
		}

		// BigDecimal is tested before the general Number case, so it is converted through
		// TypeUtils.longValue rather than Number.longValue.
		if (value instanceof BigDecimal) {
			return (T) new java.sql.Date(TypeUtils.longValue((BigDecimal) value));
		}

		if (value instanceof Number) {
			return (T) new java.sql.Date(((Number) value).longValue());
		}

		if (value instanceof String) {
			String strVal = (String) value;
			// An empty string yields null instead of going to the scanner.
			if (strVal.length() == 0) {
				return null;
			}

			JSONScanner scanner = new JSONScanner(strVal);
			try {
				if (scanner.scanISO8601DateIfMatch()) {
					Calendar calendar = scanner.getCalendar();
					return (T) new java.sql.Date(calendar.getTimeInMillis());
				}

				DateFormat dateFormat = parser.getDateFormat();
				try {
					java.util.Date date = dateFormat.parse(strVal);
					return (T) new java.sql.Date(date.getTime());
				} catch (ParseException ex) {
					// When the date format cannot parse the text, it is read as epoch
					// milliseconds, so "0" gives the epoch. Non-numeric text makes Long.parseLong
					// throw NumberFormatException.
					return (T) new java.sql.Date(Long.parseLong(strVal));

				}
			} finally {
				// Runs on success, on return and on exception alike.
				scanner.close();
			}
		}

		// Any other input type, such as a Boolean, ends here with the value in the message.
		throw new JSONException("parse error : " + value);
	}

	protected <T> T h(DefaultJSONParser parser, Type type, Object fieldName, Object value) {
		if (value == null) {
			return null;
		}

		if (value instanceof java.util.Date) {
			return (T) new java.sql.Timestamp(((java.util.Date) value).getTime());
		}

		if (value instanceof BigDecimal) {
			return (T) new java.sql.Timestamp(TypeUtils.longValue((BigDecimal) value));
		}

		if (value instanceof Number) {
			return (T) new java.sql.Timestamp(((Number) value).longValue());
		}

		if (value instanceof String) {
			String strVal = (String) value;
			if (strVal.length() == 0) {
				return null;
			}

			JSONScanner scanner = new JSONScanner(strVal);
			try {
				// This path tests the scanner with scanISO8601DateIfMatch(false), where cast uses the no-argument form.
				if (scanner.scanISO8601DateIfMatch(false)) {
					Calendar calendar = scanner.getCalendar();
					return (T) new java.sql.Timestamp(calendar.getTimeInMillis());
				}

				DateFormat dateFormat = parser.getDateFormat();
				try {
					java.util.Date date = dateFormat.parse(strVal);
					return (T) new java.sql.Timestamp(date.getTime());
				} catch (ParseException ex) {
					return (T) new java.sql.Timestamp(Long.parseLong(strVal));
				}
			} finally {
				scanner.close();
			}
		}

		throw new JSONException("parse error");
	}
}
