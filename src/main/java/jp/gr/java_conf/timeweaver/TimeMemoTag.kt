/*
 * Lets the user pick or type a tag made of a main tag and optional sub tags joined by a separator,
 * suggests matches from the tag tables, and returns the chosen tag to the caller as an activity
 * result. onCreate reads the incoming tag from the intent, picks main or sub mode, builds the
 * first SQL suggestion query and fills the list. After that, each edit goes through the
 * TextWatcher, which recomputes tagName, tagId, mode and query and then refreshes the list and the
 * coloured spans. The fields query, mode, tagName, tagId, tagColor and the shared spannable
 * builder are state that these methods read and overwrite, so the order of updates matters.
 * Tapping a suggestion rewrites the text from the same query, and confirmTag stores any new main
 * tag in mTagDB before finishing with RESULT_OK and the TAG, MTAGNO, MTAG and TAGCOLOR extras.
 */
package jp.gr.java_conf.timeweaver

import android.app.Activity
import android.app.AlertDialog
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteException
import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.Selection
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.memo.ui.CustomData
import app.memo.ui.DatabaseHelper
import app.memo.ui.MemoListAdapter
import app.memo.ui.RgbColor
import java.util.ArrayList

/**
 * Holds all editing state in mutable fields that the text watcher, the click listeners and the
 * database helpers share.
 */
class TimeMemoTag : AppCompatActivity() {
    /**
     * Segments of the last text passed to splitTagPath, split on the separator with trailing empty
     * segments dropped.
     */
    lateinit var tagArray: Array<String>
    lateinit var listView: ListView
    lateinit var editText: EditText

    lateinit var dbHelper: DatabaseHelper
    /**
     * SQL text that refreshTagList runs to fill the list; selectTagAt runs the same string again
     * and reads the row at the tapped position, so the query must not change between showing the
     * list and handling a tap.
     */
    lateinit var query: String
    /**
     * Set to true once an edit contains the separator; nothing in this class sets it back to
     * false.
     */
    var subTagMode: Boolean = false
    /**
     * Either "main" (main tags from mTagDB) or "sub" (sub tags from timeMemoDB); buildQuery,
     * refreshTagList, selectTagAt and buildTagSpannable all branch on it.
     */
    var mode: String? = null
    /**
     * Main tag part of the current text; splitTagPath sets it to the first segment, or to an empty
     * string when the text is empty or begins with the separator.
     */
    var tagName: String? = null
    /**
     * Sub-tag path of the tag passed in, used only for the first sub-mode query.
     */
    private var initialPrefix: String? = null
    /**
     * Sub-tag path built by confirmTag and returned as the TAG extra.
     */
    private var fullTag: String? = null
    /**
     * Main tag colour as a comma-separated "r,g,b" string; null makes buildTagSpannable use the
     * style default and lets applyTagColor reset the strips.
     */
    var tagColor: String? = ""
    /**
     * Last text seen by onTextChanged; when the text differs, the shared spannable is cleared so
     * the next build starts empty.
     */
    var lastSeenTag: String? = null
    /**
     * Text just before the current edit, with ideographic spaces already replaced;
     * afterTextChanged uses it to tell a real edit from a setText of the same string.
     */
    var textBeforeChange: String? = null
    /**
     * mTagDB _ID of the current main tag: greater than zero for an existing tag, zero for none,
     * and -1 when the caller passes no mTagNum.
     */
    var tagId: Int = 0
    private lateinit var rootLayout: LinearLayout
    /**
     * Background strip tinted at alpha 51 with the tag colour.
     */
    lateinit var tintLayout: LinearLayout
    /**
     * Solid-colour strip; confirmTag reads its ColorDrawable background back as the colour to
     * save.
     */
    lateinit var accentLayout: LinearLayout
    private var screenWidth: Int = 0
    private var screenHeight: Int = 0
    /**
     * Single builder reused by buildTagSpannable, which appends to it, so it must be cleared first
     * (refreshTagList and onTextChanged do this) or the text would appear twice.
     */
    lateinit var spannable: SpannableStringBuilder
    lateinit var footerView: TextView
    /**
     * Starts as the launching intent, which is sent back on cancel; confirmTag replaces it with a
     * new intent that holds the result extras.
     */
    lateinit var resultIntent: Intent
    var hostContext: Context? = null
    /**
     * Splits the main tag from the sub tags; onCreate replaces this default with
     * R.string.split_mark before any parsing.
     */
    var separator: String = " "

    lateinit var mainTab: TextView
    lateinit var subTab: TextView

    /**
     * Non-zero selects the Orange theme; it also picks white or black active-tab text and light or
     * dark default colours.
     */
    private var styleId: Int = 0
    private var tagStyleId: Int = 0
    private var shadowCanvas: Canvas? = null
    /**
     * Shadow bitmaps for the inactive tab, created once in onWindowFocusChanged after the tabs
     * have a size and recycled in onDestroy.
     */
    private var mainTabShadow: Bitmap? = null
    private var subTabShadow: Bitmap? = null

    /**
     * Style 1 is the default, which selects the Orange theme below.
     */
    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        val prefs2 = getSharedPreferences("preferences", Context.MODE_PRIVATE)
        styleId = prefs2.getInt("style_id", 1)
        tagStyleId = prefs2.getInt("tagStyle_id", 0)// 0:fill 1:outline
        if (styleId != 0) {
            // setTheme must run before super.onCreate and setContentView so that the inflated
            // views use the Orange theme.
            setTheme(R.style.Orange)
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.tag_set)
        hostContext = this
        // Resets the companion's shared selection start for this new screen.
        selectionStart=0
        val wm = getSystemService(WINDOW_SERVICE) as WindowManager
        // The display size is used later for the swatch bitmaps, the accent strip width and the
        // bottom spacer.
        val disp = wm.defaultDisplay
        val size = Point()
        disp.getSize(size)
        screenWidth = size.x
        screenHeight = size.y
        rootLayout=findViewById(R.id.rootLayout)
        tintLayout=findViewById(R.id.tintLayout)
        accentLayout=findViewById(R.id.accentLayout)

        editText = findViewById(R.id.editText)

        val hint = Html.fromHtml(getString(R.string.edittexttag_hint))
        editText.hint = hint

        listView = findViewById(android.R.id.list)
        footerView = TextView(this)
        footerView.text = Html.fromHtml(getString(R.string.conections))
        footerView.setTextColor(Color.BLUE)
        footerView.setOnClickListener(mMemoFooterClickListener)
        // Gives the footer the theme's selectable-item background so it shows touch feedback; the
        // typed array is recycled once the resource ID has been read.
        val attrs = (hostContext as TimeMemoTag).obtainStyledAttributes(intArrayOf(R.attr.selectableItemBackground))
        footerView.setBackgroundResource(attrs.getResourceId(0, 0))
        attrs.recycle()
        // The footer is added as not selectable, so item clicks reach selectTagAt only for
        // positions that map to query rows.
        listView.addFooterView(footerView, null, false)

        mainTab = findViewById(R.id.mainTagTab)
        mainTab.setOnClickListener(mainTabClick)
        subTab = findViewById(R.id.subTagTab)
        subTab.setOnClickListener(subTabClick)

        findViewById<ImageView>(R.id.clearTag).setOnClickListener { clearInput(it) }
        findViewById<LinearLayout>(R.id.returnLayout).setOnClickListener {
            setResult(Activity.RESULT_CANCELED, resultIntent)
            finish()
        }
        findViewById<LinearLayout>(R.id.tagSetLayout).setOnClickListener {
            confirmTag()
        }
        // The colour picker opens only for a main tag not yet in mTagDB (tagId zero or less) and
        // only when the text has a main tag part, because existing tags keep their stored colour.
        accentLayout.setOnClickListener {
            val tagText = replaceIdeographicSpaces(editText.text.toString())
            if (tagId <= 0 && !tagText.startsWith(separator)) {
                showColorDialog()
            }
        }

        val subText=findViewById<TextView>(R.id.subText)
        val forw=findViewById<ImageView>(R.id.forwardTo)
        forw.setImageResource(R.drawable.mform_forward_selector)
        // Tints the arrow icons with the sub text's colour so they follow the theme.
        forw.setColorFilter(subText.currentTextColor,PorterDuff.Mode.SRC_IN)
        val backw=findViewById<ImageView>(R.id.backto)
        backw.setImageResource(R.drawable.mform_backward_selector)
        backw.setColorFilter(subText.currentTextColor,PorterDuff.Mode.SRC_IN)

        listView.onItemClickListener = mMemoListItemClickListener
        // Must be read before the intent tag is parsed below, since every split uses it.
        separator = getString(R.string.split_mark)

        resultIntent = intent
        val tag = resultIntent.getStringExtra("Tag")
        tagName = resultIntent.getStringExtra("mTag")
        // -1 when the caller passes no mTagNum; applyTagColor treats it the same as having no main
        // tag.
        tagId = resultIntent.getIntExtra("mTagNum", -1)

        spannable = SpannableStringBuilder()
        // Runs while the text is still empty, so when tagId is zero or less it resets both strips
        // to the style default.
        applyTagColor()

        var cleanTag: String? = tag
        // The "Tag" extra must be present, because the !! throws otherwise; one trailing separator
        // is dropped, e.g. "Work " becomes "Work" with a space separator.
        if (cleanTag!!.length > 0 && cleanTag[cleanTag.length - 1].toString() == separator)
            cleanTag = cleanTag.substring(0, cleanTag.length - 1)

        // A separator anywhere means a sub tag is being edited; with a space separator, "Work
        // Meeting" gives tagName "Work" and initialPrefix "Meeting".
        if (cleanTag.indexOf(separator) != -1) {
            mode = "sub"
            // splitTagPath also sets tagName and tagArray as side effects; tagName is set again
            // just below.
            initialPrefix = splitTagPath(cleanTag)
            if (cleanTag.indexOf(separator) != 0) {
                tagName = cleanTag.split(Regex(separator)).dropLastWhile { it.isEmpty() }[0]
            } else {
                tagName = ""
            }
            if (!cleanTag.startsWith(separator)) {
                // Suggests sub tags of this main tag whose Tag starts with the current sub path,
                // most used first; single quotes are doubled so the text stays inside the SQL
                // string literal.
                query = ("select mTagDB._ID, mTag, mTag || '" + separator + "' || Tag as sTag, color from timeMemoDB "
                        + "inner join mTagDB on mTagNum=mTagDB._ID where Tag like '"
                        + (Regex("'").replace(initialPrefix!!, "''") + "%'") + " and mTagNum=" + tagId
                        + " group by Tag order by count(Tag) DESC")
            } else {
                // Sub tags with no main tag (mTagNum=0) get black as a placeholder colour and a
                // null mTag, as timeMemoDB holds no main tag name.
                query = ("select _ID, null as mTag, '" + separator + "' || Tag as sTag, '0,0,0' as color from timeMemoDB where mTagNum=0 group by sTag order by count(sTag) DESC")
            }
        } else {
            mode = "main"
            tagName = cleanTag

            // Suggests main tags whose name starts with the typed text.
            query = ("select _ID, mTag as sTag, color from mTagDB where mTag like '"
                    + (Regex("'").replace(tagName.toString(), "''") + "%' "))
        }
        Log.d("----", cleanTag)

        // Set before the watcher is attached, so this first text does not trigger the suggestion
        // logic.
        editText.setText(buildTagSpannable(cleanTag, tagColor))

        editText.isFocusableInTouchMode = true

        refreshTagList()

        // Empty strings rather than null, so the watcher's comparisons and the startsWith calls
        // work on the first edit.
        lastSeenTag = ""
        textBeforeChange = ""

        // Drives all live behaviour: beforeTextChanged records the old text and cursor,
        // onTextChanged recomputes tagName, tagId, mode and the list, and afterTextChanged decides
        // whether the coloured spans must be rebuilt with setText.
        val tagWatcher = object : TextWatcher {

            // Cursor position after the last real edit, restored when the watcher sees its own
            // setText.
            private var cursorAfter: Int = 0

            // Cursor before the edit; it equals the new position plus one after a single-character
            // deletion.
            private var cursorBefore: Int = 0

            // Start offset of the previous edit; a change in it sets pendingColorReset.
            private var prevCount: Int = 0
            private var cursorPos: Int = 0
            // True when the edit started at a different offset than the previous one; in some
            // cases below this forces a span rebuild.
            private var pendingColorReset: Boolean = false
            // Set in onTextChanged when the main tag part differs from tagName, and cleared at the
            // end of every afterTextChanged.
            private var textChangedFlag: Boolean = false

            override fun afterTextChanged(s: Editable) {
                // setText below fires the watcher again with the same string; in that nested call
                // the text equals textBeforeChange, so only the cursor is moved back to where the
                // user had it instead of to the start.
                if (textBeforeChange == replaceIdeographicSpaces(s.toString())) {
                    editText.setSelection(cursorAfter)
                } else {
                    cursorAfter = editText.selectionStart

                    // Index of the character just before the cursor, clamped to zero at the start
                    // of the text.
                    val check = if (editText.selectionStart - 1 < 0) 0 else editText.selectionStart - 1
                    // Spans are rebuilt only after typing the separator or deleting one character,
                    // the edits that can move where the bold main tag part ends.
                    if (!s.isEmpty() && replaceIdeographicSpaces(s[check].toString()) == separator ||
                        cursorBefore == editText.selectionStart + 1) {

                        Log.d(">>", ">>check<<" + mode)

                        // A changed main tag drops the old colour, so applyTagColor falls back to
                        // the looked-up or default colour.
                        if (textChangedFlag)
                            tagColor = null

                        applyTagColor()

                        spannable = buildTagSpannable(editText.text.toString(), tagColor)

                        // setText runs when the text gains or loses a leading separator, or when
                        // pendingColorReset is set; otherwise the spans already in the text are
                        // kept.
                        if (replaceIdeographicSpaces(s.toString()).startsWith(separator)) {
                            if (textBeforeChange!!.startsWith(separator)) {
                                if (pendingColorReset) {
                                    pendingColorReset = false
                                    editText.setText(spannable)
                                }
                            } else {
                                editText.setText(spannable)
                            }
                        } else if (textBeforeChange!!.startsWith(separator))
                            editText.setText(spannable)
                        else if (pendingColorReset) {
                            pendingColorReset = false
                            editText.setText(spannable)
                        }
                    }
                }
                textChangedFlag = false
                Log.d(">>", ">>check2<<" + s + "|" + lastSeenTag + "/" + textBeforeChange)
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                cursorBefore = editText.selectionStart
                textBeforeChange = replaceIdeographicSpaces(s.toString())
                pendingColorReset = prevCount != start
                prevCount = start
                cursorPos = editText.selectionStart
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val str = replaceIdeographicSpaces(s.toString())
                try {
                    // Throws when there is no separator (a substring end of -1); the catch then
                    // leaves textChangedFlag unchanged.
                    val mainTagName= str.substring(0, str.indexOf(separator))
                    if(tagName!=mainTagName)
                        textChangedFlag=true
                }catch(E:java.lang.Exception){}

                // Called for its side effects: it updates tagName and tagArray and may clear
                // tagColor.
                splitTagPath(str)

                // Finds the _id of the main tag named tagName; with several rows the last one
                // wins, and no row or a SQLite error gives tagId zero.
                dbHelper = DatabaseHelper(hostContext)
                val db = dbHelper.readableDatabase
                val old = "select * from mTagDB where mTag='" + Regex("'").replace(tagName!!, "''") + "'"
                try {
                    val cursolh = db.rawQuery(old, null)

                    if (cursolh.count != 0) {
                        cursolh.moveToFirst()

                        var bool = cursolh.moveToFirst()

                        while (bool) {
                            tagId = cursolh.getInt(cursolh.getColumnIndex("_id"))
                            bool = cursolh.moveToNext()
                        }
                    } else
                        tagId = 0
                    cursolh.close()

                } catch (e: SQLiteException) {
                    tagId = 0
                }

                dbHelper.close()
                // Mode follows the text: no separator means main-tag suggestions, otherwise
                // sub-tag ones.
                if (str.indexOf(separator) == -1) {
                    mode = "main"
                } else {
                    subTagMode = true
                    mode = "sub"
                    setSelectionStart(Selection.getSelectionStart(s))
                }
                // buildQuery reads the mode, tagName and tagId set just above, so this order must
                // be kept.
                buildQuery(str)
                refreshTagList()
                updateTabStyles()

                if (lastSeenTag != str) {
                    spannable.clear()
                    lastSeenTag = str
                }
            }
        }

        editText.addTextChangedListener(tagWatcher)
    }

    /**
     * Shows all main tags without a name filter and moves the cursor to the start.
     */
    private val mainTabClick = View.OnClickListener {
        query = "select _ID, mTag as sTag,color from mTagDB  "
        mode = "main"
        editText.setSelection(0)
        updateTabStyles()
        refreshTagList()
    }

    /**
     * Switching to sub tags adds the separator when the text lacks one, so buildQuery finds a main
     * tag part to filter on.
     */
    private val subTabClick = View.OnClickListener {
        if (mode == "main") {
            if (!editText.text.toString().contains(separator))
                editText.append(separator)
        }
        editText.setSelection(editText.length())
        mode = "sub"
        updateTabStyles()
        buildQuery(editText.text.toString())
        refreshTagList()
    }

    private val mMemoListItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ -> selectTagAt(position) }

    /**
     * Reruns the current query and reads the row at the tapped position, so it relies on the list
     * rows coming from the same query in the same order; column 0 is the row's _ID.
     */
    @Suppress("DEPRECATION")
    protected fun selectTagAt(position: Int) {

        dbHelper = DatabaseHelper(this)
        val db = dbHelper.writableDatabase
        val cursol = db.rawQuery(query, null)
        cursol.moveToPosition(position)
        startManagingCursor(cursol)
        spannable.clear()
        tagId = cursol.getInt(0)

        val aTextToArray = replaceIdeographicSpaces(editText.text.toString())
        val item: Array<String>
        // Text that starts with the separator holds sub tags with no main tag.
        if (aTextToArray.startsWith(separator)) {
            // Picking a main tag keeps the typed sub tags by appending them after it.
            if (mode == "main") {
                editText.text = buildTagSpannable(cursol.getString(cursol.getColumnIndex("sTag")),
                    cursol.getString(cursol.getColumnIndex("color")))
                item = cursol.getString(cursol.getColumnIndex("sTag")).split(Regex(separator)).dropLastWhile { it.isEmpty() }.toTypedArray()
                editText.append(aTextToArray)
            } else {
                item = arrayOf("null") + cursol.getString(cursol.getColumnIndex("sTag")).split(Regex(separator))
                    .dropLastWhile { it.isEmpty() }.toTypedArray()
                editText.text = buildTagSpannable(cursol.getString(cursol.getColumnIndex("sTag")),
                    cursol.getString(cursol.getColumnIndex("color")))
            }

        } else {
            // For plain text the chosen entry replaces the text; in main mode the separator and
            // any sub tags that followed the old main tag are added back.
            item= cursol.getString(cursol.getColumnIndex("sTag")).split(Regex(separator)).dropLastWhile { it.isEmpty() }.toTypedArray()
            editText.text = buildTagSpannable(cursol.getString(cursol.getColumnIndex("sTag")),
                cursol.getString(cursol.getColumnIndex("color")))
            if (mode == "main") {
                editText.append(separator + " ")
                if (aTextToArray.indexOf(separator) != -1) {
                    try {
                        editText.append(aTextToArray.substring(aTextToArray.indexOf(separator) + 1, aTextToArray.length))
                    } catch (e: Exception) {
                    }

                }
            }
        }
        try {
            // item is empty when the chosen name splits into no segments (for example a separator
            // alone), and tagName then becomes an empty string.
            tagName = item[0]
        } catch (e: Exception) {
            tagName = ""
        }

        db.close()
        dbHelper.close()

        //カーソルを最後に
        editText.setSelection(editText.length())

        // Colours the strips from the newly chosen tagId.
        applyTagColor()
    }

    /**
     * Makes full-width U+3000 spaces split tags the same way the separator does.
     */
    private fun replaceIdeographicSpaces(tagString: String): String {
        // Replace ideographic spaces with the separator
        return (Regex("\u3000").replace(tagString, separator))
    }

    /**
     * Only when the separator is not a plain space, this collapses double spaces and then the
     * separator followed by R.string.object_sep. Each replace runs in a loop because one pass can
     * leave a new pair: three spaces become two after the first pass and one after the second.
     */
    private fun normalizeTagText(TagString: String): String {
        var aTextToArray = replaceIdeographicSpaces(TagString)
        if (separator != " ") {
            do {
                aTextToArray = Regex("  ").replace(aTextToArray, " ")
            } while (aTextToArray.contains("  "))

            do {
                aTextToArray = Regex(separator + getString(R.string.object_sep)).replace(aTextToArray, separator)
            } while (aTextToArray.contains(separator + getString(R.string.object_sep)))
        }

        return aTextToArray
    }

    /**
     * Runs query and rebuilds the list adapter from scratch; as a side effect it empties the
     * shared spannable.
     */
    private fun refreshTagList() {

        spannable.clear()

        /* タグを表示する部分 */
        dbHelper = DatabaseHelper(this)
        val db = dbHelper.readableDatabase
        val cursol = db.rawQuery(query, null)
        if (cursol != null) {
            val items = ArrayList<CustomData>()
            var boolean = cursol.moveToFirst()

            while (boolean) {
                val data = CustomData()
                // Main rows take their own stored colour and are bold over the whole name; sub
                // rows bold only the main-tag prefix of "main + separator + sub".
                if (mode == "main") {
                    val rgbColor = RgbColor(cursol.getString(cursol.getColumnIndex("color")))
                    try {
                        // Alpha 255 for the text, and 51 (20%) or 153 (60%) for the row background
                        // in outline or fill style.
                        data.setColor(Color.argb(255, rgbColor.red, rgbColor.green, rgbColor.blue))
                        data.setBoldLength(cursol.getString(cursol.getColumnIndex("sTag")).length)
                        if (tagStyleId == 1) {
                            data.setBackgroundColor(Color.argb(51, rgbColor.red, rgbColor.green, rgbColor.blue))
                            data.setBorderColor(Color.argb(255, rgbColor.red, rgbColor.green, rgbColor.blue))
                        } else {
                            data.setBackgroundColor(Color.argb(153, rgbColor.red, rgbColor.green, rgbColor.blue))
                        }
                    } catch (e: IllegalArgumentException) {
                        data.setColor(Color.LTGRAY)
                    }

                    data.setMarker("     ")
                } else {
                    data.setSubTag(true)
                    if (cursol.getString(cursol.getColumnIndex("mTag")) != null) {
                        data.setBoldLength(cursol.getString(cursol.getColumnIndex("mTag")).length)
                    }
                }
                data.setTagName(cursol.getString(cursol.getColumnIndex("sTag")))

                items.add(data)
                boolean = cursol.moveToNext()
            }

            val adapter = MemoListAdapter(this,0,items,separator)

            listView.adapter = adapter

            cursol.close()
        }
        dbHelper.close()
    }

    /**
     * Builds query for the current mode; main mode uses tagName, so splitTagPath must already have
     * run on the new text.
     */
    fun buildQuery(workString: String) {
        if (mode == "main") {
            query = "select _ID, mTag as sTag,color from mTagDB where mTag like '" + Regex("'").replace(tagName!!, "''") + "%' "
        } else {
            // Records the selection start in the companion field.
            selectionStart = Selection.getSelectionStart(workString)
            // With a leading separator, suggests sub tags that have no main tag, matching the
            // whole text, leading separator included, as a prefix of sTag.
            if (workString.startsWith(separator)) {
                query = ("select mTagDB. _ID, mTag, '" + separator + "' || Tag as sTag, '0,0,0' as color from timeMemoDB "
                        + "left outer join mTagDB on mTagNum=mTagDB._ID where  sTag like '"
                        + Regex("'").replace(workString, "''") + "%'"
                        + " and (mTag is null or mTag='' ) group by sTag order by count(sTag) DESC")
            } else {
                // Otherwise suggests sub tags under tagId that start with the sub path; with a
                // space separator, "Work Mee" matches Tag values starting with "Mee".
                val tag = splitTagPath(workString)
                query = ("select mTagDB._ID, mTag, mTag || '" + separator + "' || Tag as sTag, color from timeMemoDB "
                        + "inner join mTagDB on mTagNum=mTagDB._ID where Tag like '" + Regex("'").replace(tag, "''") + "%' and mTagNum="
                        + tagId + " group by Tag order by count(Tag) DESC")
            }
        }
    }

    /**
     * Normalises the text and returns the segments after the first, joined by the separator with
     * empty segments skipped; with a space separator, "Work Meeting Notes" gives "Meeting Notes".
     * It also stores the segments in tagArray and sets tagName to the first segment, or to an
     * empty string for empty text or a leading separator. tagColor is cleared when that name
     * changes.
     */
    private fun splitTagPath(text: String): String {
        val normalized = normalizeTagText(text)
        // dropLastWhile removes trailing empty segments, so "Work " splits to just "Work".
        tagArray = normalized.split(Regex(separator)).dropLastWhile { it.isEmpty() }.toTypedArray()
        var subPath = ""
        for (i in 1 until tagArray.size) {
            // Empty middle segments from repeated separators are skipped: "Work  Notes" gives
            // "Notes".
            if (!tagArray[i].isEmpty()) {
                if (i < tagArray.size - 1)
                    subPath += tagArray[i] + separator
                else
                    subPath += tagArray[i]
            }
        }

        if (normalized.isNotEmpty() && !normalized.startsWith(separator)) {
            if (tagName != tagArray[0])
                tagColor = null
            tagName = tagArray[0]
        } else
            tagName = ""

        return subPath
    }

    /**
     * Replaces the single footer with two non-selectable text footers.
     */
    @Suppress("DEPRECATION")
    private val mMemoFooterClickListener = View.OnClickListener {
        listView.removeFooterView(footerView)
        val tx = TextView(hostContext)
        val b = TextView(hostContext)

        tx.text = Html.fromHtml(getString(R.string.conections))
        listView.addFooterView(tx, null, false)

        b.text = Html.fromHtml(getString(R.string.advanced_tag))
        listView.addFooterView(b, null, false)
    }

    /**
     * For a known tag (tagId > 0) it loads the stored colour into tagColor, tints the strip at
     * alpha 51 and paints the accent solid; without a row it resets. With no tag id, the colour is
     * kept only while tagColor is set and the text has a non-empty main tag part, which is how a
     * colour picked in the dialog survives edits.
     */
    fun applyTagColor() {
        if (tagId > 0) {
            dbHelper = DatabaseHelper(this)
            val db = dbHelper.writableDatabase
            val cursol = db.rawQuery("select * from mTagDB where _ID=" + tagId, null)
            var boolean: Boolean
            if (cursol != null && cursol.count > 0) {
                boolean = cursol.moveToFirst()
                while (boolean) {
                    val color = cursol.getString(cursol.getColumnIndex("color"))
                    val rgbColor = RgbColor(color)
                    tintLayout.setBackgroundColor(Color.argb(51, rgbColor.red, rgbColor.green, rgbColor.blue))
                    accentLayout.setBackgroundColor(Color.argb(255, rgbColor.red, rgbColor.green, rgbColor.blue))
                    tagColor = color
                    boolean = cursol.moveToNext()
                }
            } else {
                resetTagColor()
            }
            cursol?.close()
            dbHelper.close()
        } else {
            if (tagColor == null || (replaceIdeographicSpaces(editText.text.toString()).startsWith(separator))
                || editText.text.toString().isEmpty()) {
                resetTagColor()
            }
        }
    }

    /**
     * Marks the active tab with bold text and no background, and dims the other tab to half-alpha
     * grey over its shadow bitmap.
     */
    @Suppress("DEPRECATION")
    fun updateTabStyles() {
        if (mode == "main") {
            mainTab.setTypeface(Typeface.SERIF, Typeface.BOLD)
            if (styleId == 0)
                mainTab.setTextColor(Color.argb(255, 255, 255, 255))
            else
                mainTab.setTextColor(Color.argb(255, 0, 0, 0))
            subTab.setTypeface(Typeface.SERIF, Typeface.NORMAL)
            subTab.setTextColor(Color.argb(127, 127, 127, 127))
            mainTab.setBackgroundDrawable(null)
            subTab.setBackgroundDrawable(BitmapDrawable(resources, subTabShadow))
        } else {
            mainTab.setTypeface(Typeface.SERIF, Typeface.NORMAL)
            mainTab.setTextColor(Color.argb(127, 127, 127, 127))
            subTab.setTypeface(Typeface.SERIF, Typeface.BOLD)
            if (styleId == 0)
                subTab.setTextColor(Color.argb(255, 255, 255, 255))
            else
                subTab.setTextColor(Color.argb(255, 0, 0, 0))
            mainTab.setBackgroundDrawable(BitmapDrawable(resources, mainTabShadow))
            subTab.setBackgroundDrawable(null)
        }
    }

    fun etStart(view: View){
        editText.requestFocus()
    }

    /**
     * Paints both strips with the style's default grey (light 0xCC for style 0, dark 0x33
     * otherwise) and clears tagColor so later spans use the default too.
     */
    fun resetTagColor() {
        if (styleId == 0) {
            tintLayout.setBackgroundColor(Color.argb(51, 0xCC, 0xCC, 0xCC))
            accentLayout.setBackgroundColor(Color.argb(255, 0xCC, 0xCC, 0xCC))
            tagColor = null
        } else {
            tintLayout.setBackgroundColor(Color.argb(51, 0x33, 0x33, 0x33))
            accentLayout.setBackgroundColor(Color.argb(255, 0x33, 0x33, 0x33))
            tagColor = null
        }
    }

    /**
     * Returns null when either size is zero or less, as before layout. Otherwise it draws a
     * translucent wash, then blurred grey bars just outside the bottom edge and one side edge, so
     * only the blur spill shows inside. For a 200x50 tab the blur radius is 10 px and the bottom
     * bar spans y 50 to 65; direction 2 puts the side bar left of x 0, any other value right of
     * the width.
     */
    fun createShadowBitmap(width: Int, height: Int, direction: Int): Bitmap? {
        var shadow: Bitmap? = null
        if (width > 0 && height > 0) {
            shadow = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            shadowCanvas = Canvas(shadow!!)
            val paint = Paint()
            paint.color = Color.argb(255, 123, 123, 123)
            paint.maskFilter = BlurMaskFilter(height * 0.2f, BlurMaskFilter.Blur.NORMAL)
            if (styleId == 0) {
                // Dark wash for style 0 and light wash for the other styles, both at alpha 85.
                shadowCanvas!!.drawColor(Color.argb(85, 0, 0, 0))
            } else {
                shadowCanvas!!.drawColor(Color.argb(85, 255, 255, 255))
            }
            shadowCanvas!!.drawRect(0f, height.toFloat(), width.toFloat(), (height.toFloat()) * 1.3f, paint)
            if (direction == 2) {
                shadowCanvas!!.drawRect(-0.1f * width, 0f, 0f, height.toFloat(), paint)
            } else {
                shadowCanvas!!.drawRect(width.toFloat(), 0f, width * 1.1f, height.toFloat(), paint)
            }
        }
        return shadow
    }

    /**
     * Tab sizes are known only after layout, so the shadows are created here once and then reused;
     * the main tab's side shadow is on the right, the sub tab's on the left.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (mainTabShadow == null) {
            mainTabShadow = createShadowBitmap(mainTab.width, mainTab.height, 1)
        }
        if (subTabShadow == null) {
            subTabShadow = createShadowBitmap(subTab.width, subTab.height, 2)
        }
        updateTabStyles()
    }

    /**
     * Frees the shadow bitmaps' pixel memory and nulls the fields.
     */
    override fun onDestroy() {
        if (mainTabShadow != null) {
            mainTabShadow!!.recycle()
            mainTabShadow = null
        }
        if (subTabShadow != null) {
            subTabShadow!!.recycle()
            subTabShadow = null
        }
        super.onDestroy()
    }

    /**
     * Offers one swatch per palette colour, each a screen-wide bitmap one tenth of the screen
     * high. Picking one sets tagColor, tints both strips and rebuilds the text spans with that
     * colour.
     */
    fun showColorDialog() {
        val colors=TagList.palette
        val items = ArrayList<CustomData>()
        for (colorCon in colors) {
            val data = CustomData()
            data.setBitmap(createColorSwatch(colorCon, (screenHeight * 0.1).toInt(),
                    Bitmap.createBitmap(screenWidth, (screenHeight * 0.1).toInt(), Bitmap.Config.ARGB_8888)).bitmap)
            items.add(data)
        }
        val adapter=MemoListAdapter(this,0,items)

        val dialogBuilder = AlertDialog.Builder(this)
        dialogBuilder.setTitle(tagName.toString())
        val listener = DialogInterface.OnClickListener { _, i ->
            tagColor = colors[i]
            val rgbColor = RgbColor(tagColor!!)
            tintLayout.setBackgroundColor(Color.argb(51, rgbColor.red, rgbColor.green, rgbColor.blue))
            accentLayout.setBackgroundColor(Color.argb(255, rgbColor.red, rgbColor.green, rgbColor.blue))

            editText.text=buildTagSpannable(editText.text.toString(),tagColor)
        }
        dialogBuilder.setAdapter(adapter, listener)
        dialogBuilder.show()
    }
    /**
     * Builds the result and finishes: a new main tag is inserted into mTagDB with the accent
     * strip's colour, then tagId, tagName and tagColor are reloaded from that row and fullTag
     * becomes the sub-tag path. With a space separator, "Work Meeting Notes" returns TAG "Meeting
     * Notes", MTAG "Work" and the id of Work. Empty text returns an empty TAG and an empty colour.
     */
    fun confirmTag() {
        fullTag = ""
        val word = normalizeTagText(editText.text.toString())

        // applyTagColor, resetTagColor and the colour dialog set this background with
        // setBackgroundColor, and the cast relies on it being a ColorDrawable.
        val color = (accentLayout.background as ColorDrawable).color
        tagColor = ("" + Color.red(color) + "," + Color.green(color) + "," + Color.blue(color))

        // A text that is only the separator counts as empty.
        if (word != separator && word.isNotEmpty()) {
            // Sub tags without a main tag are stored under tagId zero.
            if (word.startsWith(separator)) {
                tagId = 0
            } else {
                val mTag = word.split(Regex(separator)).dropLastWhile { it.isEmpty() }[0]
                dbHelper = DatabaseHelper(this)
                val db = dbHelper.writableDatabase

                val cursol = db.rawQuery("select * from mTagDB where mTag='" + Regex("'").replace(mTag, "''") + "' ", null)
                // Inserts the main tag only when no row has exactly this name; insertOrThrow
                // throws if the insert fails.
                if (cursol != null && cursol.count == 0) {
                    val newTag = ContentValues()
                    newTag.put("mTag", mTag)
                    newTag.put("color", tagColor)
                    db.insertOrThrow("mTagDB", null, newTag)
                    Toast.makeText(hostContext, getString(R.string.addTag, mTag), Toast.LENGTH_LONG).show()
                }
                cursol?.close()
                // Reads the id back, whether the tag was just inserted or already existed.
                val cursol2 = db.rawQuery("select _ID from mTagDB where mTag='" + Regex("'").replace(mTag, "''") + "' ", null)
                if (cursol2 != null && cursol2.count > 0) {
                    cursol2.moveToFirst()
                    tagId = cursol2.getInt(0)
                    fullTag = tagName
                    cursol2.close()
                }
                dbHelper.close()
            }

            fullTag = normalizeTagText(editText.text.toString())

            val tagArray = fullTag!!.split(Regex(separator)).dropLastWhile { it.isEmpty() }.toTypedArray()
            var tagFull = ""

            // Same joining as splitTagPath: the segments after the first, with empty ones skipped.
            for (i in 1 until tagArray.size) {
                if (!tagArray[i].isEmpty()) {
                    if (i < tagArray.size - 1)
                        tagFull += tagArray[i] + separator
                    else
                        tagFull += tagArray[i]
                }
            }
            fullTag = tagFull
            dbHelper.close()

            dbHelper = DatabaseHelper(this)
            val db = dbHelper.readableDatabase
            var cursol: Cursor? = null
            try {
                // Any failure leaves cursol null, which takes the empty-tag branch below.
                cursol = db.rawQuery("select * from mTagDB where _ID=" + tagId, null)
            } catch (e: Exception) {
            }

            if (cursol != null && cursol.count > 0) {
                cursol.moveToFirst()

                tagName = cursol.getString(cursol.getColumnIndex("mTag"))
                tagColor = cursol.getString(cursol.getColumnIndex("color"))
            } else {
                // No main tag row (for example tagId zero) gives an empty name and the dark
                // default colour "51,51,51".
                tagName = ""
                tagColor = "51,51,51"
            }
            cursol?.close()

            // Drops one trailing separator from the sub path.
            if (fullTag!!.isNotEmpty() && fullTag!![fullTag!!.length-1].toString()==separator) {
                fullTag=fullTag!!.substring(0,fullTag!!.length-1)
            }
            if (tagName == null)
                tagName = ""
        } else {
            tagColor = ""
        }

        // A fresh intent is used so that the caller receives only these four extras.
        resultIntent = Intent()
        resultIntent.putExtra("TAG", fullTag)
        resultIntent.putExtra("MTAGNO", tagId)
        resultIntent.putExtra("MTAG", tagName)
        resultIntent.putExtra("TAGCOLOR", tagColor)
        setResult(Activity.RESULT_OK, resultIntent)
        dbHelper.close()
        finish()
    }
    /**
     * Clearing the text fires the watcher first; the fields are then reset, and applyTagColor
     * falls back to the default colour because tagId is zero.
     */
    private fun clearInput(view: View) {
        editText.editableText.clear()
        tagName = ""
        fullTag = ""
        tagId = 0
        applyTagColor()
    }

    /**
     * Appends aText to the shared spannable and styles its main-tag part: the whole text in main
     * mode, or the text up to the first separator in sub mode. With a space separator in sub mode,
     * "Work Meeting" is styled over 0 to 4, while a leading separator (0) or no separator (-1)
     * leaves it unstyled. Fill style 0 adds a half-alpha (128) colour background with white text;
     * outline style 1 colours the text only.
     */
    fun buildTagSpannable(aText: String?, colorFrom: String?): SpannableStringBuilder {
        val mainColor:String= colorFrom ?: (if (styleId == 0) "204,204,204" else "51,51,51")

        if ((aText!==null) && (aText.isNotEmpty())) {
            val length = if (mode == "main"){
                aText.length
            } else {
                replaceIdeographicSpaces(aText).indexOf(separator)
            }
            spannable.append(aText)

            if (length > 0) {
                spannable.setSpan(StyleSpan(Typeface.BOLD), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                if (tagStyleId == 0) {
                    spannable.setSpan(BackgroundColorSpan(colorWithAlpha(mainColor, 128)), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    spannable.setSpan(ForegroundColorSpan(Color.rgb(255, 255, 255)), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                } else if (tagStyleId == 1) {
                    spannable.setSpan(ForegroundColorSpan(colorWithAlpha(mainColor, 0xFF)), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
        }
        return spannable
    }

    /**
     * Draws a swatch into b, which must not be null: a pale fill at alpha 51 across the full width
     * and a solid bar over the right 5 percent. On a 1080-px-wide screen the bar spans x 1026 to
     * 1080.
     */
    @Suppress("DEPRECATION")
    fun createColorSwatch(sColor: String?,swatchHeight:Int, b:Bitmap?): BitmapDrawable {
        val swatchPaint= Paint()
        swatchPaint.style= Paint.Style.FILL

        val swatchCanvas= Canvas(b!!)

        val rgbColorSwatch = RgbColor(sColor!!)
        try {

            swatchPaint.color = Color.argb(51, rgbColorSwatch.red, rgbColorSwatch.green, rgbColorSwatch.blue)
        }catch (e:IllegalArgumentException){
            swatchPaint.color= Color.LTGRAY
        }
        swatchCanvas.drawRect(0.0f,0.0f,screenWidth.toFloat(), swatchHeight.toFloat(), swatchPaint)
        swatchPaint.color = Color.argb(255, rgbColorSwatch.red, rgbColorSwatch.green, rgbColorSwatch.blue)
        swatchCanvas.drawRect(0.95F*screenWidth,0.0F,screenWidth.toFloat(), swatchHeight.toFloat(), swatchPaint)
        return BitmapDrawable(b)
    }

    /**
     * Turns a colour string into a colour with the given alpha; text must not be null. The
     * RgbColor object is created before the try, so only the Color.argb step falls back to dark
     * grey at alpha 51.
     */
    fun colorWithAlpha(text: String?, alpha: Int): Int {
        val defaultColor = Color.argb(51, 0x33, 0x33, 0x33)
        val rgb = RgbColor(text!!)
        try {
            return Color.argb(alpha, rgb.red, rgb.green, rgb.blue)
        } catch (colorErr: IllegalArgumentException) {
            return defaultColor
        }
    }

    /**
     * The screen finishes whenever it leaves the foreground; no result is set here, so the caller
     * gets whatever setResult last stored.
     */
    override fun onPause() {
        finish()
        super.onPause()
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onResume() {
        super.onResume()
        // The accent strip is 1/20 of the screen wide and fills the parent height (-1 is
        // MATCH_PARENT). A spacer one tenth of the screen high is added to the root layout on
        // every resume, e.g. 192 px on a 1920-px-high display.
        accentLayout.layoutParams= LinearLayout.LayoutParams(screenWidth / 20, -1)
        rootLayout.addView(LinearLayout(this),LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, screenHeight / 10))
    }

    override fun onStop() {
        super.onStop()
    }

    companion object {
        /**
         * Kept in the companion, so one value is shared by every instance of this screen.
         */
        private var selectionStart: Int = 0
        fun setSelectionStart(start :Int ){
            selectionStart=start
        }
    }
}
