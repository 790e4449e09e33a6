/*
 * Fetches horoscope content for each zodiac sign (day, week, year and love horoscopes, sign
 * information and a daily tarot card). It serves content from local persistence controllers when a
 * current record exists and otherwise requests XML from a remote endpoint. Each public request
 * method snaps a Calendar to the period it caches by, purges outdated rows once per process
 * through the shared entriesDeleted flags, and then either answers the callback at once from the
 * database or calls a requestNew* method. That method builds the URL in requestHoroscopeData. Its
 * response listener parses the XML for every sign, stores each valid record and hands the
 * requested sign's record to the callback. Parse failures are logged and shown through one shared
 * error dialog held in currentDialog.
 */
package com.cyrolio.astrowoche.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.cyrolio.android.util.DateUtils;
import com.cyrolio.android.util.RemoteContentUtils;
import com.cyrolio.android.util.StringUtils;
import com.cyrolio.astrowoche.R;
import com.cyrolio.astrowoche.model.DayHoroscope;
import com.cyrolio.astrowoche.model.LoveHoroscope;
import com.cyrolio.astrowoche.model.Sign;
import com.cyrolio.astrowoche.model.SignInfo;
import com.cyrolio.astrowoche.model.TarotCard;
import com.cyrolio.astrowoche.model.TarotMappingEntry;
import com.cyrolio.astrowoche.model.WeekHoroscope;
import com.cyrolio.astrowoche.model.YearHoroscope;
import com.cyrolio.astrowoche.persistence.DayHoroscopePersistenceController;
import com.cyrolio.astrowoche.persistence.LoveHoroscopePersistenceController;
import com.cyrolio.astrowoche.persistence.SignInfoPersistenceController;
import com.cyrolio.astrowoche.persistence.TarotMappingEntryPersistenceController;
import com.cyrolio.astrowoche.persistence.WeekHoroscopePersistenceController;
import com.cyrolio.astrowoche.persistence.YearHoroscopePersistenceController;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Static-only helper: all state lives in static fields, so every caller in the process shares it.
 */
@SuppressWarnings("SameParameterValue")
public class HoroscopeContentUtils {
	
	private static final String TAG = HoroscopeContentUtils.class.getName();
	/**
	 * Sent with the username string resource as the credential pair that requestHoroscopeData
	 * passes to RemoteContentUtils on every request.
	 */
	private static final String URL_HOROSCOPE_AUTH_PASSWORD = "PASSWORD_PLACEHOLDER";
	/**
	 * Markup fragments stripped from the sign key at the start of each love-text chunk, so the
	 * remaining key can be matched by Sign.getSignFor.
	 */
	private static final String[] LOVE_HOROSCOPE_XML_CMS_CODES = new String[] { "&lt;css_b&gt;", "&lt;/css_b&gt;" };
	/**
	 * The single error dialog on screen. While it is non-null, showErrorDataDialog does nothing,
	 * so a response that fails for all signs still shows only one dialog.
	 */
	private static AlertDialog currentDialog = null;
	/**
	 * One once-per-process purge flag per HoroscopeType, indexed by ordinal. The array length must
	 * match the enum's six constants; adding a type without a slot makes the ordinal lookup throw
	 * ArrayIndexOutOfBoundsException. Because the flags are static they stay set until the process
	 * ends, so each type's old rows are purged only on its first request.
	 */
	private static boolean[] entriesDeleted = new boolean[] { false, false, false, false, false, false }; 

	/**
	 * Throwing here blocks instantiation even through reflection.
	 */
	private HoroscopeContentUtils() {
		throw new RuntimeException();
	}

	/**
	 * Delivers today's day horoscope for sign. It answers synchronously from the database when the
	 * record is stored, otherwise asynchronously once the remote day response has been parsed and
	 * stored. The callback receives null when parsing produced no valid record for the sign.
	 */
	public static void requestDayHoroscopeData(final Context context, final Sign sign, final DayHoroscopeCallback callback) {
		// Runs the once-per-process day purge, with today's snapped date as the cutoff argument,
		// before the lookup.
		deleteOldDayHoroscopeData(context);

		DayHoroscopePersistenceController dayPersistenceController = new DayHoroscopePersistenceController(context);
		Calendar cal = Calendar.getInstance(AstrowocheUtils.getDefaultLocale());
		// set to today
		DateUtils.snapToDay(cal);
		Date date = cal.getTime();
		DayHoroscope dayHoroscope = dayPersistenceController.getHoroscopeForDateAndSign(date, sign);
		if (dayHoroscope == null) {
			Log.d(TAG, "day-horoscope not in db, parse new");
			// cal still holds today's date, which requestHoroscopeData turns into the
			// day-month-year parameter. false keeps existing sign-info rows instead of replacing
			// them.
			requestNewDayHoroscopeData(context, sign, cal, false, callback);
		} else {
			Log.v(TAG, "day-horoscope already in db");
			callback.onHavingHoroscope(dayHoroscope); 
		}
	}
	
	/**
	 * Week horoscopes are keyed by the snapped start of the current Monday-based week.
	 */
	public static void requestWeekHoroscopeData(final Context context, final Sign sign, final WeekHoroscopeCallback callback) {
		WeekHoroscopePersistenceController weekHoroscopePersistenceController = new WeekHoroscopePersistenceController(context);
		Calendar cal = Calendar.getInstance(AstrowocheUtils.getDefaultLocale());
		// Monday must be set before snapping, so that both the week start and the WEEK_OF_YEAR
		// later used for the request parameter follow a Monday-based week.
		cal.setFirstDayOfWeek(Calendar.MONDAY);
		// set to start of current week
		DateUtils.snapToWeek(cal);
		Date date = cal.getTime();
		Log.v(TAG, String.format("request week-horoscope for %s", new SimpleDateFormat(context.getString(R.string.log_date_format)).format(date)));
		
		if (!entriesDeleted[HoroscopeType.WEEK.ordinal()]) {
			weekHoroscopePersistenceController.deleteOldWeekHoroscopes(date);
			entriesDeleted[HoroscopeType.WEEK.ordinal()] = true;
		}
		
		WeekHoroscope weekHoroscope = weekHoroscopePersistenceController.getHoroscopeForDateAndSign(date, sign);
		if (weekHoroscope == null) {
			Log.d(TAG, "week-horoscope not in db, parse new");
			// cal stays on the week start, so the request parameter is that week's number plus the
			// week-based year from getWeekYear.
			requestNewWeekHoroscopeData(context, sign, cal, callback);
		} else {
			Log.v(TAG, "week-horoscope already in db");
			callback.onHavingHoroscope(weekHoroscope); 
		}
	}
	
	/**
	 * Looks up by the snapped start of the current year. A stored record is delivered at once; if
	 * it is stale, a replacement is fetched in overwrite mode. The callback can therefore fire
	 * twice: first with the stored record, then with the fresh one when the response arrives.
	 */
	public static void requestYearHoroscopeData(final Context context, final Sign sign, final YearHoroscopeCallback callback) {
		YearHoroscopePersistenceController yearHoroscopePersistenceController = new YearHoroscopePersistenceController(context);
		Calendar cal = Calendar.getInstance(AstrowocheUtils.getDefaultLocale());
		// Day of year is captured before snapping so the calendar can be moved back to today for
		// the request.
		int day = cal.get(Calendar.DAY_OF_YEAR);
		// set to current year
		DateUtils.snapToYear(cal);
		
		Date date = cal.getTime();
		Log.v(TAG, String.format("request year-horoscope for %s", new SimpleDateFormat(context.getString(R.string.log_date_format)).format(date)));
		
		if (!entriesDeleted[HoroscopeType.YEAR.ordinal()]) {
			yearHoroscopePersistenceController.deleteOldYearHoroscopes(date);
			entriesDeleted[HoroscopeType.YEAR.ordinal()] = true;
		}
		
		YearHoroscope yearHoroscope = yearHoroscopePersistenceController.getHoroscopeForDateAndSign(date, sign);
		
		if (yearHoroscope == null) {
			Log.d(TAG, "year-horoscope not in db, parse new");
			// Restores today within the same year before requesting; only the YEAR field reaches
			// the year endpoint's parameter.
			cal.set(Calendar.DAY_OF_YEAR, day);
			requestNewYearHoroscopeData(context, sign, cal, false, callback);
		} else {
			Log.v(TAG, "year-horoscope already in db");
			Date savedDate = yearHoroscope.getDate();
			
			Calendar monthCal = Calendar.getInstance(AstrowocheUtils.getDefaultLocale());
			DateUtils.snapToMonth(monthCal);
			
			Date monthDate = monthCal.getTime();
			SimpleDateFormat df = new SimpleDateFormat(context.getString(R.string.log_date_format));
			Log.v(TAG, String.format("saved date / month-date: %s / %s", df.format(savedDate), df.format(monthDate)));
			//noinspection ConstantConditions
			if (savedDate.compareTo(monthDate) < 0) {
				Log.v(TAG, "saved date too old");
				cal.set(Calendar.DAY_OF_YEAR, day);
				// true makes the parser replace the stored year rows instead of skipping signs
				// that already have one.
				requestNewYearHoroscopeData(context, sign, cal, true, callback);
			}
			
			// Runs even when a refresh was started, so the stale record is shown while the new one
			// loads.
			callback.onHavingHoroscope(yearHoroscope); 
		}
	}
	
	/**
	 * Same stored-or-fetch pattern as the year horoscope, except that sign info arrives inside the
	 * day horoscope response, so the fetch goes to the day endpoint.
	 */
	public static void requestSignInfoData(final Context context, final Sign sign, final SignInfoCallback callback) {
		deleteOldSignInfoData(context);

		SignInfoPersistenceController signInfoPersistenceController = new SignInfoPersistenceController(context);
		Calendar cal = Calendar.getInstance(AstrowocheUtils.getDefaultLocale());
		int day = cal.get(Calendar.DAY_OF_YEAR);
		DateUtils.snapToYear(cal);
		Date date = cal.getTime();
		
		SignInfo signInfo = signInfoPersistenceController.getSignInfoForMinDateAndSign(date, sign);
		if (signInfo == null) {
			Log.d(TAG, "sign-info not in db, parse new");
			// This restore matters here: the day endpoint's parameter is built from day, month and
			// year, so without it the request would use the year-snapped date instead of today.
			cal.set(Calendar.DAY_OF_YEAR, day);
			requestNewSignInfo(context, sign, cal, false, callback);
		} else {
			Log.v(TAG, "sign-info already in db");
			Date savedDate = signInfo.getDate();
			
			Calendar monthCal = Calendar.getInstance(AstrowocheUtils.getDefaultLocale());
			DateUtils.snapToMonth(monthCal);
			
			Date monthDate = monthCal.getTime();
			SimpleDateFormat df = new SimpleDateFormat(context.getString(R.string.log_date_format));
			Log.v(TAG, String.format("saved date / month-date: %s / %s", df.format(savedDate), df.format(monthDate)));
			//noinspection ConstantConditions
			if (savedDate.compareTo(monthDate) < 0) {
				Log.v(TAG, "saved date too old");
				cal.set(Calendar.DAY_OF_YEAR, day);
				// Overwrite mode makes the parser call insertSignInfoAndDeleteOld for each valid
				// sign info.
				requestNewSignInfo(context, sign, cal, true, callback);
			}
			
			callback.onHavingHoroscope(signInfo); 
		}
	}
	
	/**
	 * Follows the week pattern. Records are keyed by the Monday-based week start and purged once
	 * per process; when missing, they are fetched from the love endpoint with the week number and
	 * week-based year.
	 */
	public static void requestLoveHoroscopeData(final Context context, final Sign sign, final LoveHoroscopeCallback callback) {
		LoveHoroscopePersistenceController loveHoroscopePersistenceController = new LoveHoroscopePersistenceController(context);
		Calendar cal = Calendar.getInstance(AstrowocheUtils.getDefaultLocale());
		cal.setFirstDayOfWeek(Calendar.MONDAY);
		// set to start of current week
		DateUtils.snapToWeek(cal);
		Date date = cal.getTime();
		Log.v(TAG, String.format("request love-horoscope for %s", new SimpleDateFormat(context.getString(R.string.log_date_format)).format(date)));
		
		if (!entriesDeleted[HoroscopeType.LOVE.ordinal()]) {
			loveHoroscopePersistenceController.deleteOldLoveHoroscopes(date);
			entriesDeleted[HoroscopeType.LOVE.ordinal()] = true;
		}
		
		LoveHoroscope loveHoroscope = loveHoroscopePersistenceController.getHoroscopeForDateAndSign(date, sign);
		if (loveHoroscope == null) {
			Log.d(TAG, "love-horoscope not in db, parse new");
			requestNewLoveHoroscopeData(context, sign, cal, callback);
		} else {
			Log.v(TAG, "love-horoscope already in db");
			callback.onHavingHoroscope(loveHoroscope); 
		}
	}
	
	/**
	 * Only a mapping from sign and date to a card position is stored; TarotUtils turns the
	 * position into a TarotCard on every read.
	 */
	public static void requestTarotCardForSign(final Context context, final Sign sign, final TarotCallback callback) {
		TarotMappingEntryPersistenceController tarotMappingEntryPersistenceController = new TarotMappingEntryPersistenceController(context);
		Calendar cal = Calendar.getInstance(AstrowocheUtils.getDefaultLocale());
		// set to today
		DateUtils.snapToDay(cal);
		Date date = cal.getTime();
		Log.v(TAG, String.format("get tarot-mapping-entry for %s", new SimpleDateFormat(context.getString(R.string.log_date_format)).format(date)));
		
		if (!entriesDeleted[HoroscopeType.TAROR_CARD.ordinal()]) {
			tarotMappingEntryPersistenceController.deleteOldTarotMappingEntries(date);
			entriesDeleted[HoroscopeType.TAROR_CARD.ordinal()] = true;
		}
		
		TarotMappingEntry tarotMappingEntry = tarotMappingEntryPersistenceController.getTarotMappingEntryForMinDateAndSign(date, sign);
		if (tarotMappingEntry == null) {
			Log.d(TAG, "tarot-mapping-entry not in db, parse new");
			// If the response yields no valid mapping for this sign, the callback is never called.
			requestNewTarotCard(context, sign, cal, callback);
		} else {
			Log.v(TAG, "tarot-mapping-entry already in db");
			TarotCard tarotCard = TarotUtils.getTarotCard(context, tarotMappingEntry.getTarotPosition());
			callback.onHavingTarotCard(tarotCard);
		}
	}
	
	/**
	 * Warms the cache. One day response holds every sign's day horoscope and sign info, so
	 * fetching for the sign at position 0 stores all of them. callback may be null; both the
	 * cached branch and requestNewDayHoroscopeData check for that.
	 */
	public static void prefetchData(final Context context, final DayHoroscopeCallback callback) {
		Log.d(TAG, "prefetch data");
		// Both purges run here because the day response that may follow writes day horoscopes as
		// well as sign infos.
		deleteOldDayHoroscopeData(context);
		deleteOldSignInfoData(context);
		
		DayHoroscopePersistenceController dayPersistenceController = new DayHoroscopePersistenceController(context);
		Calendar cal = Calendar.getInstance(AstrowocheUtils.getDefaultLocale());

		DateUtils.snapToDay(cal);
		Date date = cal.getTime();
		Log.v(TAG, String.format("get day-horoscopes for %s", new SimpleDateFormat(context.getString(R.string.log_date_format)).format(date)));

		if (!entriesDeleted[HoroscopeType.DAY.ordinal()]) {
			dayPersistenceController.deleteOldDayHoroscopes(date);
			entriesDeleted[HoroscopeType.DAY.ordinal()] = true;
		}
		
		DayHoroscope dayHoroscope = dayPersistenceController.getHoroscopeForDateAndSign(date, Sign.getSignFor(context, 0));
		if (dayHoroscope == null) {
			Log.d(TAG, "day-horoscope not in db, parse new");
			// false keeps existing sign-info rows for each sign rather than replacing them.
			requestNewDayHoroscopeData(context, Sign.getSignFor(context, 0), cal, false, callback);
		} else {
			if (callback != null) {
				callback.onHavingHoroscope(dayHoroscope); 
			}
		}
	}
	
	/**
	 * Evaluating as STRING yields the string value of the first matching node in document order,
	 * or an empty string when nothing matches. Callers therefore see missing elements as empty
	 * text, never null, which the getCleaned checks treat as invalid.
	 */
	private static String getXmlValue(final String path, final Document doc, final XPath xpath) throws XPathExpressionException {
		XPathExpression expr = xpath.compile(path);
		String value = (String)expr.evaluate(doc, XPathConstants.STRING);
		Log.v(TAG, String.format("xml-path: %s\n-> %s", path, value));
		return value;
	}
	
	/**
	 * Builds the date the day XML refers to from the tag, monat and jahr attributes of the first
	 * element carrying each. If any attribute is missing or not a number, parseInt throws and the
	 * calendar stays on the current moment; snapToDay runs in both cases.
	 */
	private static Calendar getDayCalFromXml(final Document doc, final XPath xpath) throws XPathExpressionException {
		final String path = "//*/@tag";
		String str = getXmlValue(path, doc, xpath);

		Calendar cal = Calendar.getInstance(AstrowocheUtils.getDefaultLocale());
		try {
			// All three values are parsed before any field is set, so a bad month or year also
			// leaves the day unchanged instead of mixing XML values with current ones.
			int day = Integer.parseInt(str);
			int month = Integer.parseInt(getXmlValue("//*/@monat", doc, xpath));
			int year = Integer.parseInt(getXmlValue("//*/@jahr", doc, xpath));
			
			cal.set(Calendar.DAY_OF_MONTH, day);
			// XML months run from 1 to 12 while Calendar.MONTH is zero-based: monat 3 becomes 2,
			// which is Calendar.MARCH.
			cal.set(Calendar.MONTH, month - 1);
			cal.set(Calendar.YEAR, year);
		} catch (NumberFormatException e) {
			Log.e(TAG, "error", e);
		}
		
		DateUtils.snapToDay(cal);
		return cal;
	}
	
	private static String getBasicDayXmlValue(final String name, final Sign sign, final Document doc, final XPath xpath) throws XPathExpressionException {
		// Selects the text of the named child under the horoscope element whose sternzeichen
		// attribute equals the sign's internal name, inside the tageshoroskop root.
		String path = String.format(Locale.getDefault(), "//tageshoroskop/horoskop[@sternzeichen='%s']/%s/text()", sign.getInternalName(), name); 
		return getXmlValue(path, doc, xpath);
	}
	
	private static String getBasicWeekXmlValue(final String name, final Sign sign, final Document doc, final XPath xpath) throws XPathExpressionException {
		String path = String.format(Locale.getDefault(), "//wochenhoroskop/horoskop[@sternzeichen='%s']/%s/text()", sign.getInternalName(), name); 
		return getXmlValue(path, doc, xpath);					
	}
	
	private static String getBasicYearXmlValue(final String name, final Sign sign, final Document doc, final XPath xpath) throws XPathExpressionException {
		String path = String.format(Locale.getDefault(), "//jahreshoroskop/horoskop[@sternzeichen='%s']/%s/text()", sign.getInternalName(), name); 
		return getXmlValue(path, doc, xpath);					
	}
	
	private static String getBasicSignInfoXmlValue(final String name, final Sign sign, final Document doc, final XPath xpath) throws XPathExpressionException {
		// Sign info lives inside the day document: a sternzeichen element named after the same
		// sign, nested in that sign's horoscope element.
		String path = String.format(Locale.getDefault(), "//tageshoroskop/horoskop[@sternzeichen='%s']/sternzeichen[@name='%s']/%s/text()", sign.getInternalName(), sign.getInternalName(), name); 
		return getXmlValue(path, doc, xpath);					
	}
	
	private static String getBasicLoveXmlValue(final String name, final Sign sign, final Document doc, final XPath xpath) throws XPathExpressionException {
		String path = String.format(Locale.getDefault(), "//liebeshoroskop/horoskop[@sternzeichen='%s']/%s/text()", sign.getInternalName(), name); 
		return getXmlValue(path, doc, xpath);
	}
	
	private static String getBasicTarotXmlValue(final String name, final Sign sign, final Document doc, final XPath xpath) throws XPathExpressionException {
		// The card child's text is a card name, which getTarotCardFromXml resolves through
		// TarotUtils.
		String path = String.format(Locale.getDefault(), "//tarottageskarte/horoskop[@sternzeichen='%s']/%s/text()", sign.getInternalName(), name); 
		return getXmlValue(path, doc, xpath);
	}
	
	/**
	 * Cancelling fires the cancel listener, which also clears currentDialog; clearing the field
	 * here as well keeps it null whichever runs first.
	 */
	private static void closeDialog() {
		if (currentDialog != null) {
			currentDialog.cancel();
			currentDialog = null;
		}
	}
	
	/**
	 * Shows at most one error dialog at a time; calls made while one is open do nothing.
	 */
	private static void showErrorDataDialog(final Context context) {
		if (currentDialog == null) {
			AlertDialog.Builder currentDialogBuilder = new AlertDialog.Builder(context)
				.setTitle(R.string.horoscope_data_title_error_data)
				.setMessage(R.string.horoscope_data_msg_error_data)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						closeDialog();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Covers cancels that do not go through closeDialog, such as the back key,
						// so the next error can show a dialog again.
						currentDialog = null;
					}
				});
			currentDialog = currentDialogBuilder.create();
			// show() can throw when the context cannot host a window, for example a finished
			// Activity; the exception is only logged.
			try {
				currentDialog.show();
			} catch (Exception e) {
				Log.e(TAG, "error", e);
			}
		}
	}
	
	/**
	 * Validity filter. Each getCleaned method returns its argument only when every required text
	 * is non-empty, and null otherwise. A null record is not stored and reaches the callback as
	 * null.
	 */
	private static DayHoroscope getCleanedDayHoroscope(final DayHoroscope dayHoroscope) {
		return StringUtils.isEmpty(dayHoroscope.getIntro()) || StringUtils.isEmpty(dayHoroscope.getMorningText()) || StringUtils.isEmpty(dayHoroscope.getNoonText()) || StringUtils.isEmpty(dayHoroscope.getEveningText()) ? null : dayHoroscope;
	}
	
	private static WeekHoroscope getCleanedWeekHoroscope(final WeekHoroscope weekHoroscope) {
		return StringUtils.isEmpty(weekHoroscope.getHeadline()) || StringUtils.isEmpty(weekHoroscope.getIntro()) || StringUtils.isEmpty(weekHoroscope.getText()) || StringUtils.isEmpty(weekHoroscope.getAdvice()) || StringUtils.isEmpty(weekHoroscope.getMotto()) || StringUtils.isEmpty(weekHoroscope.getAuthor()) ? null : weekHoroscope; 
	}
	
	private static YearHoroscope getCleanedYearHoroscope(final YearHoroscope yearHoroscope) {
		return StringUtils.isEmpty(yearHoroscope.getHeadline()) || StringUtils.isEmpty(yearHoroscope.getIntro()) || StringUtils.isEmpty(yearHoroscope.getText()) ? null : yearHoroscope; 
	}
	
	private static SignInfo getCleanedSignInfo(final SignInfo signInfo) {
		return StringUtils.isEmpty(signInfo.getCharacter()) || StringUtils.isEmpty(signInfo.getFood()) || StringUtils.isEmpty(signInfo.getProps()) ? null : signInfo; 
	}
	
	private static LoveHoroscope getCleanedLoveHoroscope(final Context context, final LoveHoroscope loveHoroscope) {
		String[] texts = loveHoroscope.getTexts();
		// Also requires at least one text slot per sign and a non-empty first slot; slots for
		// other signs may still be null.
		return StringUtils.isEmpty(loveHoroscope.getHeadline()) || texts == null || texts.length < Sign.getSignCount(context) || StringUtils.isEmpty(texts[0]) ? null : loveHoroscope; 
	}
	
	/**
	 * Parses one day response for all signs and stores both record kinds for each. Returns the
	 * requested sign's day horoscope or sign info, chosen by horoscopeType. Returns null when that
	 * sign's record was invalid or parsing failed.
	 */
	private static Object getDayHoroscopeOrSignInfoFromXml(final Context context, final HoroscopeType horoscopeType, final String xmlString, final Sign sign, final boolean overwriteSignInfo) {
		Object horoscopeOrSignInfo = null;
		
		DayHoroscopePersistenceController dayPersistenceController = new DayHoroscopePersistenceController(context);
		SignInfoPersistenceController signInfoPersistenceController = new SignInfoPersistenceController(context);
		
		DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
		domFactory.setValidating(false);
		try {
			DocumentBuilder builder = domFactory.newDocumentBuilder();
			// A failure to parse the document skips every sign and returns null after showing the
			// error dialog.
			Document doc = builder.parse(new InputSource(new StringReader(xmlString)));
			XPath xPath =  XPathFactory.newInstance().newXPath();
			
			Sign[] signs = Sign.getAllSigns(context);
			
			for (Sign currentSign : signs) {
				// Per-sign try: an exception for one sign shows the dialog and logs, then the loop
				// continues with the next sign.
				try {
					// The date comes from the XML, so records are stored under the day the
					// response covers, not the device's current day.
					Date date = getDayCalFromXml(doc, xPath).getTime();
					DayHoroscope currentDayHoroscope = new DayHoroscope(date, currentSign);
					currentDayHoroscope.setIntro(getBasicDayXmlValue("intro", currentSign, doc, xPath));
					currentDayHoroscope.setMorningText(getBasicDayXmlValue("vormittag", currentSign, doc, xPath));
					currentDayHoroscope.setNoonText(getBasicDayXmlValue("nachmittag", currentSign, doc, xPath));
					currentDayHoroscope.setEveningText(getBasicDayXmlValue("abend", currentSign, doc, xPath));
					
					currentDayHoroscope = getCleanedDayHoroscope(currentDayHoroscope);
					
					SignInfo currentSignInfo = new SignInfo(date, currentSign); 
					currentSignInfo.setCharacter(getBasicSignInfoXmlValue("charakter", currentSign, doc, xPath));
					currentSignInfo.setFood(getBasicSignInfoXmlValue("gerichte", currentSign, doc, xPath));
					currentSignInfo.setProps(getBasicSignInfoXmlValue("eigenschaften", currentSign, doc, xPath));
					currentSignInfo = getCleanedSignInfo(currentSignInfo);
					Log.v(TAG, String.format("day-horoscope for %s: %s", currentSign.getName(), currentDayHoroscope));
					
					if (currentDayHoroscope != null) {
						dayPersistenceController.insertDayHoroscopeWhenNotAvailable(currentDayHoroscope, date, currentSign);
					}
					if (currentSignInfo != null) {
						// true replaces stored sign info through insertSignInfoAndDeleteOld; false
						// inserts only when no row exists for that date and sign.
						if (overwriteSignInfo) {
							signInfoPersistenceController.insertSignInfoAndDeleteOld(currentSignInfo);
						} else {
							signInfoPersistenceController.insertSignInfoWhenNotAvailable(currentSignInfo, date, currentSign);
						}
					}
					
					// Reference comparison: only the Sign object identical to the requested one
					// supplies the result.
					if (currentSign == sign) {
						horoscopeOrSignInfo = horoscopeType == HoroscopeType.DAY ? currentDayHoroscope : currentSignInfo;
					}
				} catch (Exception e) {
					showErrorDataDialog(context);
					Log.e(TAG, "error", e);
				}
			}
		} catch (Exception e) {
			showErrorDataDialog(context);
			Log.e(TAG, "error", e);
		}

		return horoscopeOrSignInfo;
	}
	
	private static DayHoroscope getDayHoroscopeFromXml(final Context context, final String xmlString, final Sign sign, final boolean overwriteSignInfo) {
		return (DayHoroscope)getDayHoroscopeOrSignInfoFromXml(context, HoroscopeType.DAY, xmlString, sign, overwriteSignInfo);
	}
	
	/**
	 * Unlike the day parser, no date is read from the week XML; every record is stamped with the
	 * device's current day, snapped to day.
	 */
	private static WeekHoroscope getWeekHoroscopeFromXml(final Context context, final String xmlString, final Sign sign) {
		WeekHoroscope weekHoroscope = null;
		
		WeekHoroscopePersistenceController weekPersistenceController = new WeekHoroscopePersistenceController(context);
		
		DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
		// Each per-sign failure shows the error dialog and logs, then the loop continues; invalid
		// records stay unsaved and the requested sign then yields null.
		domFactory.setNamespaceAware(true);
		try {
			DocumentBuilder builder = domFactory.newDocumentBuilder();
			Document doc = builder.parse(new InputSource(new StringReader(xmlString)));
			XPath xPath =  XPathFactory.newInstance().newXPath();
			
			Sign[] signs = Sign.getAllSigns(context);
			
			for (Sign currentSign : signs) {
				try {
					Calendar dayCal = Calendar.getInstance(AstrowocheUtils.getDefaultLocale());
					DateUtils.snapToDay(dayCal);
					Date date = dayCal.getTime();
					WeekHoroscope currentWeekHoroscope = new WeekHoroscope(date, currentSign);
					currentWeekHoroscope.setHeadline(getBasicWeekXmlValue("ueberschrift", currentSign, doc, xPath));
					currentWeekHoroscope.setIntro(getBasicWeekXmlValue("intro", currentSign, doc, xPath));
					currentWeekHoroscope.setText(getBasicWeekXmlValue("text", currentSign, doc, xPath));
					currentWeekHoroscope.setAdvice(getBasicWeekXmlValue("rat", currentSign, doc, xPath));
					currentWeekHoroscope.setMotto(getBasicWeekXmlValue("motto", currentSign, doc, xPath));
					currentWeekHoroscope.setAuthor(getBasicWeekXmlValue("autor", currentSign, doc, xPath));
					
					currentWeekHoroscope = getCleanedWeekHoroscope(currentWeekHoroscope);
					Log.v(TAG, String.format("week-horoscope for %s: %s", currentSign.getName(), currentWeekHoroscope));
					
					if (currentWeekHoroscope != null) {
						weekPersistenceController.insertWeekHoroscopeWhenNotAvailable(currentWeekHoroscope, date, currentSign);
					}
					
					if (currentSign == sign) {
						weekHoroscope = currentWeekHoroscope;
					}
				} catch (Exception e) {
					showErrorDataDialog(context);
					Log.e(TAG, "error", e);
				}
			}
		} catch (Exception e) {
			showErrorDataDialog(context);
			Log.e(TAG, "error", e);
		}

		return weekHoroscope;
	}
	
	/**
	 * Year counterpart of the week parser. overwrite selects insertYearHoroscopeAndDeleteOld over
	 * insert-when-missing for each valid record.
	 */
	private static YearHoroscope getYearHoroscopeFromXml(final Context context, final String xmlString, final Sign sign, final boolean overwrite) {
		YearHoroscope yearHoroscope = null;
		
		YearHoroscopePersistenceController yearPersistenceController = new YearHoroscopePersistenceController(context);
		
		DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
		domFactory.setNamespaceAware(true);
		try {
			DocumentBuilder builder = domFactory.newDocumentBuilder();
			Document doc = builder.parse(new InputSource(new StringReader(xmlString)));
			XPath xPath =  XPathFactory.newInstance().newXPath();
			
			Sign[] signs = Sign.getAllSigns(context);
			
			for (Sign currentSign : signs) {
				try {
					Calendar dayCal = Calendar.getInstance(AstrowocheUtils.getDefaultLocale());
					DateUtils.snapToDay(dayCal);
					Date date = dayCal.getTime();
					YearHoroscope currentYearHoroscope = new YearHoroscope(date, currentSign);
					currentYearHoroscope.setHeadline(getBasicYearXmlValue("ueberschrift", currentSign, doc, xPath));
					currentYearHoroscope.setIntro(getBasicYearXmlValue("intro", currentSign, doc, xPath));
					currentYearHoroscope.setText(getBasicYearXmlValue("text", currentSign, doc, xPath));
					
					currentYearHoroscope = getCleanedYearHoroscope(currentYearHoroscope);
					Log.v(TAG, String.format("year-horoscope for %s: %s", currentSign.getName(), currentYearHoroscope));
					
					if (currentYearHoroscope != null) {
						if (overwrite) {
							yearPersistenceController.insertYearHoroscopeAndDeleteOld(currentYearHoroscope);
						} else {
							yearPersistenceController.insertYearHoroscopeWhenNotAvailable(currentYearHoroscope, date, currentSign);
						}
					}
					
					if (currentSign == sign) {
						yearHoroscope = currentYearHoroscope;
					}
				} catch (Exception e) {
					showErrorDataDialog(context);
					Log.e(TAG, "error", e);
				}
			}
		} catch (Exception e) {
			showErrorDataDialog(context);
			Log.e(TAG, "error", e);
		}

		return yearHoroscope;
	}
	
	// Splits the combined love text into one text per sign, indexed by the sign's position.
	private static String[] getLoveHoroscopeTexts(final Context context, final String orgText) {
		// Splits on a space followed by two pipes, and drops the first chunk because it precedes
		// any sign. Example: "head ||X some text ||Y more" gives the chunks "X some text" and "Y
		// more". In each chunk, the text before the first space, minus the CMS codes, is the sign
		// key (X); the trimmed rest ("some text") goes into the slot at that sign's position.
		String[] texts = orgText.split(" \\|\\|");
		// Sized to the sign count so positions index it directly; signs without a chunk keep null.
		String[] realTexts = new String[Sign.getSignCount(context)];  
		String[] signTexts = Arrays.copyOfRange(texts, 1, texts.length);
		for (String text : signTexts) {
			int delimPos = text.indexOf(" ");
			// Chunks with no space, or whose first character is a space, have no key and are
			// skipped.
			if (delimPos > 0) {
				String currentSignXml = text.substring(0, delimPos);
				for (String cmsCode : LOVE_HOROSCOPE_XML_CMS_CODES) {
					currentSignXml = currentSignXml.replace(cmsCode, "");
				}
				String realText = text.substring(delimPos + 1).trim();
				Sign sign = Sign.getSignFor(context, currentSignXml);
				// Unknown keys are skipped rather than failing the whole text.
				if (sign != null) {
					int signPos = sign.getPosition();
					realTexts[signPos] = realText;
				}
			}
		}
		return realTexts;
	}
	
	/**
	 * Reads the headline and the per-sign texts from the text element, then applies the validity
	 * check; every record is stamped with today's snapped date.
	 */
	private static LoveHoroscope getLoveHoroscopeFromXml(final Context context, final String xmlString, final Sign sign) {
		LoveHoroscope loveHoroscope = null;
		
		LoveHoroscopePersistenceController lovePersistenceController = new LoveHoroscopePersistenceController(context);
		
		DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
		domFactory.setNamespaceAware(true);
		try {
			DocumentBuilder builder = domFactory.newDocumentBuilder();
			Document doc = builder.parse(new InputSource(new StringReader(xmlString)));
			XPath xPath =  XPathFactory.newInstance().newXPath();
			
			Sign[] signs = Sign.getAllSigns(context);
			
			for (Sign currentSign : signs) {
				try {
					Calendar dayCal = Calendar.getInstance(AstrowocheUtils.getDefaultLocale());
					DateUtils.snapToDay(dayCal);
					Date date = dayCal.getTime();
					LoveHoroscope currentLoveHoroscope = new LoveHoroscope(date, currentSign);
					currentLoveHoroscope.setHeadline(getBasicLoveXmlValue("ueberschrift", currentSign, doc, xPath));
					// texts
					currentLoveHoroscope.setTexts(getLoveHoroscopeTexts(context, getBasicLoveXmlValue("text", currentSign, doc, xPath)));
					
					currentLoveHoroscope = getCleanedLoveHoroscope(context, currentLoveHoroscope);
					Log.v(TAG, String.format("love-horoscope for %s: %s", currentSign.getName(), currentLoveHoroscope));
					
					if (currentLoveHoroscope != null) {
						lovePersistenceController.insertLoveHoroscopeWhenNotAvailable(currentLoveHoroscope, date, currentSign);
					}
					
					if (currentSign == sign) {
						loveHoroscope = currentLoveHoroscope;
					}
				} catch (Exception e) {
					showErrorDataDialog(context);
					Log.e(TAG, "error", e);
				}
			}
		} catch (Exception e) {
			showErrorDataDialog(context);
			Log.e(TAG, "error", e);
		}

		return loveHoroscope;
	}
	
	/**
	 * Each sign's card child names a card, which TarotUtils maps to a position; -1 means no match.
	 * The date comes from the XML attributes, as in the day parser.
	 */
	private static TarotMappingEntry getTarotCardFromXml(final Context context, final String xmlString, final Sign sign) {
		TarotMappingEntry tarotMappingEntry = null;
		
		TarotMappingEntryPersistenceController tarotMappingEntryPersistenceController = new TarotMappingEntryPersistenceController(context);
		
		DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
		domFactory.setValidating(false);
		try {
			DocumentBuilder builder = domFactory.newDocumentBuilder();
			Document doc = builder.parse(new InputSource(new StringReader(xmlString)));
			XPath xPath =  XPathFactory.newInstance().newXPath();
			
			Sign[] signs = Sign.getAllSigns(context);
			
			for (Sign currentSign : signs) {
				try {
					Date date = getDayCalFromXml(doc, xPath).getTime();
					
					TarotMappingEntry currentTarotMappingEntry = new TarotMappingEntry(date, currentSign);
					String tarotXmlName = getBasicTarotXmlValue("card", currentSign, doc, xPath);
					int tarotPosition = TarotUtils.getTarotPositionFromXmlName(context, tarotXmlName);
					currentTarotMappingEntry.setTarotPosition(tarotPosition);
					
					// An unmatched card name shows the error dialog, and that sign is neither
					// stored nor returned, so the requested sign then yields null.
					if (tarotPosition == -1) {
						showErrorDataDialog(context); 
					} else {
						Log.d(TAG, String.format("tarot-card for %s: %s (%d)", currentSign.getName(), TarotUtils.getTarotCard(context, tarotPosition).getName(), tarotPosition));
						tarotMappingEntryPersistenceController.insertTarotMappingEntryWhenNotAvailable(currentTarotMappingEntry, date, currentSign);
						
						if (currentSign == sign) {
							tarotMappingEntry = currentTarotMappingEntry;
						}
					}
				} catch (Exception e) {
					showErrorDataDialog(context);
					Log.e(TAG, "error", e);
				}
			}
		} catch (Exception e) {
			showErrorDataDialog(context);
			Log.e(TAG, "error", e);
		}

		return tarotMappingEntry;
	}
	
	/**
	 * Same parse as the day horoscope; only the record kind returned differs.
	 */
	private static SignInfo getSignInfoFromXml(final Context context, final String xmlString, final Sign sign, final boolean overwriteSignInfo) {
		return (SignInfo)getDayHoroscopeOrSignInfoFromXml(context, HoroscopeType.SIGN_INFO, xmlString, sign, overwriteSignInfo);
	}
	
	/**
	 * The listener runs when the remote content arrives. callback is null-checked because
	 * prefetchData may pass null.
	 */
	private static void requestNewDayHoroscopeData(final Context context, final Sign sign, Calendar cal, final boolean overwriteSignInfo, final DayHoroscopeCallback callback) {
		requestHoroscopeData(context, HoroscopeType.DAY, cal, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				DayHoroscope dayHoroscope = getDayHoroscopeFromXml(context, response, sign, overwriteSignInfo);
				if (callback != null) {
					callback.onHavingHoroscope(dayHoroscope);
				}
			}
		});
	}
	
	private static void requestNewWeekHoroscopeData(final Context context, final Sign sign, Calendar cal, final WeekHoroscopeCallback callback) {
		requestHoroscopeData(context, HoroscopeType.WEEK, cal, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				WeekHoroscope weekHoroscope = getWeekHoroscopeFromXml(context, response, sign);
				// Called even when parsing returned null, so implementations must accept null.
				callback.onHavingHoroscope(weekHoroscope);
			}
		});
	}
	
	private static void requestNewYearHoroscopeData(final Context context, final Sign sign, Calendar cal, final boolean overwrite, final YearHoroscopeCallback callback) {
		requestHoroscopeData(context, HoroscopeType.YEAR, cal, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				YearHoroscope yearHoroscope = getYearHoroscopeFromXml(context, response, sign, overwrite);
				callback.onHavingHoroscope(yearHoroscope);
			}
		});
	}
	
	private static void requestNewSignInfo(final Context context, final Sign sign, Calendar cal, final boolean overwriteSignInfo, final SignInfoCallback callback) {
		requestHoroscopeData(context, HoroscopeType.SIGN_INFO, cal, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				SignInfo signInfo = getSignInfoFromXml(context, response, sign, overwriteSignInfo);
				callback.onHavingHoroscope(signInfo);
			}
		});
	}
	
	private static void requestNewLoveHoroscopeData(final Context context, final Sign sign, Calendar cal, final LoveHoroscopeCallback callback) {
		requestHoroscopeData(context, HoroscopeType.LOVE, cal, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				LoveHoroscope loveHoroscope = getLoveHoroscopeFromXml(context, response, sign);
				callback.onHavingHoroscope(loveHoroscope);
			}
		});
	}
	
	private static void requestNewTarotCard(final Context context, final Sign sign, Calendar cal, final TarotCallback callback) {
		requestHoroscopeData(context, HoroscopeType.TAROR_CARD, cal, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				TarotMappingEntry tarotMappingEntry = getTarotCardFromXml(context, response, sign);
				// Unlike the other fetchers, a null result means the callback is not called at
				// all.
				if (tarotMappingEntry != null) {
					TarotCard tarotCard = TarotUtils.getTarotCard(context, tarotMappingEntry.getTarotPosition());
					callback.onHavingTarotCard(tarotCard);
				}
			}
		});
	}
	
	/**
	 * Maps the type to an endpoint path and a query value, then issues a GET with the shared
	 * credential pair; listener receives the response body as a string.
	 */
	private static void requestHoroscopeData(final Context context, final HoroscopeType horoscopeType, Calendar cal, Response.Listener<String> listener) {
		String path;
		String param;
		
		switch (horoscopeType) {
		case DAY:
		case SIGN_INFO:
			path = context.getString(R.string.url_horoscope_path_day);
			// Day query example: for 5 March 2024, day is 5, MONTH index 2 plus 1 gives 3, and the
			// year is 2024. Day and month pass through getCompleteDateRequestValue with length 2,
			// and the three parts are joined with hyphens.
			param = getCompleteDateRequestValue(cal.get(Calendar.DAY_OF_MONTH)) + "-" + getCompleteDateRequestValue(cal.get(Calendar.MONTH) + 1) + "-" + cal.get(Calendar.YEAR);
			break;
		case WEEK:
			path = context.getString(R.string.url_horoscope_path_week);		
			// Week query: the week number at length 2 plus getWeekYear, so a week that crosses New
			// Year is requested under the year it belongs to rather than the calendar year.
			param = getCompleteDateRequestValue(cal.get(Calendar.WEEK_OF_YEAR)) + "-" + getWeekYear(cal);
			break;
		case YEAR:
			path = context.getString(R.string.url_horoscope_path_year);		
			param = Integer.toString(cal.get(Calendar.YEAR));
			break;
		case LOVE:
			path = context.getString(R.string.url_horoscope_path_love);
			param = getCompleteDateRequestValue(cal.get(Calendar.WEEK_OF_YEAR)) + "-" + getWeekYear(cal);
			break;
		case TAROR_CARD:
			// Uses the same day-month-year format as the day endpoint, with its own path.
			path = context.getString(R.string.url_horoscope_path_tarot);		
			param = getCompleteDateRequestValue(cal.get(Calendar.DAY_OF_MONTH)) + "-" + getCompleteDateRequestValue(cal.get(Calendar.MONTH) + 1) + "-" + cal.get(Calendar.YEAR);
			break;
		default:
			// Reached only if a constant is added to HoroscopeType without a matching case here.
			throw new RuntimeException("not implemented yet");
		}
		
		final String url = String.format("https://%1$s%2$s?%3$s=%4$s", context.getString(R.string.domain_horoscope), path, context.getString(R.string.url_horoscope_key_param_name), param);

		Log.d(TAG, String.format("horoscope-request-url: %s", url));

		RemoteContentUtils.getRemoteContent(context, R.string.class, url, Request.Method.GET, null, new String[] { context.getString(R.string.url_horoscope_auth_username), URL_HOROSCOPE_AUTH_PASSWORD }, RemoteContentUtils.RemoteContentType.STRING, RemoteContentUtils.RemoteContentImportantLevel.REQUIRED_FOR_TASK, listener, null);							
	}
	
	/**
	 * The year the calendar's week belongs to: week 1 may begin in December, the last week may end
	 * in January.
	 */
	private static int getWeekYear(final Calendar cal) {
		final int week = cal.get(Calendar.WEEK_OF_YEAR);
		final int month = cal.get(Calendar.MONTH);
		// Example: a December date whose WEEK_OF_YEAR is 1 in calendar year 2024 yields 2025. A
		// January date in week 52 or 53 of 2025 yields 2024. Every other date yields its calendar
		// year.
		return cal.get(Calendar.YEAR) + (week == 1 && month == Calendar.DECEMBER ? 1 : week > 50 && month == Calendar.JANUARY ? -1 : 0);
	}
	
	private static String getCompleteDateRequestValue(final int value) {
		return StringUtils.getDefinedLengthNumber(value, 2);
	}
	
	/**
	 * Purges day horoscopes once per process, passing today's snapped date; later calls only log.
	 */
	private static void deleteOldDayHoroscopeData(final Context context) {
		DayHoroscopePersistenceController dayPersistenceController = new DayHoroscopePersistenceController(context);
		Calendar cal = Calendar.getInstance(AstrowocheUtils.getDefaultLocale());

		DateUtils.snapToDay(cal);
		Date date = cal.getTime();
		Log.v(TAG, String.format("get day-horoscopes for %s", new SimpleDateFormat(context.getString(R.string.log_date_format)).format(date)));

		if (!entriesDeleted[HoroscopeType.DAY.ordinal()]) {
			dayPersistenceController.deleteOldDayHoroscopes(date);
			entriesDeleted[HoroscopeType.DAY.ordinal()] = true;
		}
	}
	
	/**
	 * Sign-info purge. Unlike the day purge it is public, and it passes the year-snapped current
	 * date.
	 */
	public static void deleteOldSignInfoData(final Context context) {
		SignInfoPersistenceController signInfoPersistenceController = new SignInfoPersistenceController(context);
		Calendar cal = Calendar.getInstance(AstrowocheUtils.getDefaultLocale());
		DateUtils.snapToYear(cal);
		Date date = cal.getTime();
		Log.v(TAG, String.format("request sign-infos for %s", new SimpleDateFormat(context.getString(R.string.log_date_format)).format(date)));

		if (!entriesDeleted[HoroscopeType.SIGN_INFO.ordinal()]) {
			signInfoPersistenceController.deleteOldSignInfos(date);
			entriesDeleted[HoroscopeType.SIGN_INFO.ordinal()] = true;
		}
	}

	/**
	 * Fetch paths pass null here when the response held no valid record for the sign; this also
	 * applies to the week, year, sign-info and love callbacks.
	 */
	public static interface DayHoroscopeCallback {
		void onHavingHoroscope(DayHoroscope dayHoroscope);
	}
	
	public static interface WeekHoroscopeCallback {
		void onHavingHoroscope(WeekHoroscope weekHoroscope);
	}
	
	public static interface YearHoroscopeCallback {
		void onHavingHoroscope(YearHoroscope yearHoroscope);
	}
	
	public static interface SignInfoCallback {
		void onHavingHoroscope(SignInfo signInfo);
	}
	
	public static interface LoveHoroscopeCallback {
		void onHavingHoroscope(LoveHoroscope loveHoroscope);
	}
	
	/**
	 * Called only with a resolved card; a fetch that yields no mapping produces no call.
	 */
	public static interface TarotCallback {
		void onHavingTarotCard(TarotCard tarotCard);
	}
	
	/**
	 * Ordinals index entriesDeleted, so adding or reordering constants must keep that array in
	 * step. DAY and SIGN_INFO share the day endpoint in requestHoroscopeData.
	 */
	public static enum HoroscopeType {
		DAY,
		WEEK,
		YEAR,
		SIGN_INFO,
		LOVE,
		TAROR_CARD;
	}

}
