/*
 * An AlertDialog that carries a string tag set by its caller; the three constructors pass straight
 * through, and the tag stays null until setTag is called.
 */
package com.seldetra.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class StoryAlertDialog extends AlertDialog
{
	private String tag;

	public StoryAlertDialog(Context context)
	{
		super(context);
	}

	public StoryAlertDialog(Context context, int theme)
	{
		super(context, theme);
	}

	public StoryAlertDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener)
	{
		super(context, cancelable, cancelListener);
	}

	public String getTag()
	{
		return tag;
	}

	public void setTag(String tag)
	{
		this.tag = tag;
	}
}
