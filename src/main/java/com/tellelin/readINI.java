/*
 * Wraps a java.util.Properties table bound to one file path: load reads key=value lines from the
 * file into the table, store writes the whole table back over that file, and the other methods
 * query the table in memory. Both file methods report an IOException by returning false and
 * printing its message instead of throwing.
 */
package com.tellelin;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Properties;

public class readINI {
	private String iniFile;
	private Properties props = new Properties();
	
	public readINI( String filepath) {
		iniFile=filepath;
		}

	public boolean load() {
		boolean result=true;
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(iniFile)))) {
			props.load( reader);
			} 
		catch (IOException e) {
			result=false;
			System.out.println("Configuration error: " + e.getMessage());
			}

		return result;
	}

	public boolean store() {
		boolean result=true;
		try (FileOutputStream out = new FileOutputStream(iniFile)) {
			props.store(out, null);
			} 
		catch (IOException e) {
			result=false;
			System.out.println("Configuration error: " + e.getMessage());
			}
		return result;
		}

	public String get(String key) {
		return props.getProperty(key);
		}

	public int getSize() {
		return props.size();
		}

	/**
	 * Compares against values, not keys, and stops at the first match; an empty table gives false.
	 */
	public boolean IsDataExist(String value){
		boolean result=false;
		Enumeration<?> e = props.propertyNames();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			if(value.equals(props.getProperty(key)))
				{result= true;
				break;}
			}
		return result;
		}
	}
