/*
 * Shows the splash layout for two seconds, then opens PDFMakerActivity and finishes itself, so
 * pressing back does not return to the splash.
 */
package image.to.pdf

import android.content.Intent
import android.os.Bundle
import android.os.Handler

import androidx.appcompat.app.AppCompatActivity

class SplashActivity : AppCompatActivity() {
    lateinit var mHandler: Handler
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        init()
    }

    fun init() {
        // Handler() binds to the calling thread's looper, which here is the main thread's.
        mHandler = Handler()
        mHandler.postDelayed({
            startApp()
        }, 2000)
    }

    override fun onDestroy() {
        // A splash closed within the two seconds opens nothing afterwards.
        mHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    fun startApp() {
        startActivity(Intent(this, PDFMakerActivity::class.java))
        finish()
    }
}
