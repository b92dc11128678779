package com.tallerix.enswitch.client.android;

// store single phone information
public class PhoneEntry {
    public String name = "", display = "";
    public Boolean dnd = false;
    public String forwarding = "";
}
