/*
 * Fills in this station's id, app name and intro class so the shared intro screen can run with
 * these values.
 */
package com.bratebex.bratebex90s;

import com.bratebex.absolutelistenbase.IntroActivity;

public class Absolute90sIntroActivity extends IntroActivity
{
	protected static final String STATION_ID = "ab9";
    protected static final String APP_NAME = "Absolute90s";

	@Override
	protected void initConfig()
	{
		stationId = STATION_ID;
		appName = APP_NAME;
		introStationClass = Absolute90sIntroActivity.class;
	}
}
