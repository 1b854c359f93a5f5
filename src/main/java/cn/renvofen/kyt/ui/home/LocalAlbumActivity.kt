/*
 * Shows the local album by putting a new LocalAlbumFragment into the layout's fragment container.
 */
package cn.renvofen.kyt.ui.home

import android.os.Bundle

import cn.renvofen.kyt.R
import cn.renvofen.kyt.ui.BaseActivity

import app.pages.LocalAlbumFragment

class LocalAlbumActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_local_album)
        val fragment: LocalAlbumFragment = LocalAlbumFragment()
        // Runs on every onCreate, including recreation, so a fresh fragment replaces any restored
        // one.
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.viewFragmentContainer, fragment)
            .commit()
    }
}
