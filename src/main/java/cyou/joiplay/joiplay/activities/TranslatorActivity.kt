/*
 * Shows the translator layout and does nothing else; no views are bound and no listeners are set.
 */
package cyou.joiplay.joiplay.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import cyou.joiplay.joiplay.R

class TranslatorActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_translator)


    }
}
