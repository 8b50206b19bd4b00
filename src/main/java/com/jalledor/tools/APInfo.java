/*
 * Holds the fields of one wireless access point behind plain getters and setters, plus one derived
 * flag that records whether the network uses encryption.
 */
package com.jalledor.tools;

public class APInfo {
	
	/**
	 * The exact encrypt string that marks an open network.
	 */
	public static final String NO_ENCRYPT = "no";
	
	private int index;
	private String ssid = null;
	private String bssid = null;
	private String mode = null;
	private int channel;
	private String encrypt = null;
	private boolean isEncrypt = false;
	private int signal;
	private int ie61;

	/**
	 * isEncrypt is derived once here: any encrypt value other than NO_ENCRYPT counts as encrypted,
	 * so "WPA2" gives true and "no" gives false. The match is case-sensitive, so "NO" also gives
	 * true, and a null encrypt throws NullPointerException.
	 */
	public APInfo( int index, String ssid, String bssid, String mode, int channel, String encrypt, int signal, int ie61 )
	{
		this.index = index;
		this.ssid = ssid;
		this.bssid = bssid;
		this.mode = mode;
		this.channel = channel;
		this.encrypt = encrypt;
		this.isEncrypt = encrypt.equals( APInfo.NO_ENCRYPT ) == false;// true: encrypted, false: no-encrypted
		this.signal = signal;
		this.ie61 = ie61;
	}
	
	public void setIndex(int index) {
		this.index = index;
	}

	public int getIndex() {
		return this.index;
	}

	public void setSSID(String SSID) {
		this.ssid = SSID;
	}

	public String getSSID() {
		return this.ssid;
	}

	public void setBSSID(String bssid) {
		this.bssid = bssid;
	}

	public String getBSSID() {
		return this.bssid;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}
	
	public String getMode() {
		return this.mode;
	}

	public void setChannel(int channel) {
		this.channel = channel;
	}

	public int getChannel() {
		return this.channel;
	}

	public void setEncrypt(String encrypt) {
		this.encrypt = encrypt;
	}

	public String getEncrypt() {
		return this.encrypt;
	}
	
	public boolean isEncrypt()
	{
		return this.isEncrypt;
	}

	public void setSignal(int signal) {
		this.signal = signal;
	}

	public int getSignal() {
		return this.signal;
	}

	public void setIe61(int ie61) {
		this.ie61 = ie61;
	}

	public int getIe61() {
		return this.ie61;
	}
}
