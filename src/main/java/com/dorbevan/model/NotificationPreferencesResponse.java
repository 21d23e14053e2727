/*
 * Response wrapping one NotificationPreferences object alongside the inherited status fields.
 */
package com.dorbevan.model;

public class NotificationPreferencesResponse extends APIResponseObject {
	public NotificationPreferences notification_preferences;
}
