/*
 * Holds one message from the service, filled by fromJson from a JSON object. Every read uses an
 * opt method, so a missing key leaves 0, false or an empty string rather than throwing.
 */
package com.cylafen.transit.message;

import com.cylafen.transit.util.ServiceUtils;

import org.json.JSONObject;

public final class Message {
	 
    public int messageKey;
    public String type;
	public String header;
	public String headerTextColor;
    public String headerBackgroundColor;
    public String message;
	public boolean respondable;
	public long timeCreated;
    public String timeText;
 
    // constructor
    public Message() {
    }
 
    public static Message fromJson(JSONObject messageObj) {

        Message message = new Message();
        
        // json stuff
        message.messageKey = messageObj.optInt("MessageKey");
        message.type = messageObj.optString("Type");
        message.header = messageObj.optString("Header");
        message.headerTextColor = messageObj.optString("HeaderTextColor");
        message.headerBackgroundColor = messageObj.optString("HeaderBackgroundColor");
        message.message = messageObj.optString("Message");
        message.respondable = messageObj.optBoolean("Respondable");
        message.timeCreated = messageObj.optLong("TimeCreated");
        
        // set formatted text
        message.timeText = ServiceUtils.formatTime(message.timeCreated, "MMMM d, yyyy h:mm a zzz");
 
        return message;
    }
 
}
