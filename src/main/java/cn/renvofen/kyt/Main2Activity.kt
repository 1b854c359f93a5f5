/*
 * Screen that only inflates the activity_main2 layout; it holds no state and no logic of its own.
 */
package cn.renvofen.kyt

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class Main2Activity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main2)
    }
}
