/*
 * Process-wide holder of the server session. It keeps the URL, login, organization, cookie, basket
 * id, server version, SSL flag and a list of PDF file paths. getInstance lazily creates one shared
 * instance. Every string starts empty, but the path list starts null, so resetFilePdfPath must run
 * before the list is used.
 */
package com.welnoren.android.paperscan.utils;

import java.util.ArrayList;
import java.util.List;

public class WelnorenUser 
{
	private static WelnorenUser singleton = null;
	
	private String url;
	private String username; 
	private String password; 
	private String organization;
	private String cookie;
	private String organizationsLink;
	private String basketId;
	private List<String> filePdfPath;
	private String welnorenVersion;
	private boolean useSSL;
	
	private WelnorenUser()
	{
		url = "";
		username = ""; 
		password = ""; 
		organization = "";	
		cookie = "";
		organizationsLink = "";
		basketId = "";
		welnorenVersion = "";
		useSSL = false;
	}
	
	public static WelnorenUser getInstance()
	{
		if(singleton == null)
		{
			singleton = new WelnorenUser();
		}
		
		return singleton;
	}

	public String getUrl() 
	{
		return url;
	}

	public void setUrl(String url) 
	{
		this.url = url;
	}

	public String getUsername() 
	{
		return username;
	}

	public void setUsername(String username) 
	{
		this.username = username;
	}

	public String getPassword() 
	{
		return password;
	}

	public void setPassword(String password) 
	{
		this.password = password;
	}

	public String getOrganization() 
	{
		return organization;
	}

	public void setOrganization(String organization) 
	{
		this.organization = organization;
	}

	public boolean isUseSSL() {
		return useSSL;
	}

	public void setUseSSL(boolean useSSL) {
		this.useSSL = useSSL;
	}

	public String getBasketId() {
		return basketId;
	}

	public void setBasketId(String basketId) {
		this.basketId = basketId;
	}

	public String getCookie() {
		return cookie;
	}

	public void setCookie(String cookie) {
		this.cookie = cookie;
	}

	public String getOrganizationsLink() 
	{
		return organizationsLink;
	}

	public void setOrganizationsLink(String organizationsLink) 
	{
		this.organizationsLink = organizationsLink;
	}

	public List<String> getFilePdfPath() {
		return filePdfPath;
	}
	
	/**
	 * Creates the list on first use and afterwards empties the same list object, so a list already
	 * returned by getFilePdfPath sees the reset.
	 */
	public void resetFilePdfPath()
	{
		if(filePdfPath == null)
		{
			filePdfPath = new ArrayList<String>();
		}
		else
		{
			filePdfPath.clear();
		}
	}

	public void addFilePdfPath(String file) {
		// Throws NullPointerException until resetFilePdfPath has run at least once.
		this.filePdfPath.add(file);
	}

	public String getWelnorenVersion() {
		return welnorenVersion;
	}

	public void setWelnorenVersion(String welnorenVersion) {
		this.welnorenVersion = welnorenVersion;
	}
	
	/**
	 * Reads the first two dot-separated numbers. "6.5.2" gives 6 and 5 and returns true, "7.0"
	 * returns true, and "6.4" returns false. A single component such as "10" leaves both at 0 and
	 * returns false, as does any non-numeric component in the first two places.
	 */
	public boolean isVersionSupportingSourceIndex()
	{
		boolean supported = false;
			
		if(welnorenVersion != null && !welnorenVersion.isEmpty())
		{
			int majVer = 0;
			int minVer = 0;
			
			String[] comps = welnorenVersion.split("\\.");
			
			if (comps.length >= 2) {
				try {
					majVer = Integer.parseInt(comps[0]);
					minVer = Integer.parseInt(comps[1]);
				} catch (NumberFormatException e) {
					return supported;
				}
			}
			
			// supported from version 6.5 on
			if (majVer > 6 || (majVer == 6 && minVer >= 5)) {
				supported = true;
			}
		}
		
		
		
		return supported;
	}
	
}
