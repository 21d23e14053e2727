/*
 * Remote settings response: inherits the status fields and adds ad timing and API URL settings.
 * api_urls and tips use raw types, so their element types are not fixed here.
 */
package com.dorbevan.model;

import java.util.List;
import java.util.Map;

public class ApplicationRemoteSettings extends APIResponseObject {
	private static final long serialVersionUID = 2406891250614228294L;

	public boolean enable_ads;
	public int seconds_between_interstitials;
	public int mix_set_ad_period;
	public int ad_show_delay_rate;
	public Map api_urls;
	public List tips;
}
