package org.brirotra.dsa.config;

import java.awt.Color;
import java.awt.Font;
import java.io.File;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * This class holds all the application resources mapped from resources/resource.  
 *
 */
public class AppResources {
	/** The Windows OS in the OS enviroment variable */
	private static final String WINDOWS = "windows";
	/** The path name to the 32bit windows system dir */
	private static final String SYSTEM32 = "System32";
	/** The path name to the 64bit windows system dir */
	private static final String SYSTEM64 = "SysWOW64";
	/** The value for Bold font */
	private static final String BOLD = "Bold";
	/** The value for Italic font */
	private static final String ITALIC = "Italic";
	/** The value for BoldItalic font */
	private static final String BOLD_ITALIC = "BoldItalic";
	
	/** The singleton */
	private static AppResources mInstance;
	
	/** The app resources */
	private Map<String, String> resources = new HashMap<String, String>();
	
	/** The system information */
	private String fileSeparator, systemDir, osType, libFileExt;
	
	/** Flags for OS type */
	private boolean windowsOS, sys64Bit;

	/**
	 * Singleton pattern. Prevent external instantiation.
	 */
	private AppResources(){
		// Base name resources.resource: every key is copied into the map once, so later lookups
		// never go back to the bundle. A missing bundle throws MissingResourceException and no
		// instance is created.
		ResourceBundle rb = ResourceBundle.getBundle("resources.resource");
		
		Enumeration<String> keys = rb.getKeys();
		
		File dir = null;
		
		while(keys.hasMoreElements()){
			String key = keys.nextElement();
			resources.put(key, rb.getString(key));
		}
		
		// The OS environment variable picks the platform; when it is absent or doesn't start with
		// "windows" (case ignored), the Linux/Unix settings apply.
		Map<String, String> env = System.getenv();
		
		fileSeparator = System.getProperty("file.separator");
		
		// Get the OS type
		osType = env.get("OS");
		
		// Checks for Windows
		if(osType != null && osType.toLowerCase().startsWith(AppResources.WINDOWS)){
			windowsOS = true;
			libFileExt = ".dll";
			String windir = env.get("windir");
			// An existing SysWOW64 folder under windir is taken as the sign of a 64-bit system and
			// becomes systemDir; otherwise System32 is used.
			dir = new File(windir + fileSeparator + AppResources.SYSTEM64);
			
			if(dir.exists()){
				sys64Bit = true;
				systemDir =  windir + fileSeparator + AppResources.SYSTEM64;
			}else{
				sys64Bit = false;
				systemDir =  windir + fileSeparator + AppResources.SYSTEM32;
			}
		}
		// Unknown OS (assume that it's Linux or Unix)
		else{
			windowsOS = false;
			libFileExt = ".so";
			// Same test on Unix: if /usr/lib64 exists the system counts as 64-bit and uses it,
			// otherwise /usr/lib.
			dir = new File("/usr/lib64");
			
			if(dir.exists()){
				sys64Bit = true;
				systemDir = "/usr/lib64";
			}else{
				sys64Bit = false;
				systemDir = "/usr/lib";
			}
		}
	}
	
	/**
	 * Retrieves all the application resources.
	 * 
	 * @return The application resources
	 */
	public static AppResources getInstance() {
		// Created lazily without locking; the first call reads the bundle and the environment.
		if (mInstance == null) {
			mInstance = new AppResources();
		}

		return mInstance;
	}
	
	/**
	 * Retrieves a String object for a resource.
	 * 
	 * @param property The application resource's key
	 * 
	 * @return The String object
	 */
	public String getString(String property) {
		// Null when the key is absent.
		return resources.get(property);
	}
	
	/**
	 * Retrieves an Integer object for a resource.
	 * 
	 * @param property The application resource's key
	 * 
	 * @return The Integer object
	 */
	public Integer getInteger(String property) {
		Integer integer = null;
		
		String strValue = resources.get(property);
		
		try{
			// A missing key passes null, which throws NumberFormatException; like any unparseable
			// value, it yields null.
			integer = new Integer(strValue);
		}catch(Exception e){
			integer = null;
		}
		
		return integer;
	}
	
	/**
	 * Retrieves an Long object for a resource.
	 * 
	 * @param property The application resource's key
	 * 
	 * @return The Long object
	 */
	public Long getLong(String property) {
		Long longObj = null;
		
		String strValue = resources.get(property);
		
		try{
			// Same rule as getInteger: an absent or unparseable value gives null.
			longObj = new Long(strValue);
		}catch(Exception e){
			longObj = null;
		}
		
		return longObj;
	}
	
	/**
	 * Retrieves a Float object for a resource.
	 * 
	 * @param property The application resource's key
	 * 
	 * @return The Float object
	 */
	public Float getFloat(String property) {
		Float floatObj = null;
		
		String strValue = resources.get(property);
		
		try{
			floatObj = new Float(strValue);
		}catch(Exception e){
			floatObj = null;
		}
		
		return floatObj;
	}

	/**
	 * Retrieves an Double object for a resource.
	 * 
	 * @param property The application resource's key
	 * 
	 * @return The Double object
	 */
	public Double getDouble(String property) {
		Double doubleObj = null;
		
		String strValue = resources.get(property);
		
		try{
			doubleObj = new Double(strValue);
		}catch(Exception e){
			doubleObj = null;
		}
		
		return doubleObj;
	}
	
	/**
	 * Retrieves an Icon object for a resource.
	 * 
	 * @param property The application resource's key
	 * 
	 * @return The Icon object
	 */
	public Icon getIcon(String property) {
		String iconName = resources.get(property);
	
		// The value is a class-path resource name, resolved through this class's class loader.
		return new ImageIcon(AppResources.class.getClassLoader().getResource(iconName));
	}
	
	/**
	 * Retrieves a Color object for a resource.
	 * 
	 * @param property The application resource's key
	 * 
	 * @return The Color object
	 */
	public Color getColor(String property) {
		String colorValue = resources.get(property);
		// Value format "r,g,b" with optional spaces, e.g. "255, 128, 0" gives Color(255,128,0);
		// each part must be 0-255 or Color throws.
		String[] rgb = colorValue.split(",");
		int red = Integer.parseInt(rgb[0].trim());
		int green = Integer.parseInt(rgb[1].trim());
		int blue = Integer.parseInt(rgb[2].trim());
		return new Color(red, green, blue);
	}
	
	/**
	 * Retrieves a Font object for a resource.
	 * 
	 * @param property The application resource's key
	 * 
	 * @return The Font object
	 */
	public Font getFont(String property) {
		String fontValue = resources.get(property);
		// Value format "name-style-size", e.g. "Dialog-Bold-12" gives name Dialog, style Font.BOLD,
		// size 12; the name itself must contain no '-'.
		String[] font_props = fontValue.split("-");
		String fontName = font_props[0];
		int fontStyle = Font.PLAIN;
		// Any other style text stays plain.
		if(BOLD.equals(font_props[1])){
			fontStyle = Font.BOLD;
		}else if(ITALIC.equals(font_props[1])){
			fontStyle = Font.ITALIC;
		}else if(BOLD_ITALIC.equals(font_props[1])){
			fontStyle = Font.BOLD | Font.ITALIC;
		}
		int fontSize = Integer.parseInt(font_props[2]);
		
		return new Font(fontName, fontStyle, fontSize);
	}

	/**
	 * @return the fileSeparator
	 */
	public String getFileSeparator() {
		return fileSeparator;
	}

	/**
	 * @return the systemDir
	 */
	public String getSystemDir() {
		return systemDir;
	}

	/**
	 * @return the osType
	 */
	public String getOsType() {
		return osType;
	}

	/**
	 * @return the windowsOS
	 */
	public boolean isWindowsOS() {
		return windowsOS;
	}

	/**
	 * @return the sys64Bit
	 */
	public boolean isSys64Bit() {
		return sys64Bit;
	}
	
	/**
	 * @return the libFileExt
	 */
	public String getLibFileExt() {
		return libFileExt;
	}
}
