package app.alveria

import android.app.Activity

// Placeholder until issue 11.
class LauncherActivity : Activity()
