/*
 * Holds location ids as strings (Geonames numbers and "#"-prefixed markers), a list of left-hand
 * traffic country ids, and two ready-made LocationInfo objects. Each of the two static blocks
 * builds an XML element in code, sets the attributes that ServerLocationInfo reads, and wraps it
 * in a LocationInfo. The blocks run in textual order when the class is first initialized.
 */
package yo.lib.model.location;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import rs.lib.D;

public class LocationConstants {
	/**
	 * The "#" prefix keeps these markers apart from the numeric ids below.
	 */
	public static final String ALL_REGIONS = "#allRegions";
	public static final String ALL_CONTINENTS = "#allContinents";
	// Geonames region id
	public static final String ID_GN_US = "6252001";
	public static final String ID_GN_CANADA = "6251999";
	public static final String ID_GN_UKRAINE = "690791";
	public static final String ID_GN_BELARUS = "630336";
	public static final String ID_GN_KAZAKHSTAN = "1522867";
	public static final String ID_GN_GRECE = "390903";
	public static final String ID_GN_RUSSIA = "2017370";
	
	// US, States
	public static final String ID_STATE_CALIFORNIA = "5332921";
	public static final String ID_STATE_NEW_YORK = "5128638";
	
	// Main cities and countries
	public static final String ID_NEW_YORK = "5128581";
	public static final String ID_LA = "5368361"; // Los Angeles
	public static final String ID_SPB = "498817";
	public static final String ID_SYDNEY = "2147714";
	public static final String ID_PARIS = "2988507";
	public static final String ID_OXFORD = "2640729";
	public static final String ID_OSLO = "3143244";
	public static final String ID_JAPAN = "1861060";
	public static final String ID_INDIA = "1269750";
	public static final String ID_UK = "2635167";
	public static final String ID_IRELAND = "2963597";
	public static final String ID_AUSTRALIA = "2077456";
	public static final String ID_SOUTH_AFRICA = "953987";
	public static final String ID_THAILAND = "1605651";
	public static final String ID_HONG_KONG = "1819730";
	/**
	 * Holds eight of the country constants above; membership is found by scanning the array.
	 */
	public static final String[] LEFT_HAND_TRAFFIC_COUNTRIES = {
			ID_UK,
			ID_INDIA,
			ID_JAPAN,
			ID_AUSTRALIA,
			ID_SOUTH_AFRICA,
			ID_THAILAND,
			ID_HONG_KONG,
			ID_IRELAND
	};

	public static final String ID_AUTO	= "auto";
	
	// initial locations
	static public LocationInfo NEW_YORK_INFO;
	static {
		// Neither document is parsed; the factory is only used to get a builder for an empty
		// document.
		DocumentBuilder domBuilder = null;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setIgnoringComments(true);
		factory.setIgnoringElementContentWhitespace(true);
		
		try {
			domBuilder = factory.newDocumentBuilder();
		}
		catch(ParserConfigurationException e) {
			D.severe("WeatherCache(), error creating myDom: " +e.getMessage());
		}
		
		Document dom = domBuilder.newDocument();
		Element ele = dom.createElement("location");
		// The id carries a "gn:" prefix, unlike the bare constants, giving "gn:5128581" here.
		ele.setAttribute("id", "gn:" + ID_NEW_YORK);
		ele.setAttribute("e_digest", "1ddb13819a28025a4dec39acf66bf5f4_-5:00");
		ele.setAttribute("icao", "KNYC");
		ele.setAttribute("seasonMap", "02.25:naked/04.02:spring/05.02:summer/10.17:autumn/11.22:naked/12.17:winter");
		ele.setAttribute("timeZone", "-5:00");
		ele.setAttribute("lon", "-74.01");
		ele.setAttribute("lat", "40.71");
		// The path lists ID_GN_US, ID_STATE_NEW_YORK and ID_NEW_YORK, from outer region to city.
		ele.setAttribute("path", "6252001/5128638/5128581");
		ele.setAttribute("name", "New York City");
		
		// The element is made the document root before ServerLocationInfo wraps it.
		dom.appendChild(ele);
		
		NEW_YORK_INFO = new LocationInfo(new ServerLocationInfo(ele));
	}
	
	/**
	 * Built the same way as NEW_YORK_INFO, in its own builder and document.
	 */
	static public LocationInfo SPB_INFO;
	
	static {
		DocumentBuilder domBuilder = null;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setIgnoringComments(true);
		factory.setIgnoringElementContentWhitespace(true);
		
		try {
			domBuilder = factory.newDocumentBuilder();
		}
		catch(ParserConfigurationException e) {
			D.severe("WeatherCache(), error creating myDom: " +e.getMessage());
		}
		
		Document dom = domBuilder.newDocument();
		Element ele = dom.createElement("location");
		ele.setAttribute("id", "gn:" + ID_SPB);
		ele.setAttribute("e_digest", "b58df474f230e7dc0a43a7417e5ba0d5_4:00");
		ele.setAttribute("icao", "ULLI");
		ele.setAttribute("seasonMap", "03.01:naked/05.01:spring/06.01:summer/10.01:autumn/10.29:naked/12.01:winter");
		ele.setAttribute("timeZone", "4:00");
		ele.setAttribute("lon", "30.26");
		ele.setAttribute("lat", "59.89");
		// The path starts with ID_GN_RUSSIA and ends with ID_SPB.
		ele.setAttribute("path", "2017370/536203/498817");
		ele.setAttribute("name", "Saint Petersburg");
		
		dom.appendChild(ele);
		
		SPB_INFO = new LocationInfo(new ServerLocationInfo(ele));

	}
	
}
