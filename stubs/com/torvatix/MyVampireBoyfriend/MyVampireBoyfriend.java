// Stand-in for the game's own activity, which hosts the engine: Android launches it, also from a
// tapped notice, and it only remembers the running instance that NotificationHelper uses.
package com.torvatix.MyVampireBoyfriend;

import android.app.Activity;
import android.os.Bundle;

public class MyVampireBoyfriend extends Activity
{
	private static MyVampireBoyfriend activity;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		activity = this;
	}

	public static MyVampireBoyfriend getActivity()
	{
		return activity;
	}
}
