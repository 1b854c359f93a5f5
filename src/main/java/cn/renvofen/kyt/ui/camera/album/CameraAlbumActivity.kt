/*
 * Inflates the album layout, places a new album fragment in its container and keeps a reference to
 * that fragment.
 */
package cn.renvofen.kyt.ui.camera.album

import android.os.Bundle
import app.camera.album.CameraAlbumFragment
import cn.renvofen.kyt.R
import cn.renvofen.kyt.ui.camera.CameraActivity

class CameraAlbumActivity : CameraActivity() {
    private var albumFragment: CameraAlbumFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera_album2)
        // Using replace rather than add leaves only this fragment in the container.
        CameraAlbumFragment().apply {
            albumFragment = this
            supportFragmentManager.beginTransaction()
                .replace(R.id.viewFragmentContainer, this)
                .commit()
        }
    }
}
