package com.sec.android.app.launcher.activities

import android.app.Activity

/** Stands in for the launcher's home activity: InteractionRefresh knows it by this name. */
class LauncherActivity : Activity()
