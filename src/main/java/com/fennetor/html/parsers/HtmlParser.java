package com.fennetor.html.parsers;

import com.fennetor.utils.Helper;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Look-ups of tags, ids, classes, properties, meta tags and text over the page held in html.
 * A tag, id or property name may be a regex alternation ("a|strong", "data-detail|itemprop"), and
 * so may an id, whose alternatives may also be split by spaces; a tag without the id counts as id
 * "null". A class matches when the tag's class attribute holds all of its space-separated names.
 * The text of a tag is what stands between its start tag and its matching end tag.
 */
public class HtmlParser {

	private static final Pattern ATTRIBUTE = Pattern.compile("([\\w:.-]+)\\s*=\\s*(\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");
	private static final String ANY_TAG = "[a-zA-Z][a-zA-Z0-9]*";
	private static final String VOID_TAGS = "(?i)area|base|br|col|embed|hr|img|input|link|meta|param|source|track|wbr";

	protected String html;

	public HtmlParser() {
	}

	public HtmlParser(String html) {
		this.html = html;
	}

	/**
	 * One element of the page: where its start tag begins, where its text starts and ends, and
	 * where it ends.
	 */
	private static class Element {
		int start, textStart, textEnd, end;
		String startTag;

		String text(String html) {
			return html.substring(textStart, textEnd);
		}

		String attribute(String name) {
			return HtmlParser.attribute(startTag, name);
		}
	}

	/**
	 * The value of the first attribute of that name in the text.
	 */
	private static String attribute(String text, String name) {
		Matcher m = ATTRIBUTE.matcher(text);
		while (m.find())
			if (m.group(1).matches("(?i)" + name))
				return m.group(3) != null ? m.group(3) : m.group(4) != null ? m.group(4) : m.group(5);
		return null;
	}

	private interface Filter {
		boolean accept(Element e);
	}

	private static List<Element> find(String html, String tag, Filter filter) {
		List<Element> list = new ArrayList<>();
		if (html == null)
			return list;
		String names = tag.trim().replaceAll("[|\\s]+", "|");
		Matcher m = Pattern.compile("<(" + names + ")(?=[\\s>/])[^>]*>", Pattern.CASE_INSENSITIVE).matcher(html);
		while (m.find()) {
			Element e = new Element();
			e.start = m.start();
			e.startTag = m.group();
			e.textStart = m.end();
			int close = m.group(1).matches(VOID_TAGS) || e.startTag.endsWith("/>") ? m.end()
					: Helper.findClose(html, m.end(), m.group(1));
			e.textEnd = close < 0 ? html.length() : close;
			e.end = close < 0 ? html.length() : html.indexOf('>', close) + 1;
			if (filter == null || filter.accept(e))
				list.add(e);
		}
		return list;
	}

	private static Filter byId(final String id) {
		return e -> String.valueOf(e.attribute("id")).matches(id.trim().replaceAll("[|\\s]+", "|"));
	}

	private static Filter byClass(final String cls) {
		return e -> {
			String value = " " + String.valueOf(e.attribute("class")).trim().replaceAll("\\s+", " ") + " ";
			for (String alternative : cls.split("\\|")) {
				boolean all = true;
				for (String name : alternative.trim().split("\\s+"))
					all &= value.contains(" " + name + " ");
				if (all)
					return true;
			}
			return false;
		};
	}

	private static Filter byProperty(final String property, final String value) {
		return e -> {
			String v = e.attribute(property);
			return v != null && Pattern.compile(value).matcher(v).find();
		};
	}

	private static String first(String html, List<Element> list) {
		return list.isEmpty() ? null : list.get(0).text(html);
	}

	private static List<String> texts(String html, List<Element> list) {
		List<String> ret = new ArrayList<>();
		for (Element e : list)
			ret.add(e.text(html));
		return ret;
	}

	private static List<String> properties(List<Element> list, String property) {
		List<String> ret = new ArrayList<>();
		for (Element e : list)
			if (e.attribute(property) != null)
				ret.add(e.attribute(property));
		return ret;
	}

	/**
	 * The text inside the body tag, or the whole page when it has none.
	 */
	public String getBody() {
		String body = first(html, find(html, "body", null));
		return body == null ? html : body;
	}

	/**
	 * The value of the first such property anywhere in the text.
	 */
	public String getPropertyValue(String property) {
		return html == null ? null : attribute(html, property);
	}

	public static String getNamedTagTextById(String html, String tag, String id) {
		return first(html, find(html, tag, byId(id)));
	}

	public String getNamedTagTextById(String tag, String id) {
		return getNamedTagTextById(html, tag, id);
	}

	public String getBodyNamedTagTextById(String tag, String id) {
		return getNamedTagTextById(getBody(), tag, id);
	}

	public String getBodyTagTextById(String id) {
		return getNamedTagTextById(getBody(), ANY_TAG, id);
	}

	public List<String> getBodyNamedTagsTextById(String tag, String id) {
		String body = getBody();
		return texts(body, find(body, tag, byId(id)));
	}

	public List<String> getBodyNamedTagTextByClass(String tag, String cls) {
		String body = getBody();
		return texts(body, find(body, tag, byClass(cls)));
	}

	public String getBodyNamedTagPropertyValueById(String tag, String id, String property) {
		List<String> list = properties(find(getBody(), tag, byId(id)), property);
		return list.isEmpty() ? null : list.get(0);
	}

	public List<String> getBodyNamedTagPropertyValueByClass(String tag, String cls, String property) {
		return properties(find(getBody(), tag, byClass(cls)), property);
	}

	/**
	 * The values of the property on the tags whose value of it matches the expression.
	 */
	public List<String> getBodyNamedTagPropertyValueByProperty(String tag, String property, String value) {
		return properties(find(getBody(), tag, byProperty(property, value)), property);
	}

	/**
	 * The value of the property on the first such tag that has it.
	 */
	public static String getBodyNamedTagPropertyValue(String html, String tag, String property) {
		List<String> list = properties(find(new HtmlParser(html).getBody(), tag, null), property);
		return list.isEmpty() ? null : list.get(0);
	}

	public static String getTopLevelNamedTagTextByClass(String html, String tag, String cls) {
		return first(html, find(html, tag, byClass(cls)));
	}

	public String getTopLevelNamedTagTextByClass(String tag, String cls) {
		return getTopLevelNamedTagTextByClass(html, tag, cls);
	}

	public String getTopLevelNamedTagTextByProperty(String tag, String property, String value) {
		return first(html, find(html, tag, byProperty(property, "^(" + value + ")$")));
	}

	/**
	 * The text of the first tag whose value of any of the properties is the given one.
	 */
	public String getNamedTagTextByTagProperty(String tag, String properties, String value) {
		return first(html, find(html, tag, byProperty(properties, "^(" + value + ")$")));
	}

	public String getNamedTagText(String tag) {
		return getNamedTagText(tag, 0);
	}

	public String getNamedTagText(String tag, int index) {
		return getNamedTagText(tag, index, false);
	}

	/**
	 * The text of the index-th such tag, its inner tags removed when stripTags. A piece cut out by
	 * Helper.split after its "&lt;tag" counts as that tag: its text starts after its first '>'.
	 */
	public String getNamedTagText(String tag, int index, boolean stripTags) {
		List<String> list = getNamedTagsText(tag, stripTags);
		if (list.isEmpty() && index == 0 && html != null && html.indexOf('>') >= 0
				&& (html.indexOf('<') < 0 || html.indexOf('>') < html.indexOf('<'))) {
			String text = html.substring(html.indexOf('>') + 1);
			int close = Helper.findClose(text, 0, tag.replaceAll("[|\\s]+", "|"));
			text = close < 0 ? text : text.substring(0, close);
			list.add(stripTags ? Helper.replaceAllBetweenTags(text) : text);
		}
		return index < list.size() ? list.get(index) : null;
	}

	public List<String> getNamedTagsText(String tag, boolean stripTags) {
		List<String> list = texts(html, find(html, tag, null));
		return stripTags ? Helper.replaceAllBetweenTagsList(list) : list;
	}

	public String getLastNamedTagText(String tag) {
		List<String> list = getNamedTagsText(tag, false);
		return list.isEmpty() ? null : list.get(list.size() - 1);
	}

	/**
	 * The text between the first start marker and the end marker after it.
	 */
	public String getTextBetweenTags(String start, String end) {
		List<String> list = Helper.split(html, start, end);
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * The text of the first such tag.
	 */
	public String getTagByTag(String tag) {
		return getNamedTagText(tag);
	}

	/**
	 * The first meta tag whose name or property is one of the alternatives.
	 */
	public String getMeta(String name) {
		List<Element> list = find(html, "meta", byProperty("name|property", "^(" + name + ")$"));
		return list.isEmpty() ? null : list.get(0).startTag;
	}

	/**
	 * The first meta tag whose name is the given one.
	 */
	public String getMetaHtml(String name) {
		List<Element> list = find(html, "meta", byProperty("name", "^(" + name + ")$"));
		return list.isEmpty() ? null : list.get(0).startTag;
	}

	/**
	 * The innermost element, start and end tags included, whose text holds a match of the
	 * expression; null when nothing matches.
	 */
	public String getTagByText(String regex) {
		if (html == null)
			return null;
		Matcher m = Pattern.compile(regex).matcher(html);
		if (!m.find())
			return null;
		List<Element> list = find(html, ANY_TAG, null);
		for (int i = list.size() - 1; i >= 0; i--) {
			Element e = list.get(i);
			if (e.textStart <= m.start() && m.end() <= e.textEnd)
				return html.substring(e.start, e.end);
		}
		return null;
	}

	/**
	 * The text, tags removed, of the first element that starts after the given piece of the
	 * page.
	 */
	public String getNextSiblingTagText(String piece) {
		if (html == null || piece == null || html.indexOf(piece) < 0)
			return null;
		int from = html.indexOf(piece) + piece.length();
		List<Element> list = find(html.substring(from), ANY_TAG, null);
		return list.isEmpty() ? null : Helper.replaceAllBetweenTags(list.get(0).text(html.substring(from))).trim();
	}
}
