/*
 * Shows the news layout and closes the screen when the confirm button is tapped.
 */
package cz.sysazo.chmu.basic.activity

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import cz.sysazo.chmu.basic.R

class NewsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_news)

        // Runs after setContentView because the getter calls findViewById on every access.
        confirm_btn.setOnClickListener { onConfirmClick() }
    }

    /** The layout's confirm button. */
    private val confirm_btn: View
        get() = findViewById(R.id.confirm_btn)

    private fun onConfirmClick() {
        finish()
    }

}
