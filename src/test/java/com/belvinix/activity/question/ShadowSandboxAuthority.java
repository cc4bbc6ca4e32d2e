package com.belvinix.activity.question;

import android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority;
import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host gap: on SDK 35 ActivityThread asks the SDK-sandbox check about every activity that
 * LocalActivityManager (MainTab's tabs) launches, and Robolectric's package manager cannot answer it.
 * No activity of this app is an SDK-sandbox activity.
 */
@Implements(value = SdkSandboxActivityAuthority.class, isInAndroidSdk = false)
public class ShadowSandboxAuthority {
	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		return false;
	}
}
