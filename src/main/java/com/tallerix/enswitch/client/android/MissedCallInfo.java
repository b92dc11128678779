/*
 * Holds one missed call's time, caller id, caller name and dnumber.
 */
package com.tallerix.enswitch.client.android;

public class MissedCallInfo {
	public String dateTime = "";
	public String callerId = "";
	public String callerName = "";
	public String dnumber = "";
}
