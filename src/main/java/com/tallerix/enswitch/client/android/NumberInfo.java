/*
 * Holds one number's type, number, display label and extra text.
 */
package com.tallerix.enswitch.client.android;

public class NumberInfo {
	public String type = "";
	public String number = "";
	public String display = "";
	public String extra = "";
}
