// Stand-in for the maker's licence service, which can't be had here: every check is refused.
package com.obdenix.music.gshopy

import android.content.Context

object LicenseAccess {
    fun verify(context: Context, token: String, force: Boolean): Boolean = false
}
