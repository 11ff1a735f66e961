/*
 * Holds the settings values on top of what BaseSettings already provides.
 */
package com.Video.instagram.extendable;

import com.Video.instagram.b.BaseSettings;

/**
 * Extendable application settings class
 */
public class AppSettings extends BaseSettings {

	public String[] values ;

	public void setValues(String[] values) {
		this.values = values;
	}
	
}
