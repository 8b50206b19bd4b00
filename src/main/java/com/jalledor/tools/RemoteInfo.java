/*
 * Holds details of a remote device taken from a result string. setData parses it through a shared
 * QueryXMLReturnObject and copies each tag found into a field. Tags that are absent leave their
 * fields as they were. isConnected reads the parsed XML rather than the fields, and reset clears
 * both.
 */
package com.jalledor.tools;

import com.jalledor.MyData;

public class RemoteInfo {
	public static final String IP_TAG = "IP";
	public static final String SSID_TAG = "SSID";
	public static final String MAC_TAG = "MAC";
	public static final String Color_TAG = "Color";
	public static final String Dpi_TAG = "Dpi";
	
	private String ip = null;
	private String ssid = null;
	private String mac = null;
	private int color;
	private int dpi;

	/**
	 * The one parser kept for the object's life; setData and reset both act on it.
	 */
	private QueryXMLReturnObject queryXML = new QueryXMLReturnObject();

	public RemoteInfo() {
	
	}

	public RemoteInfo(String rst) {
		setData(rst);
	}
	
	public void setData(String rst) {
		queryXML.setXML(rst);

		if (queryXML.haveProperty(IP_TAG))
			this.ip = (String) queryXML.getProperty(IP_TAG);

		if (queryXML.haveProperty(SSID_TAG)) {
			this.ssid = (String) queryXML.getProperty(SSID_TAG);
			// One surrounding double quote is removed from each end, so "\"Home\"" becomes "Home".
			if(this.ssid.startsWith("\""))
			{
				this.ssid = this.ssid.substring(1, this.ssid.length());
			}
			if(this.ssid.endsWith("\""))
			{
				this.ssid = this.ssid.substring(0, this.ssid.length() - 1);
			}
		}

		if (queryXML.haveProperty(MAC_TAG))
			this.mac = (String) queryXML.getProperty(MAC_TAG);

		// Color and Dpi must be decimal integers; anything else makes parseInt throw
		// NumberFormatException.
		if (queryXML.haveProperty(Color_TAG))
			this.color = Integer.parseInt((String) queryXML
					.getProperty(Color_TAG));

		if (queryXML.haveProperty(Dpi_TAG))
			this.dpi = Integer.parseInt((String) queryXML.getProperty(Dpi_TAG));
	}

	/**
	 * True when the last parsed XML had both Color and Dpi, whatever their values.
	 */
	public boolean isConnected() {
		if (queryXML.haveProperty(Color_TAG) && queryXML.haveProperty(Dpi_TAG))
			return true;
		return false;
	}
	
	public void setIP(String ip) {
		this.ip = ip;
	}

	public String getIP() {
		return ip;
	}

	public void setSSID(String SSID) {
		this.ssid = SSID;
	}

	public String getSSID() {
		// The stored SSID is not returned raw; it goes through MyData.getValidString with
		// MyData.MAX_LENGTH.
		return MyData.getValidString(this.ssid, MyData.MAX_LENGTH);
	}

	public void setMAC(String MAC) {
		this.mac = MAC;
	}

	public String getMAC() {
		return mac;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public int getColor() {
		return color;
	}

	public void setDPI(int dpi) {
		this.dpi = dpi;
	}

	public int getDPI() {
		return dpi;
	}

	/**
	 * Also clears the parsed XML that isConnected reads.
	 */
	public void reset () {
		ip = null;
		ssid = null;
		mac = null;
		color = 0;
		dpi = 0;
		queryXML.clear();
	}
}
