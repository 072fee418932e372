package com.dalvetec.infinitestudio.image.search.deviantart;

import android.content.Context;

import com.dalvetec.infinitestudio.image.ImageBean;
import com.dalvetec.infinitestudio.image.search.HttpTools;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.List;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public abstract class XmlParser2 extends DefaultHandler {
	
	/**
	 * Downloads the feed and parses it with this handler.
	 * @param feedUrl the feed to load
	 * @return the parsed items, or null if the feed had none
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws FactoryConfigurationError
	 * @throws IOException
	 */
	public List<ImageBean> parseFeed(String feedUrl, Context context) throws ParserConfigurationException, SAXException, FactoryConfigurationError, IOException
	{
		// The whole response is parsed on the calling thread, with this object as the content
		// handler.
		InputStream inputStream = HttpTools.openHttpConnection(extendURL(feedUrl, context));
		try {
			SAXParserFactory saxf = SAXParserFactory.newInstance();
			SAXParser parser = saxf.newSAXParser();
			XMLReader xmlreader = parser.getXMLReader();
			xmlreader.setContentHandler(this);
			// external entities are never loaded
			xmlreader.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			xmlreader.parse(new InputSource(inputStream));
		} finally {
			inputStream.close();
		}
		List<ImageBean> feed = getData();
		// An empty result is reported as null, and a null from getData also stays null, so callers
		// get no empty lists.
		if (feed != null && feed.isEmpty())
			return null;
		return feed;
	}

	/**
	 * extend the url in any manner desired
	 * @param url - the base url for the topic without any enhancements
	 * @return - the base url plus any extensions tacked onto it
	 */
	protected String extendURL(String url, Context context) {
		return url;
	}
	
	/**
	 * Override this to return the data collected while parsing <br>
	 * Typcial usage would be to return the list of objects
	 * @return the list of objects this xmlParser collected
	 */
	protected abstract List<ImageBean> getData();
}
