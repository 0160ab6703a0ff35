// Stand-in for the pre-roll video ad SDK's AdDelegate (not the real library): what an Ad reports to.
package com.brightroll.androidsdk;

import android.content.Context;

public interface AdDelegate {
	public void adFetched(Ad ad);

	public void adFetchFailed(Ad ad);

	public Context getAdContext();
}
