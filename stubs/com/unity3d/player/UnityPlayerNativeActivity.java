package com.unity3d.player;

/** Stand-in for the older Unity engine's native player activity (a host, not rebuilt here). */
public class UnityPlayerNativeActivity extends UnityPlayerActivity {
}
