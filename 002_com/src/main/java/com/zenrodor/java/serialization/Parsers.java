/*
 * Holds the process-wide JSON and XML parsers, each created once in the static initializer through
 * a private singleton and afterwards read from the public fields.
 */
package com.zenrodor.java.serialization;

public class Parsers {
	public static Parser json;
	public static Parser xml;

	private static Parsers instance;
	private JacksonParser jsonParser;
	private XmlParser xmlParser;

	static {
		json = getInstance().getJsonParser();
		xml = getInstance().getXmlParser();
	}

	private Parsers() {
	}

	private static Parsers getInstance() {
		if (instance == null) {
			instance = new Parsers();
		}
		return instance;
	}

	private Parser getJsonParser() {
		if (jsonParser == null) {
			jsonParser = new JacksonParser();
		}
		return jsonParser;
	}

	private Parser getXmlParser() {
		if (xmlParser == null) {
			xmlParser = new XmlParser();
		}
		return xmlParser;
	}
}
