package com.dalmetix.mobile

import android.content.Context

/**
 * Throws ClassCastException whenever the application context is not a DalmetixApplication.
 */
fun Context.dalmetixApp(): DalmetixApplication = applicationContext as DalmetixApplication
