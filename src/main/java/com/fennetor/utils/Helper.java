package com.fennetor.utils;

import com.fennetor.html.parsers.HtmlParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonString;
import javax.json.JsonValue;

import org.apache.camel.Message;

/**
 * Text, number, date, JSON and HTTP helpers shared by the parsers, entities and processors.
 */
public class Helper {

	private static final Pattern NUMBER = Pattern.compile("-?[0-9][0-9,]*(\\.[0-9]+)?");
	private static final Pattern YEAR = Pattern.compile("(?<![0-9])(19|20)[0-9]{2}(?![0-9])");
	private static final Pattern DATE = Pattern.compile("[0-9]{1,2}[/.-][0-9]{1,2}[/.-][0-9]{2,4}"
			+ "|(?i)(JAN|FEB|MAR|APR|MAY|JUN|JUL|AUG|SEP|OCT|NOV|DEC)[A-Z]*[ -]+[0-9]{1,2}.*[0-9]{4}"
			+ "|[0-9]{1,2}[ -]+(JAN|FEB|MAR|APR|MAY|JUN|JUL|AUG|SEP|OCT|NOV|DEC)[A-Z]*[ -]+[0-9]{4}");
	/**
	 * Date forms the sites write, tried in order.
	 */
	private static final String[] DATE_FORMATS = { "MMM-dd-yy HH:mm:ss zzz", "MMM dd, yyyy HH:mm:ss zzz",
			"dd MMM, yyyy HH:mm:ss zzz", "dd MMM, yyyy HH:mm:ss", "MMM dd, yyyy HH:mm:ss", "dd MMM yyyy HH:mm",
			"dd/MM/yyyy HH:mm:ss", "dd/MM/yyyy", "MMM dd, yyyy" };

	/**
	 * Upper-cased, trimmed, with runs of white space made one space; null stays null.
	 */
	public static String getNormalisedString(String text) {
		return text == null ? null : text.replaceAll("\\s+", " ").trim().toUpperCase();
	}

	/**
	 * The pieces of text found between start and end, markers left out. The markers are matched
	 * as plain text, without regard to case.
	 */
	public static List<String> split(String text, String start, String end) {
		return splitRegEx(text, Pattern.quote(start), Pattern.quote(end), Pattern.CASE_INSENSITIVE);
	}

	public static List<String> split(List<String> pages, String start, String end) {
		List<String> list = new ArrayList<>();
		if (pages != null)
			for (String page : pages)
				list.addAll(split(page, start, end));
		return list;
	}

	/**
	 * Like split, but start and end are regular expressions.
	 */
	public static List<String> splitRegEx(String text, String start, String end) {
		return splitRegEx(text, start, end, 0);
	}

	private static List<String> splitRegEx(String text, String start, String end, int flags) {
		List<String> list = new ArrayList<>();
		if (text == null)
			return list;
		Matcher s = Pattern.compile(start, flags).matcher(text);
		Matcher e = Pattern.compile(end, flags).matcher(text);
		int pos = 0;
		while (pos <= text.length() && s.find(pos) && e.find(s.end())) {
			list.add(text.substring(s.end(), e.start()));
			pos = e.end();
		}
		return list;
	}

	/**
	 * The text after the first match of the start expression up to the end expression. Where end
	 * closes a tag, such as "&lt;/div>", tags of that name opened on the way are passed over, so
	 * the whole top-level element comes back; a start that is the beginning of that element's start
	 * tag, such as "&lt;div title=\"Description", leaves the rest of the start tag out. Null when
	 * start or end is not found.
	 */
	public static String splitTopLevel(String text, String start, String end) {
		if (text == null)
			return null;
		Matcher s = Pattern.compile(start).matcher(text);
		if (!s.find())
			return null;
		Matcher closing = Pattern.compile("^</([a-zA-Z0-9]+)>$").matcher(end);
		if (closing.matches()) {
			int from = s.group().matches("(?is)<" + closing.group(1) + "\\b[^>]*") && text.indexOf('>', s.end()) >= 0
					? text.indexOf('>', s.end()) + 1 : s.end();
			int to = findClose(text, from, closing.group(1));
			return to < 0 ? null : text.substring(from, to);
		}
		Matcher e = Pattern.compile(end).matcher(text);
		return e.find(s.end()) ? text.substring(s.end(), e.start()) : null;
	}

	/**
	 * Where the element whose content starts at from closes: the index of its matching
	 * "&lt;/tag>", tags of the same name opened on the way passed over; -1 when it never closes.
	 */
	public static int findClose(String text, int from, String tag) {
		Matcher m = Pattern.compile("<(/?)" + tag + "(?=[\\s>/])", Pattern.CASE_INSENSITIVE).matcher(text);
		int depth = 1;
		while (m.find(from)) {
			depth += m.group(1).isEmpty() ? 1 : -1;
			if (depth == 0)
				return m.start();
			from = m.end();
		}
		return -1;
	}

	public static String getFirstRegExMath(String text, String regex) {
		List<String> list = getRegExMath(text, regex);
		return list.isEmpty() ? null : list.get(0);
	}

	public static List<String> getRegExMath(String text, String regex) {
		List<String> list = new ArrayList<>();
		if (text != null) {
			Matcher m = Pattern.compile(regex, Pattern.DOTALL).matcher(text);
			while (m.find())
				list.add(m.group());
		}
		return list;
	}

	/**
	 * The text of each fragment's first tag of that name.
	 */
	public static List<String> getFirstChildTagText(List<String> texts, String tag) {
		List<String> list = new ArrayList<>();
		for (String text : texts) {
			String child = new HtmlParser(text).getNamedTagText(tag);
			if (child != null)
				list.add(child);
		}
		return list;
	}

	/**
	 * The text of a tag fragment such as "span>text": what follows its first '>', or the whole
	 * fragment when it holds none.
	 */
	public static String getTagText(String text) {
		if (text == null)
			return null;
		int i = text.indexOf('>');
		return i < 0 ? text : text.substring(i + 1);
	}

	public static String replaceAllBetweenTags(String text) {
		return text == null ? null : text.replaceAll("<[^>]*>", "");
	}

	public static List<String> replaceAllBetweenTagsList(List<String> list) {
		List<String> ret = new ArrayList<>();
		for (String text : list)
			ret.add(replaceAllBetweenTags(text));
		return ret;
	}

	public static String replaceAllHtmlNewLineTags(String text, String replacement) {
		return text == null ? null : text.replaceAll("(?i)<br\\s*/?>", replacement);
	}

	/**
	 * Replaces every match of the expression.
	 */
	public static String replace(String text, String regex, String replacement) {
		return text == null ? null : text.replaceAll(regex, replacement);
	}

	public static List<String> removeEmpty(List<String> list) {
		List<String> ret = new ArrayList<>();
		for (String text : list)
			if (text != null && !text.trim().isEmpty())
				ret.add(text.trim());
		return ret;
	}

	public static String[] removeEmpty(String[] list) {
		return removeEmpty(Arrays.asList(list)).toArray(new String[0]);
	}

	public static List<String> removeNonURL(List<String> list) {
		List<String> ret = new ArrayList<>();
		for (String text : list)
			if (text != null && text.matches("(?i)https?://.*"))
				ret.add(text);
		return ret;
	}

	public static String lastStringSplitValue(String text, String separator) {
		if (text == null)
			return null;
		String[] parts = text.split(separator);
		return parts.length == 0 ? "" : parts[parts.length - 1].trim();
	}

	public static String mergeList(String[] list) {
		return list == null ? null : String.join(" ", list).trim();
	}

	public static int getIndexWithTextContains(List<String> list, String text) {
		for (int i = 0; i < list.size(); i++)
			if (list.get(i).toUpperCase().contains(text.toUpperCase()))
				return i;
		return -1;
	}

	/**
	 * Whether text holds any of the words, without regard to case.
	 */
	public static boolean containsAny(String text, String[] words) {
		if (text == null)
			return false;
		for (String word : words)
			if (!word.isEmpty() && text.toUpperCase().contains(word.trim().toUpperCase()))
				return true;
		return false;
	}

	public static int count(List<?> list) {
		return list == null ? 0 : list.size();
	}

	public static <T> List<T> reverse(List<T> list) {
		List<T> ret = new ArrayList<>(list);
		Collections.reverse(ret);
		return ret;
	}

	/**
	 * A hash of the normalised name chain that is the same on every run.
	 */
	public static int getHash(List<String> names) {
		StringBuilder sb = new StringBuilder();
		for (String name : names)
			sb.append(getNormalisedString(name)).append('\n');
		return sb.toString().hashCode();
	}

	public static int getHash(String[] names) {
		return getHash(Arrays.asList(names));
	}

	/**
	 * The first whole number in the text, thousands separators dropped; null when there is none.
	 */
	public static Long getLong(String text) {
		if (text == null)
			return null;
		Matcher m = Pattern.compile("[0-9][0-9,]*").matcher(text);
		return m.find() ? Long.valueOf(m.group().replace(",", "")) : null;
	}

	/**
	 * The first amount in the text, such as 1250.5 from "US $1,250.50"; null when there is none.
	 */
	public static Double getMoney(String text) {
		if (text == null)
			return null;
		Matcher m = NUMBER.matcher(text);
		return m.find() ? Double.valueOf(m.group().replace(",", "")) : null;
	}

	public static boolean isStringIsNumber(String text) {
		return text != null && NUMBER.matcher(text.trim()).matches();
	}

	public static boolean isYear(String text) {
		return text != null && YEAR.matcher(text.trim()).matches();
	}

	public static Integer getYear(String text) {
		if (text == null)
			return null;
		Matcher m = YEAR.matcher(text);
		return m.find() ? Integer.valueOf(m.group()) : null;
	}

	public static boolean hasDate(String text) {
		return text != null && DATE.matcher(text).find();
	}

	/**
	 * Parses the date forms the sites write, in English; null when none fits.
	 */
	public static Date getDate(String text) {
		if (text == null)
			return null;
		for (String format : DATE_FORMATS) {
			try {
				SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.ENGLISH);
				sdf.setLenient(false);
				return sdf.parse(text.trim());
			} catch (ParseException ex) {
			}
		}
		return null;
	}

	/**
	 * Now plus the time left that the text gives, such as "closes in 2 days 5 hours 10 mins".
	 * Null when the text names no amount of time.
	 */
	public static Date getDateInfuture(String text) {
		if (text == null)
			return null;
		Calendar cal = Calendar.getInstance();
		Matcher m = Pattern.compile("([0-9]+)\\s*(day|hr|hour|min|sec)", Pattern.CASE_INSENSITIVE).matcher(text);
		boolean found = false;
		while (m.find()) {
			found = true;
			int amount = Integer.parseInt(m.group(1));
			String unit = m.group(2).toLowerCase();
			cal.add(unit.startsWith("d") ? Calendar.DAY_OF_MONTH
					: unit.startsWith("h") ? Calendar.HOUR : unit.startsWith("m") ? Calendar.MINUTE : Calendar.SECOND,
					amount);
		}
		return found ? cal.getTime() : null;
	}

	public static JsonObject parseJson(String text) {
		try (JsonReader reader = Json.createReader(new StringReader(text))) {
			return reader.readObject();
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * The value of the first of the comma-separated keys that the object holds, as text.
	 */
	public static String getJsonValue(JsonObject json, String keys) {
		if (json == null)
			return null;
		for (String key : keys.split(",")) {
			JsonValue value = json.get(key.trim());
			if (value != null && value.getValueType() != JsonValue.ValueType.NULL)
				return value instanceof JsonString ? ((JsonString) value).getString() : value.toString();
		}
		return null;
	}

	public static String[] convertToStringArray(JsonArray array) {
		String[] ret = new String[array.size()];
		for (int i = 0; i < array.size(); i++)
			ret[i] = array.getString(i);
		return ret;
	}

	/**
	 * The page at the address. A missing page (HTTP 404) throws FileNotFoundException.
	 */
	public static String getHttpPage(String url) throws IOException, InterruptedException {
		return new String(read(url), StandardCharsets.UTF_8);
	}

	public static byte[] getImage(String url) throws IOException {
		return read(url);
	}

	/**
	 * Whether the page answers and names the id.
	 */
	public static boolean isPageExists(String url, String id) throws IOException, InterruptedException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
			return false;
		try (InputStream in = con.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8).contains(id);
		}
	}

	private static byte[] read(String url) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setConnectTimeout(30000);
		con.setReadTimeout(60000);
		try (InputStream in = con.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toByteArray();
		}
	}

	public static String exceptionToString(Throwable ex) {
		StringWriter sw = new StringWriter();
		ex.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	/**
	 * The calling thread's stack, one frame a line.
	 */
	public static String getStackTrace() {
		StringBuilder sb = new StringBuilder();
		for (StackTraceElement e : Thread.currentThread().getStackTrace())
			sb.append(e).append('\n');
		return sb.toString();
	}

	public static String messageToString(Message message) {
		return String.format("headers: %s, body: %s", message.getHeaders(), message.getBody());
	}
}
