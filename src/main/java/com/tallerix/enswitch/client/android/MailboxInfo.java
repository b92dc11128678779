/*
 * Holds one mailbox's name and display label, read from a mailbox element.
 */
package com.tallerix.enswitch.client.android;

public class MailboxInfo {
	public String name = "";
	public String display = "";
}
