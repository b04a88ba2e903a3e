/*
 * An editing screen for a single memo. It receives the text in the MEMO extra and, when button2 is
 * pressed, returns the edited text as "memo" with RESULT_OK. The close icon in the action bar
 * finishes without setting a result, so the caller gets RESULT_CANCELED.
 */
package jp.gr.java_conf.timeweaver

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText

class MemoPad : Activity() {

    private var memoEditText: EditText? = null
    lateinit var requestIntent: Intent

    override fun onCreate(savedInstanceState: Bundle?) {
        // A style_id of 0 selects the dark Holo theme. Any other value, including the default 1,
        // selects the light theme.
        val isDarkTheme = getSharedPreferences("preferences", MODE_PRIVATE)
            .getInt("style_id", 1) == 0
        // setTheme has to run before super.onCreate and setContentView for the theme to take
        // effect.
        if (isDarkTheme) {
            setTheme(android.R.style.Theme_Holo)
        } else {
            setTheme(android.R.style.Theme_Holo_Light)
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.leaf_memopad)

        memoEditText = findViewById<View>(R.id.memoEditText) as EditText
        requestIntent = intent
        // If MEMO is absent, the field starts empty.
        memoEditText!!.setText(requestIntent.getStringExtra("MEMO"))
        // 既存のテキストをセットした後、カーソル位置を文末に移動
        memoEditText!!.setSelection(memoEditText!!.length())

        (findViewById<View>(R.id.button2) as Button).setOnClickListener {
            saveMemoAndFinish()
        }
    }

    private fun saveMemoAndFinish() {
        // A fresh Intent replaces the incoming one, so the result carries only the "memo" extra.
        // Note that the key is lower-case here but upper-case on input.
        requestIntent = Intent()
        requestIntent.putExtra("memo", memoEditText!!.text.toString())
        setResult(RESULT_OK, requestIntent)
        finish()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Item id 1 has an empty title, so it shows only the close icon and is always placed in
        // the action bar.
        menu.add(0, 1, 0, "")
            .setIcon(android.R.drawable.ic_menu_close_clear_cancel)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            1 -> {
                // No setResult call is made here, so the edited text is discarded.
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
    }
}
