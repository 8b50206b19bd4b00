/*
 * Fills one set of access-point fields from XML by answering the callbacks of the xmlFeedParser
 * base. checkTag marks the eight tag names in the constants as leaves. start passes each leaf's
 * text to the field for that tag, and callers read the public fields once parsing is done.
 */
package com.jalledor.tools;

import velbetor.lib.xmlFeedParser;

public class APInfoXMLParser extends xmlFeedParser {

	public static final String INDEX = "ap_index";
	public static final String SSID = "ap_ssid";
	public static final String BSSID = "ap_bssid";
	public static final String MODE = "ap_mode";
	public static final String CHANNEL = "ap_channel";
	public static final String ENCRYPT = "ap_encrypt";
	public static final String SIGNAL = "ap_signal";
	public static final String IE61 = "ie61";
	
	/**
	 * Starting values are 0 for numbers and "" for strings; a tag that never appears leaves its
	 * field at that value.
	 */
	public dataInteger 	index 	= new dataInteger(0);
	public dataString 	ssid 	= new dataString("");
	public dataString 	bssid 	= new dataString("");
	public dataString 	mode	= new dataString("");
	public dataInteger 	channel = new dataInteger(0);
	public dataString 	encrypt = new dataString("");
	public dataInteger 	signal 	= new dataInteger(0);
	public dataInteger 	ie61 	= new dataInteger(0);
	
	@Override
	public int checkTag(String name) 
	{
		if( name.equals( APInfoXMLParser.INDEX ) ||
			name.equals( APInfoXMLParser.SSID ) ||
			name.equals( APInfoXMLParser.BSSID ) ||
			name.equals( APInfoXMLParser.MODE ) ||
			name.equals( APInfoXMLParser.CHANNEL ) ||
			name.equals( APInfoXMLParser.ENCRYPT ) ||
			name.equals( APInfoXMLParser.SIGNAL ) ||
			name.equals( APInfoXMLParser.IE61 ) )
			return 0; // child leaf
		else
			return -1; // others: root, child_branch
	}

	@Override
	public void start(int xmlpath_index, String local, String data) 
	{
		// Names are compared exactly and case-sensitively, so "AP_SSID" is ignored, and a tag
		// outside the list changes nothing.
		if( local.equals( APInfoXMLParser.INDEX ) )
			this.index.setData( data );
		else if( local.equals( APInfoXMLParser.SSID ) )
			this.ssid.setData( data );
		else if( local.equals( APInfoXMLParser.BSSID ) )
			this.bssid.setData( data );
		else if( local.equals( APInfoXMLParser.MODE ) )
			this.mode.setData( data );
		else if( local.equals( APInfoXMLParser.CHANNEL ) )
			this.channel.setData( data );
		else if( local.equals( APInfoXMLParser.ENCRYPT ) )
			this.encrypt.setData( data );
		else if( local.equals( APInfoXMLParser.SIGNAL ) )
			this.signal.setData( data );
		else if( local.equals( APInfoXMLParser.IE61 ) )
			this.ie61.setData( data );
	}

	/**
	 * Closing tags need no handling, because every value is taken in start.
	 */
	@Override
	public void end(String local) 
	{
	}
}
