/*
 * Application subclass holding one public, mutable search string, initially empty.
 */
package com.seldetra.android;

import android.app.Application;

public class StoryApplication extends Application
{
	public String gSearch = "";
}
