/*
 * Shows the tags stored in the mTagDB table as a list and lets the user recolor, rename or delete
 * them. onResume runs queryTags, copies each row into the tags list through refreshTags and builds
 * the adapter; each later change writes to the database, repeats queryTags and refreshTags, then
 * notifies the adapter. Clicks and long presses map a list position back to a row by rerunning the
 * same query and reading column 0 as the tag id. The activity finishes itself on pause and on
 * stop.
 */
package jp.gr.java_conf.timeweaver

import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.ContextMenu
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ListView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import app.memo.ui.CustomData
import app.memo.ui.DatabaseHelper
import app.memo.ui.MemoListAdapter
import app.memo.ui.RgbColor

class TagList : AppCompatActivity() {
    private var dbHelper: DatabaseHelper? = null
    /**
     * Tag id for the open color picker; showColorPicker sets it and updateColor reads it, since
     * the pick callback only receives the palette index.
     */
    private var tagId = 0
    private var listView: ListView? = null
    private var adapter: MemoListAdapter? = null
    /**
     * Screen size in pixels, measured once in onCreate; width sets the swatch width and is passed
     * to the list adapter, height sets the swatch height.
     */
    private var width = 0
    private var height = 0
    private var context: Context? = null
    private lateinit var preferences: SharedPreferences
    private var toolbar: Toolbar? = null
    /**
     * SQL last run by queryTags; onItemClicked reruns it so a clicked position finds the same row
     * the list was built from.
     */
    private var query = ""

    /**
     * Entries are looked up by the index the color dialog reports, so their order must match the
     * swatch order built in showColorPicker.
     */
    companion object {
        // 色選択ダイアログで使う "R,G,B" 形式の色
        @JvmField
        var palette = arrayOf("230,0,18","235,97,0","243,152,0","252,200,0","255,251,0","207,219,0","143,195,31","34,172,56","0,153,68","0,155,107","0,158,150","0,160,193","0,160,233","0,134,209","0,104,183","0,71,157","29,32,136","96,25,134","146,7,131","190,0,129","228,0,127","229,0,106","229,0,79","230,0,51","255,0,0","255,0,128","255,0,255","128,0,255","0,0,255","0,128,255","0,255,255","0,255,128","0,255,0","128,255,0","255,128,0","128,0,0","128,0,128","0,0,128","0,128,128","128,128,0")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        preferences = getSharedPreferences("preferences",
            Context.MODE_PRIVATE)
        // A missing style_id defaults to 1, so the second theme applies unless 0 was stored;
        // setTheme runs before super.onCreate and setContentView so the layout is inflated with
        // it.
        if (preferences.getInt("style_id", 1) != 0) {
            setTheme(R.style.AppTheme2)
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_timememo_list)
        val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = wm.defaultDisplay
        val size = Point()
        display.getSize(size)
        width = size.x
        height = size.y
        context = this
        listView = findViewById<View>(android.R.id.list) as ListView
        listView!!.onItemClickListener = itemClickListener
        // A long press on a row opens the delete menu (onCreateContextMenu).
        registerForContextMenu(listView)
        toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        toolbar!!.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return super.onCreateOptionsMenu(menu)
    }

    override fun onCreateContextMenu(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo)
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_delete_tag, menu)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)

    }

    override fun onPause() {
        super.onPause()
        // Finishing on pause and again on stop keeps the activity from staying in the back stack;
        // coming back needs a fresh launch, which loads the tags in onResume.
        finish()
    }

    override fun onResume() {
        super.onResume()
        // Reloads tags from the database each time the activity comes to the front and builds a
        // new adapter over the tags list.
        refreshTags(queryTags())
        adapter = MemoListAdapter(this, 0, tags, width, 0, 10)
        listView!!.adapter = adapter
    }

    override fun onStop() {
        super.onStop()
        finish()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
    }

    /**
     * An exact match on mTag counts as taken. The check removes spaces from the text, as
     * renameTagInDb stores it.
     */
    private fun tagExists(tag: String): Boolean {
        val sql = "select * from mTagDB where mTag=?"
        val db = DatabaseHelper(this).writableDatabase
        val cursor = db.rawQuery(sql, arrayOf(Regex(" ").replace(tag, "")))
        var tagNumber = 0
        if (cursor != null){
            tagNumber = cursor.count
            cursor.close()
        }
        db.close()
        if (tagNumber == 0) {
            return false
        }
        return true
    }

    private fun queryTags(): Cursor {
        dbHelper = DatabaseHelper(this)
        val db = dbHelper!!.readableDatabase
        query = "select * from mTagDB "
        return db.rawQuery(query, null)
    }

    private fun onItemClick(av: AdapterView<*>, v: View?, position: Int, id: Long) {
        onItemClicked(av as ListView, v, position, id)
    }

    private fun deleteTag(tagId: Int, dialog: DialogInterface, which: Int) {
        val db = dbHelper!!.writableDatabase
        // As in showDeleteConfirm, the memos of the tag fall back to tag number 0.
        db.delete("mTagDB", "_id=$tagId", null)
        db.update("timeMemoDB", ContentValues().apply { put("mTagNum", 0) }, "mTagNum=?", arrayOf(tagId.toString()))
        db.close()
        refreshTags(queryTags())
        adapter!!.notifyDataSetChanged()
    }

    private fun onDeleteDismissed(dialog: DialogInterface, which: Int) {}

    private fun showRenameDialog(tagName: String, tagId: Int) {
        val alert = android.app.AlertDialog.Builder(this)
        val editText = EditText(this)
        editText.setText(tagName)
        alert.setTitle(R.string.change_name)
        alert.setView(editText)
        // A name that matches an existing tag once spaces are removed shows a toast and reopens
        // the dialog with the old name, not the typed one; otherwise the tag is renamed and the
        // list reloaded.
        alert.setPositiveButton(R.string.ok) { dialog, which ->
            if (tagExists(editText.text.toString())) {
                Toast.makeText(applicationContext, R.string.duplicate, Toast.LENGTH_LONG).show()
                showRenameDialog(tagName, tagId)
            } else {
                renameTagInDb(editText.text.toString(), tagId)
                Toast.makeText(applicationContext, getString(R.string.rename_done, editText.text.toString()), Toast.LENGTH_SHORT).show()
                refreshTags(queryTags())
                adapter!!.notifyDataSetChanged()
            }
        }
        alert.setNegativeButton(R.string.cancel, DialogInterface.OnClickListener {
            dialog, which -> dialog.cancel()
        })
        alert.show()
    }

    private fun showDeleteConfirm(tagId: Int, tagName: String) {
        val alert = android.app.AlertDialog.Builder(this)
        alert.setTitle(R.string.delete_tag)
        alert.setMessage(
            getString(R.string.tag) + " : " + tagName + System.getProperty("line.separator") + getString(R.string.delete_tag_confirmation, getString(R.string.tag)) + System.getProperty(
                "line.separator"
            ) + getString(R.string.undo_impossible)
        )
        // Yes deletes the tag row, resets mTagNum to 0 on its memos, reloads the list, then
        // reports the deletion in another dialog.
        alert.setPositiveButton(R.string.yes) { dialog, which ->
            val db = dbHelper!!.writableDatabase
            db.delete("mTagDB", "_id=$tagId", null)  //mTagDBテーブルから削除
            val contentValues = ContentValues()
            contentValues.put("mTagNum", "0")
            db.update("timeMemoDB", contentValues, "mTagNum=$tagId", null)                //timeMemoDBテーブルのタグ指定を解除
            db.close()
            refreshTags(queryTags())
            adapter!!.notifyDataSetChanged()
            Preferences.showAlertDialog(context, "", getString(R.string.delete_done,getString(R.string.tag), tagName))
        }
        alert.setNegativeButton(R.string.cancel,
            DialogInterface.OnClickListener { dialog, which ->
                dialog.cancel()
            })
        alert.show()
    }

    private fun onColorPicked(dialog: DialogInterface, which: Int) {
        // which is the clicked swatch's position, and swatches were built in palette order, so it
        // indexes palette directly; updateColor stores that string for the tag in the tagId field.
        updateColor(Companion.palette[which])
        refreshTags(queryTags())
        adapter!!.notifyDataSetChanged()
    }

    private fun showTagOptions(tagName2: String, tagId: Int) {
        val items = arrayOf<CharSequence>(getString(R.string.change_color), getString(R.string.change_name), getString(R.string.delete))
        val alert = android.app.AlertDialog.Builder(this)
        // The chosen entry's position selects the action: 0 color, 1 rename, 2 delete, matching
        // the order of items.
        alert.setItems(items) { dialog, which ->
            when (which) {
                0 -> showColorPicker(tagName2, tagId)
                1 -> showRenameDialog(tagName2, tagId)
                2 -> showDeleteConfirm(tagId, tagName2)
            }
        }
        alert.show()
    }

    private val itemClickListener = AdapterView.OnItemClickListener { av, v, position, id -> onItemClick(av, v, position, id) }

    /**
     * Rows shown in the list; refreshTags clears and refills this same object instead of assigning
     * a new list, and each caller then calls notifyDataSetChanged.
     */
    private var tags: MutableList<CustomData> = ArrayList()

    private fun refreshTags(cursor: Cursor?) {
        if (cursor != null) {
            tags.clear()
            var hasMore = cursor.moveToFirst()
            while (hasMore) {
                val customData = CustomData()
                // The color column holds the palette string written by updateColor, read through
                // RgbColor for its red, green and blue.
                val c = cursor.getString(cursor.getColumnIndex("color"))
                val color = RgbColor(c)
                try {
                    customData.setTagColor(Color.argb(255, color.red, color.green, color.blue))
                    customData.setTagLength(cursor.getString(cursor.getColumnIndex("mTag")).length)
                    // With tagStyle_id 1 the row gets a fill at alpha 51 of 255 (20%) plus an
                    // opaque frame color; any other value gives a fill at alpha 128 (about 50%)
                    // and sets no frame color. If building a color throws
                    // IllegalArgumentException, the background falls back to light gray.
                    if (preferences.getInt("tagStyle_id", 0) == 1) {
                        customData.setBackgroundColor(Color.argb(51, color.red, color.green, color.blue))
                        customData.setFrameColor(Color.argb(255, color.red, color.green, color.blue))
                    } else {
                        customData.setBackgroundColor(Color.argb(128, color.red, color.green, color.blue))
                    }
                } catch (e: IllegalArgumentException) {
                    customData.setBackgroundColor(Color.LTGRAY)
                }

                customData.setText("     ")
                customData.setTagName(cursor.getString(cursor.getColumnIndex("mTag")))
                // Column 0 of select * is read as the tag id, the same column onItemClicked and
                // onContextItemSelected use.
                customData.setId(cursor.getInt(0))
                tags.add(customData)
                hasMore = cursor.moveToNext()
            }
            cursor.close()
        }
        // Closes the helper that the paired queryTags call stored in dbHelper; this runs even when
        // the cursor is null.
        dbHelper!!.close()
    }

    private fun renameTagInDb(tagName: String, tagId: Int){
        val helper = DatabaseHelper(this)
        val db = helper.writableDatabase
        val values = ContentValues()
        values.put("mTag", Regex(" ").replace(tagName, ""))
        db.update("mTagDB", values, "_ID=$tagId", null)
        helper.close()
    }


    /**
     * Uses the tagId field rather than a parameter, so it updates the tag last passed to
     * showColorPicker.
     */
    fun updateColor(colorName: String?) {
        val helper = DatabaseHelper(this)
        val db = helper.writableDatabase
        val values = ContentValues()
        values.put("color", colorName)
        db.update("mTagDB", values, "_ID=$tagId", null)
        helper.close()
    }

    fun createColorSwatch(colorName: String?): BitmapDrawable {
        val heightFraction = .1f
        // The swatch spans the full screen width and 10% of the screen height, e.g. 1080×1920
        // gives a 1080×192 bitmap whose opaque right band starts at x = 1026.
        val swatchHeight = height * heightFraction
        val paint = Paint()
        paint.style = Paint.Style.FILL
        val bitmap = Bitmap.createBitmap(width, swatchHeight.toInt(), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val color: RgbColor = RgbColor(colorName!!)
        try {
            // The body is drawn half transparent at alpha 128, falling back to light gray if
            // building the color throws.
            paint.color = Color.argb(128, color.red, color.green, color.blue)
        } catch (e: IllegalArgumentException) {
            paint.color = Color.LTGRAY
        }
        canvas.drawRect(0f, 0f, width.toFloat(), swatchHeight, paint)
        // 右端に不透明の帯を描く
        paint.color = Color.argb(255, color.red, color.green, color.blue)
        canvas.drawRect(width * 0.95f, 0f, width.toFloat(), swatchHeight, paint)
        return BitmapDrawable(resources, bitmap)
    }

    protected fun onItemClicked(l: ListView?, v: View?, position: Int, id: Long) {
        dbHelper = DatabaseHelper(this)
        val db = dbHelper!!.writableDatabase
        val cursor = db.rawQuery(query, null)
        // Position n of the list is the nth row of the query refreshTags loaded, so the same query
        // moved to that position reads the clicked tag's name and id.
        cursor.moveToPosition(position)
        val tagClicked = cursor.getString(cursor.getColumnIndex("mTag"))
        val tagId = cursor.getInt(0)
        // showTagOptions only builds and shows the dialog and its callbacks get the name and id as
        // values, so the cursor and helper can be closed right after.
        showTagOptions(tagClicked, tagId)
        cursor.close()
        dbHelper!!.close()
    }

    fun showColorPicker(tagName: String, tagId: Int) {
        this.tagId = tagId
        val colorSwatches = ArrayList<CustomData>()
        for (i in Companion.palette.indices) {
            val image = CustomData()
            image.setBitmap(createColorSwatch(Companion.palette[i]).bitmap)
            colorSwatches.add(image)
        }
        val adapter = MemoListAdapter(this, 0, colorSwatches)
        val alert = android.app.AlertDialog.Builder(this)
        alert.setTitle(tagName)
        alert.setAdapter(adapter) { dialog, which -> onColorPicked(dialog, which)
        }
        alert.show()
    }

    override fun onContextItemSelected(item: MenuItem): Boolean {
        // A long press gives the row position in the menu info; a fresh query moved to that
        // position yields the tag id for the delete confirmation.
        val info = item.menuInfo as AdapterView.AdapterContextMenuInfo?
        val cursor = queryTags()
        startManagingCursor(cursor)
        cursor.moveToPosition(info!!.position)
        val tagId = cursor.getInt(0)
        val alert = android.app.AlertDialog.Builder(this)
        alert.setTitle(R.string.tag_delete_check)
        alert.setMessage(getString(R.string.delete_tag_confirmation, getString(R.string.tag)))
        // Confirming calls deleteTag, which removes the tag, moves its memos to tag number 0 and
        // reloads the list; cancel does nothing.
        alert.setPositiveButton(R.string.delete_yes) { dialog,
                                                which ->
            deleteTag(tagId, dialog, which)
        }
        alert.setNegativeButton(R.string.cancel,
            DialogInterface.OnClickListener { dialog, which ->
                onDeleteDismissed(dialog, which)
            })
        alert.show()
        return super.onContextItemSelected(item)
    }
}
