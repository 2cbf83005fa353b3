// Stand-in for Unity's player activity: the game's activity, which calls the plug-in and which a
// tapped notification opens. Unity is not rebuilt here.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity
{
}
