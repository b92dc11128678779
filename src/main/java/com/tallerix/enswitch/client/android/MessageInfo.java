/*
 * Plain holder for one message's text fields, each starting as an empty string rather than null.
 */
package com.tallerix.enswitch.client.android;

public class MessageInfo {
	public String fileName = "";
	public String type = "";
	public String dateTime = "";
	public String direction = "";
	public String callerNumber = "";
	public String dialedNumber = "";
	public String duration = "";
}
