/*
 * Base of the SAX handlers. startElement opens a fresh info when the record tag begins, and
 * characters collects text. endElement either appends the finished info to the caller's list or
 * passes the element's trimmed text to the subclass's setValue. The caller's list is filled in
 * place.
 */
package com.ka6.xml;

import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Fills a list with one info for each record element; the text of each element inside a record
 * is handed to setValue.
 */
abstract class ListContentHandler<T> extends DefaultHandler {
	private final List<T> infos;
	private final String record;
	private T info;
	private StringBuilder text = new StringBuilder();

	ListContentHandler(List<T> infos, String record) {
		this.infos = infos;
		this.record = record;
	}

	public List<T> getInfos() {
		return infos;
	}

	abstract T newInfo();

	abstract void setValue(T info, String tag, String value);

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// Clearing at each start tag keeps text that came before a child out of that child's
		// value.
		text.setLength(0);
		if (record.equals(name(localName, qName))) {
			info = newInfo();
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		String tag = name(localName, qName);
		if (record.equals(tag)) {
			infos.add(info);
			info = null;
		} else if (info != null) {
			setValue(info, tag, text.toString().trim());
		}
		text.setLength(0);
	}

	private static String name(String localName, String qName) {
		// The local name is empty when the parser is not namespace-aware, so the qualified name is
		// used then.
		return localName == null || localName.length() == 0 ? qName : localName;
	}
}
