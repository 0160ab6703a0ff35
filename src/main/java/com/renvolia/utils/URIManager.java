package com.renvolia.utils;

import android.content.Intent;
import android.net.Uri;
import android.text.Html;

/**
 * Builds the intent that acts on a URI: mailto: composes an e-mail (subject, HTML body), tel:
 * opens the dialer, sms: starts a text message, anything else (http and https links) is viewed.
 */
public class URIManager
{
	/**
	 * Null when there is no URI to act on.
	 */
	public static Intent actionURI(String uri, String subject, String body) {
		if (uri == null || uri.trim().length() == 0)
			return null;

		Uri data = Uri.parse(uri.trim());
		String scheme = data.getScheme();
		Intent intent;
		if ("mailto".equalsIgnoreCase(scheme))
		{
			intent = new Intent(Intent.ACTION_SENDTO, data);
			if (subject != null)
				intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			if (body != null)
				intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));
		}
		else if ("tel".equalsIgnoreCase(scheme))
		{
			intent = new Intent(Intent.ACTION_DIAL, data);
		}
		else if ("sms".equalsIgnoreCase(scheme) || "smsto".equalsIgnoreCase(scheme))
		{
			intent = new Intent(Intent.ACTION_SENDTO, data);
			if (body != null)
				intent.putExtra("sms_body", body);
		}
		else
		{
			intent = new Intent(Intent.ACTION_VIEW, data);
		}
		return intent;
	}
}
