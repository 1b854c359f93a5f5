/*
 * Stand-in for Google Play services availability (com.google.android.gms:play-services-base):
 * GoogleApiAvailability and ConnectionResult, only the members the app calls. The map stand-in
 * beside it needs no Play services, so it is always available.
 */
package com.google.android.gms.common

import android.content.Context

class ConnectionResult {
    companion object {
        const val SUCCESS = 0
    }
}

class GoogleApiAvailability private constructor() {

    fun isGooglePlayServicesAvailable(context: Context): Int = ConnectionResult.SUCCESS

    companion object {
        private val instance = GoogleApiAvailability()

        @JvmStatic
        fun getInstance(): GoogleApiAvailability = instance
    }
}
