/*
 * Binds list items to rows inflated from list_row, building a styled multi-line date text per item
 * and, in displayMode 1, an extra bottom overlay with a label, a detail line and toggle icons. The
 * constructor used sets the mode fields that getView reads on each bind, and init measures the
 * display for the sizing math that follows. getView either inflates a row and stores its views in
 * a ViewHolder tag, or reuses a recycled row's holder, and then recolours and refills it; one
 * shared SpannableStringBuilder is cleared and rebuilt per bind with appendStyledText. The
 * notification and timer handlers flip a flag on the item, write it back with saveItem, restyle
 * the detail line and call notifyDataSetChanged on Main.listAdapter, while the memo click only
 * toggles the item's id in Main.countDownIds.
 */
package app.memo.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.DecelerateInterpolator
import android.view.animation.TranslateAnimation
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import jp.gr.java_conf.timeweaver.Main
import jp.gr.java_conf.timeweaver.R
import jp.gr.java_conf.timeweaver.TimeMemo

/**
 * Adapter for the memo list view.
 */
class MemoListAdapter(
    private val context: Context,
    resource: Int,
    list: MutableList<out Any>?
) : ArrayAdapter<Any>(context, resource, list!!) {

    /**
     * One builder shared by all binds: getView clears it, appendStyledText and the memo section
     * refill it, and the result is assigned to dateView, so it must be fully built before the next
     * bind starts.
     */
    private val text: SpannableStringBuilder = SpannableStringBuilder()
    /**
     * Snapshot taken at construction, so later changes to Main.themeMode are not seen here; 0
     * gives black row backgrounds and black-based dim tints, any other value white ones.
     */
    private var theme: Int = Main.themeMode
    /**
     * Filled only by the six-argument constructor, whose rows use its resourceId as a ripple
     * background on the memo view and icons.
     */
    private var selectableBackground: TypedValue = TypedValue()
    // Row background: 0 opaque in the theme colour, otherwise transparent
    private var variant: Int = 0
    /**
     * 1 turns on the bottom overlay, per-bind overlay offsets and the theme-or-item colouring of
     * memoView, and makes getView inflate a new row on each bind.
     */
    private var displayMode: Int = 0
    /**
     * Pixels from init, or the caller's value in the width constructor; used for the slide-in
     * distance, date inset, tag indent and overlay offsets.
     */
    private var screenWidth: Int = 0
    /**
     * Drives the overlay text sizes, the memo text size and the button column height.
     */
    private var screenHeight: Int = 0
    /**
     * Bottom padding of dateView, applied again whenever the date inset changes.
     */
    private var padding: Int = 0
    /**
     * Above 0 gives dateView a left inset of screenWidth / 40 (27 px at 1080) and cuts it to this
     * many lines with an end ellipsis.
     */
    private var maxLines: Int = 0
    private var boldText: Boolean = false
    /**
     * Only the value 2 has an effect: a heading line before the memo text and a two-line cap on
     * dateView.
     */
    private var extraMode: Int = 0
    private val inflater: LayoutInflater

    init {
        // These strings are the values of Context.LAYOUT_INFLATER_SERVICE and
        // Context.WINDOW_SERVICE.
        inflater = context.getSystemService("layout_inflater") as LayoutInflater
        val wm = context.getSystemService("window") as WindowManager
        val display = wm.getDefaultDisplay()
        val size = Point()
        // getSize reports the app's usable area, which can be smaller than the physical panel when
        // system bars are excluded.
        @Suppress("DEPRECATION")
        display.getSize(size)
        screenWidth = size.x
        screenHeight = size.y
    }

    /**
     * Keeps the measured display size and only switches rows to a transparent background.
     */
    constructor(
        context: Context,
        resource: Int,
        list: MutableList<out Any>?,
        label: String?
    ) : this(context, resource, list) {
        variant = 2
    }

    /**
     * Replaces the measured width, so every width-based value in getView uses the caller's width;
     * memo text is also made bold at inflation.
     */
    constructor(
        context: Context,
        resource: Int,
        list: MutableList<out Any>?,
        width: Int,
        pad: Int,
        bold: Boolean,
        ext: Int
    ) : this(context, resource, list) {
        screenWidth = width
        padding = pad
        boldText = bold
        variant = 1
        extraMode = ext
    }

    /**
     * resolveAttribute with resolveRefs true puts the borderless ripple drawable into resourceId;
     * padding and maxLines feed the date view set-up.
     */
    constructor(
        context: Context,
        resource: Int,
        list: MutableList<out Any>?,
        spare: Int,
        max: Int,
        pad: Int
    ) : this(context, resource, list) {
        padding = pad
        maxLines = max
        displayMode = 1
        selectableBackground = TypedValue()
        context.getTheme().resolveAttribute(
            android.R.attr.selectableItemBackgroundBorderless,
            selectableBackground, true
        )
    }

    /**
     * Starts with the item colour at full alpha; both flags on makes it bold, both off replaces
     * the colour with half-transparent white, and exactly one on keeps the item colour at normal
     * weight, e.g. notifying but no timer gives plain text in the item colour. Called when the
     * overlay is built and after each toggle, so the detail line mirrors both flags.
     */
    fun applyTextStyle(
        view: TextView, isNotifying: Boolean, isTimerOn: Boolean,
        red: Int, green: Int, blue: Int
    ) {
        view.setTextColor(Color.rgb(red, green, blue))
        if (isNotifying && isTimerOn) {
            view.setTypeface(Typeface.DEFAULT_BOLD)
        } else if (!isNotifying && !isTimerOn) {
            view.setTextColor(Color.argb(127, 255, 255, 255))
            view.setTypeface(Typeface.DEFAULT)
        } else {
            view.setTypeface(Typeface.DEFAULT)
        }
    }



    /**
     * Inflation sets up structure, animation and listeners; the shared tail then recolours and
     * refills the row on each call, whether new or recycled, and in displayMode 1 also positions
     * the label and detail columns from the item's bar bounds.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Main data part
        val data = getItem(position) as CustomData

        var view: View
        val holder: ViewHolder

        // Layout, animation, overlay and listeners are set up only when a row is inflated.
        // Recycled rows reuse the holder and go through the per-bind code after this block.
        // In displayMode 1 every row is inflated anew, as its listeners capture its data.
        if (convertView == null || displayMode == 1) {
            // With a null parent the XML root's layout params are not applied until the list
            // attaches the row.
            view = inflater.inflate(R.layout.list_row, null)

            val rowLayout = view.findViewById<RelativeLayout>(R.id.rowLayout)
            val bottomLayout = view.findViewById<RelativeLayout>(R.id.rowBottomLayot)
            val buttonLayout = view.findViewById<LinearLayout>(R.id.buttonLayout)
            val notifyIcon = view.findViewById<ImageView>(R.id.notifyIcon)
            val timerIcon = view.findViewById<ImageView>(R.id.timerIcon)
            val dateView = view.findViewById<TextView>(R.id.dateView)
            // Baseline inset; replaced below when maxLines is set.
            dateView.setPadding(5, 3, 0, padding)
            val memoView = view.findViewById<TextView>(R.id.memoView)
            val tagView = view.findViewById<TextView>(R.id.tagView)
            val timeView = view.findViewById<TextView>(R.id.timeView)

            if (variant == 0) {
                if (theme == 0) rowLayout.setBackgroundColor(Color.argb(255, 0, 0, 0))
                else rowLayout.setBackgroundColor(Color.argb(255, 255, 255, 255))
            } else {
                rowLayout.setBackgroundColor(Color.argb(0, 0, 0, 0))
            }
            // Set only at inflation; boldText cannot change after construction, so recycled rows
            // keep the right weight.
            if (boldText) {
                memoView.typeface = Typeface.DEFAULT_BOLD
            }
            if (maxLines > 0) {
                dateView.setPadding(screenWidth / 40, 3, 0, padding)
                dateView.setMaxLines(maxLines)
                dateView.ellipsize = TextUtils.TruncateAt.END
            }
            // Animation
            if (data.shouldAnimate) {
                // Slides the row in from one screen width to the left over 1000 ms, decelerating;
                // clearing shouldAnimate limits the slide to the first bind of the item.
                val animationSet = AnimationSet(true)
                val anim = TranslateAnimation(-screenWidth.toFloat(), 0f, 0f, 0f)
                val interpolator = DecelerateInterpolator(2.0f)
                animationSet.addAnimation(anim)
                animationSet.setInterpolator(interpolator)
                animationSet.setDuration(1000)
                view.startAnimation(animationSet)
                animationSet.reset()
                data.shouldAnimate = false

                // The end callback still fires when the running animation finishes, even though
                // the listener is attached after startAnimation.
                animationSet.setAnimationListener(AlphaResetListener())
            }

            // Hold Views
            holder = ViewHolder()

            // These stay null unless displayMode is 1 and startText is non-empty, and the matching
            // holder fields then stay null as well.
            var overlayLayout: FrameLayout? = null
            var columnLayout: LinearLayout? = null
            var labelView: TextView? = null
            var rowTextLayout: LinearLayout? = null
            if (displayMode == 1) {
                if (data.startText != null) {
                    if (data.startText!!.isNotEmpty()) {
                        overlayLayout = FrameLayout(context)
                        columnLayout  = LinearLayout(context)
                        rowTextLayout = LinearLayout(context)
                        labelView     = TextView(context)
                        val detailView  = TextView(context)
                        // Integer division first, then density and 0.8, truncated and set in sp:
                        // height 1920 at density 3 gives 1920 / 36 = 53, 53 / 3 × 0.8 = 14.1, so
                        // 14 sp.
                        labelView.textSize = (screenHeight / 36
                                / context.resources.displayMetrics.density * 0.8).toInt().toFloat()
                        // -2 is WRAP_CONTENT and -1 MATCH_PARENT in these params.
                        val gp0 = LinearLayout.LayoutParams(-2, -2)
                        columnLayout.addView(labelView, gp0)
                        columnLayout.gravity = Gravity.BOTTOM
                        rowTextLayout.gravity = Gravity.BOTTOM
                        detailView.gravity = Gravity.BOTTOM
                        detailView.textSize = (screenHeight / 36
                                / context.resources.displayMetrics.density * 0.8).toInt().toFloat()
                        detailView.maxLines = 1

                        applyTextStyle(
                                detailView, data.isNotifying, data.isTimerOn,
                                Color.red(data.color), Color.green(data.color), Color.blue(data.color)
                        )
                        val gp1 = LinearLayout.LayoutParams(-2, -2)
                        rowTextLayout.addView(detailView, gp1)
                        columnLayout.addView(rowTextLayout, LinearLayout.LayoutParams(-1, -2))
                        overlayLayout.addView(columnLayout, LinearLayout.LayoutParams(-1, -1))
                        val rp = RelativeLayout.LayoutParams(-1, -2)
                        // Pins the overlay to the bottom of bottomLayout at full width.
                        rp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1)
                        bottomLayout.addView(overlayLayout, rp)
                        labelView.maxLines = 1
                        labelView.text = data.startText
                        labelView.setTextColor(Color.rgb(Color.red(data.color), Color.green(data.color), Color.blue(data.color)))
                        // The listener captures this item's data, which is why rows in this mode
                        // are never reused.
                        memoView.setOnLongClickListener(View.OnLongClickListener {
                            onEditLongClick(data)
                        })
                        // For touch effect (ripple) frame
                        memoView.setBackgroundResource(selectableBackground.resourceId)
                        // Icons and the memo click are added only while endTime is still ahead at
                        // bind time; an ended item gets no toggle icons.
                        if (data.endTime - System.currentTimeMillis() > 0) {
                            val layout = LinearLayout(context)
                            val gp = LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.MATCH_PARENT)
                            gp.weight = 1f
                            // Half-transparent tint used for an icon whose flag is off.
                            val color: Int = if (theme == 0) Color.argb(127, 0, 0, 0)
                            else Color.argb(127, 255, 255, 255)
                            // This local icon shadows the one found in the layout; the holder
                            // keeps the layout's icon.
                            val notifyIcon = ImageView(context)
                            notifyIcon.setImageResource(R.drawable.ic_notifications)
                            // Both icons share gp with weight 1, so they split the column width
                            // evenly.
                            layout.addView(notifyIcon, gp)
                            if (data.isNotifying) {
                                notifyIcon.setColorFilter(Color.rgb(Color.red(data.color),
                                        Color.green(data.color), Color.blue(data.color)),
                                        PorterDuff.Mode.SRC_IN)
                            } else {
                                notifyIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN)
                            }
                            notifyIcon.setOnClickListener(View.OnClickListener {
                                onNotificationClick(data, notifyIcon, color, detailView)
                            })
                            val timerIcon = ImageView(context)
                            timerIcon.setImageResource(R.drawable.ic_timer_24dp)
                            layout.addView(timerIcon, gp)
                            if (data.isTimerOn) {
                                timerIcon.setColorFilter(Color.rgb(Color.red(data.color),
                                        Color.green(data.color), Color.blue(data.color)),
                                        PorterDuff.Mode.SRC_IN)
                            } else {
                                timerIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN)
                            }
                            timerIcon.setOnClickListener(View.OnClickListener {
                                onTimerClick(data, timerIcon, color, detailView)
                            })
                            // Toggles the item's id in Main.countDownIds, which the colouring at
                            // the end of getView reads on the next bind.
                            memoView.setOnClickListener(View.OnClickListener {
                                onFavoriteClick(data)
                            })
                            // Returning false reports the long press as not handled.
                            timerIcon.setOnLongClickListener(View.OnLongClickListener {
                                ignoreTimerLongClick()
                            })
                            notifyIcon.setOnLongClickListener(View.OnLongClickListener {
                                ignoreImageLongClick()
                            })
                            // Pixel size: height 1920 gives 1920 / 24 × 0.8 = 64 px.
                            memoView.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenHeight / 24 * 0.8f)
                            // For touch effect (ripple) frame
                            notifyIcon.setBackgroundResource(selectableBackground.resourceId)
                            timerIcon.setBackgroundResource(selectableBackground.resourceId)
                            // The column is screenHeight / 9 tall and at least as wide, e.g. 213
                            // px at height 1920.
                            buttonLayout.setLayoutParams(
                                    LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, screenHeight / 9))
                            buttonLayout.gravity = Gravity.CENTER_HORIZONTAL
                            buttonLayout.minimumWidth = (screenHeight / 9)
                            buttonLayout.addView(layout, gp)
                            memoView.gravity = Gravity.CENTER
                        }
                        holder.overlayLayout  = overlayLayout
                        holder.columnLayout   = columnLayout
                        holder.labelView      = labelView
                        holder.rowTextLayout  = rowTextLayout
                        holder.detailView     = detailView
                    } else {
                        displayMode = 0
                    }
                } else {
                    displayMode = 0
                }
            }

            // Hold Views
            holder.dateView = dateView
            holder.memoView = memoView
            holder.tagView = tagView
            holder.notifyIcon = notifyIcon
            holder.timerIcon = timerIcon
            holder.rowLayout = rowLayout
            holder.bottomLayout = bottomLayout
            holder.buttonLayout = buttonLayout
            holder.timeView = timeView

            // The tag is how a recycled row gets its holder back in the else branch.
            view.setTag(holder)
        } else {
            view = convertView
            // Reached only in displayMode 0, since mode 1 always inflates.
            holder = convertView.tag as ViewHolder
        }

        // The base colour comes from timeView's default colour and is reapplied each bind, so
        // colours set for a previous item on a recycled row are reset.
        val textColor = holder.timeView!!.getTextColors().getDefaultColor()
        holder.dateView!!.setTextColor(textColor)
        holder.memoView!!.setTextColor(textColor)
        holder.tagView!!.setTextColor(textColor)
        // Later used as the alpha of the white title span when the item sets no span text colour.
        val alpha: Int
        if (data.isActive) {
            alpha = 255
            // Light gray text for white or yellow item colors
            if (theme == 0 && data.color == Color.argb(179, 255, 255, 255) ||
                    theme == 1 && data.color == Color.argb(179, 0, 0, 0)) {
                holder.memoView!!.setTextColor(Color.argb(255, 127, 127, 127))
                holder.tagView!!.setTextColor(Color.argb(255, 127, 127, 127))
            }
            // The yellow item colour gets gray text in either theme.
            if (data.color == Color.argb(179, 255, 255, 0)) {
                holder.memoView!!.setTextColor(Color.argb(255, 127, 127, 127))
                holder.tagView!!.setTextColor(Color.argb(255, 127, 127, 127))
            }
        } else {
            // Halves the title span alpha; tagView keeps the base colour.
            alpha = 127
            // In gray for disable
            holder.memoView!!.setTextColor(Color.argb(127, 127, 127, 127))
            holder.dateView!!.setTextColor(Color.argb(127, 127, 127, 127))
        }
        // clear removes the previous item's spans together with its text.
        text.clear()
        // The title goes first because appendStyledText places its spans from index 0.
        appendStyledText(data.titleText, data.titleBgColor,
                data.titleSpanLength, data.isTitleDimmed, alpha, data.titleTextColor
        )

        if ((data.memoText != null) && ((data.memoText?.length ?: 0) > 0)) {
            val from = text.length
            if (extraMode == 2) {
                // trimIndent drops the blank first and last lines and the four-space indent,
                // leaving a line break, the operation_log string and a colon, with no break before
                // the memo text.
                val rowText =
                        "\n    \n    " + context.getString(R.string.operation_log) + ":\n    "
                text.append(rowText.trimIndent())
                // extraMode is fixed per adapter, so this cap also suits recycled rows.
                holder.dateView!!.setMaxLines(2)
                holder.dateView!!.setEllipsize(TextUtils.TruncateAt.END)
            } else {
                text.append("\n")
            }
            // Set before the memo is appended, so with EXCLUSIVE_EXCLUSIVE the gray covers only
            // the break or heading; the 0.7 size span set after covers the memo too.
            text.setSpan(ForegroundColorSpan(Color.argb(127, 127, 127, 127)), from, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            text.append(data.memoText)
            text.setSpan(RelativeSizeSpan(0.7f), from, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        // dateView gets title plus memo, memoView the tag text, tagView the time text and
        // notifyIcon the item bitmap.
        holder.dateView!!.text = text
        holder.memoView!!.setText(data.tagText)
        holder.tagView!!.setText(data.timeText)
        holder.notifyIcon!!.setImageBitmap(data.bitmap)
        holder.bottomLayout!!.setBackgroundColor(data.color)
        holder.buttonLayout!!.setBackgroundColor(data.accentColor)

        // indentRatio is the end padding as a fraction of the width. Past 90% the row falls back
        // to start gravity with no padding, e.g. 0.95 × 1080 = 1026 > 1080 − 108 = 972.
        // A recycled row may still hold the start gravity; list_row gives tagView end.
        holder.tagView!!.gravity = Gravity.END
        // A nonzero ratio becomes end padding, e.g. 0.2 × 1080 = 216 px.
        if (data.indentRatio == 0f) {
            holder.tagView!!.setPadding(0, 5, 0, 0)
        } else {
            holder.tagView!!.setPadding(0, 5, (data.indentRatio * screenWidth).toInt(), 0)
            if (data.indentRatio * screenWidth > screenWidth - screenWidth / 10) {
                holder.tagView!!.gravity = Gravity.START
                holder.tagView!!.setPadding(0, 5, 0, 0)
            }
        }

        // Offsets depend on the item, so they are recomputed on each bind.
        if (displayMode == 1) {
            holder.detailView!!.text = data.labelText

            // These measurements are not used
            holder.labelView!!.getTextSize()
            val density = context.resources.displayMetrics.density
            holder.labelView!!.length()
            holder.detailView!!.getTextSize()
            val density1 = context.resources.displayMetrics.density
            holder.detailView!!.length()

            // Text widths are estimated as text size × (characters + 1) / 2, e.g. 42 px × 6 / 2 =
            // 126 for five characters; a bar from 100 to 400 gives minWidth 300 and labelRoom 174.
            val minWidth = data.barEnd - data.barStart
            val labelHalfWidth = holder.labelView!!.getTextSize() * (holder.labelView!!.length() + 1) * 0.5f
            val detailHalfWidth = holder.detailView!!.getTextSize() * (holder.detailView!!.length() + 1) * 0.5f
            val labelRoom = minWidth - labelHalfWidth
            // Negative room puts the label at the start; if the detail would run past the screen,
            // both halves are fitted into the screen width; otherwise labelRoom is used, 174 in
            // the example.
            val paddingStart: Int = if (labelRoom < 0f) {
                0
            } else if (screenWidth < minWidth + detailHalfWidth) {
                (screenWidth - labelHalfWidth - detailHalfWidth).toInt()
            } else {
                labelRoom.toInt()
            }
            holder.columnLayout!!.setPadding(paddingStart, 0, 0, 0)

            // Applied as the left padding of the detail row: with no label room it follows the bar
            // end minus the label width, otherwise it is leftOffset, pulled back when leftOffset +
            // minWidth + detailHalfWidth passes the screen, e.g. 50 + 300 + 200 = 550 < 1080 keeps
            // 50; negatives become 0.
            var paddingEnd: Int
            if (labelRoom.toInt() < 0) {
                paddingEnd = (data.leftOffset + minWidth
                        - holder.labelView!!.getTextSize() * holder.labelView!!.length() * 0.5).toInt()
                if (screenWidth < paddingEnd + labelHalfWidth + detailHalfWidth) {
                    paddingEnd = (screenWidth - labelHalfWidth - detailHalfWidth).toInt()
                }
            } else if (screenWidth < data.leftOffset + minWidth + detailHalfWidth) {
                paddingEnd = (screenWidth - minWidth - detailHalfWidth).toInt()
            } else {
                paddingEnd = data.leftOffset.toInt()
            }
            if (paddingEnd < 0) {
                paddingEnd = 0
            }
            holder.rowTextLayout!!.setPadding(paddingEnd, 0, 0, 0)
            // Items marked by a click on the memo view use the plain theme colour
            if (Main.countDownIds!!.contains(data.id.toString())) {
                if (theme == 0) {
                    holder.memoView!!.setTextColor(Color.argb(255, 0, 0, 0))
                } else {
                    holder.memoView!!.setTextColor(Color.argb(255, 255, 255, 255))
                }
            } else {
                holder.memoView!!.setTextColor(Color.rgb(Color.red(data.color),
                        Color.green(data.color), Color.blue(data.color)))
            }
        }

        return view
    }


    /**
     * On the slide-in's end sets Main.hasAlarm and restores Main.backgroundDrawable to full alpha;
     * a null drawable throws.
     */
    class AlphaResetListener : Animation.AnimationListener {
        override fun onAnimationEnd(animation: Animation) {
            Main.hasAlarm = true
            Main.backgroundDrawable!!.setAlpha(255)
        }

        override fun onAnimationStart(animation: Animation) {}
        override fun onAnimationRepeat(animation: Animation) {}
    }

    // Appends the title and styles its first [spanLength] characters.
    fun appendStyledText(
        title: String?, bgColor: Int, spanLength: Int,
        dimmed: Boolean, alpha: Int, spanTextColor: Int
    ): SpannableStringBuilder {
        // Spans start at index 0, so they land on the title only when the builder was empty, as
        // getView ensures by clearing it first.
        if (title != null && title.isNotEmpty()) {
            text.append(title)
            if (spanLength != 0) {
                // Set whole background color.
                if (title.length < spanLength) {
                    text.setSpan(
                        BackgroundColorSpan(bgColor), 0, title.length,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                } else if (dimmed) {
                    text.setSpan(
                        ForegroundColorSpan(Color.argb(102, 127, 127, 127)), 0, spanLength,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                } else {
                    // Make bold text.
                    text.setSpan(StyleSpan(Typeface.BOLD), 0, spanLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    text.setSpan(
                        BackgroundColorSpan(bgColor), 0, spanLength,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    // 0 means no span colour, which falls back to white at the row's alpha.
                    if (spanTextColor != 0) {
                        text.setSpan(
                            ForegroundColorSpan(spanTextColor), 0, spanLength,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    } else {
                        text.setSpan(
                            ForegroundColorSpan(Color.argb(alpha, 255, 255, 255)), 0,
                            spanLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    }
                }
            }
        } else {
            // A null or empty title leaves the builder as it was.
            text.append("")
        }
        // Returns the shared builder itself, not a copy.
        return text
    }

    /**
     * Reloads the memo row by id and calls updateAlarm with its stored times, tags and colour plus
     * the item's current flags; nothing is written unless exactly one row matches, and a null data
     * throws.
     */
    fun saveItem(data: CustomData?) {
        val dbHelper = DatabaseHelper(context)
        val helper: TimeMemo.Helper = TimeMemo.timeMemoHelper
        // Columns are looked up by name in each call.
        val c = helper.queryMemo(dbHelper, data!!.id)
        // If we found only one item.
        if (c != null && c.count == 1) {
            c.moveToFirst()
            helper.updateAlarm(context, data.id,
                c.getLong(c.getColumnIndex("startTime")),
                c.getLong(c.getColumnIndex("stopTime")),
                c.getString(c.getColumnIndex("mTag")),
                c.getString(c.getColumnIndex("Tag")),
                c.getString(c.getColumnIndex("color")),
                    data.isNotifying,
                    data.isTimerOn
            )
        }
        c?.close()
        dbHelper.close()
    }

    /**
     * Opens Main.showTimePickerDialog with the memo's stored values; returning true consumes the
     * long press.
     */
    private fun onEditLongClick(data: CustomData): Boolean {
        val dbHelper = DatabaseHelper(context)
        val helper: TimeMemo.Helper = TimeMemo.timeMemoHelper
        val c = helper.queryMemo(dbHelper, data.id)
        // If we found only one item.
        if (c != null && c.count == 1) {
            c.moveToFirst()
            Main.showTimePickerDialog(context,
                data.id,
                c.getLong(c.getColumnIndex("startTime")),
                c.getLong(c.getColumnIndex("stopTime")),
                c.getString(c.getColumnIndex("mTag")),
                c.getString(c.getColumnIndex("Tag")),
                c.getString(c.getColumnIndex("color"))
            )
        }
        c?.close()
        dbHelper.close()
        return true
    }

    /**
     * The flag is flipped before saveItem because saveItem writes the item's current flags; the
     * tint and detail style then follow the new state.
     */
    private fun onNotificationClick(
        data: CustomData,
        notifyIcon: ImageView,
        color: Int,
        detailView: TextView
    ) {
        if (data.isNotifying) {
            data.isNotifying = false
            notifyIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN)
        } else {
            data.isNotifying = true
            notifyIcon.setColorFilter(
                Color.rgb(Color.red(data.color), Color.green(data.color), Color.blue(data.color)),
                PorterDuff.Mode.SRC_IN
                )
        }
        // Save changes to db.
        saveItem(data)

        applyTextStyle(
            detailView, data.isNotifying, data.isTimerOn,
            Color.red(data.color), Color.green(data.color), Color.blue(data.color)
        )
        // Rebinding through Main.listAdapter refreshes the rows it shows.
        Main.listAdapter!!.notifyDataSetChanged()
    }

    /**
     * Turning the timer off adds the id to Main.exceptedIds and saves the set under "exceptedIds";
     * turning it on removes and saves only when the id is present. Main.reloadExcepted is set
     * after every toggle.
     */
    private fun onTimerClick(
        data: CustomData,
        timerIcon: ImageView,
        color: Int,
        detailView: TextView
    ) {
        Main.setFlag(true)

        if (data.isTimerOn) {
            data.isTimerOn = false
            timerIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN)
            Main.exceptedIds!!.add(data.id.toString())
            Main.saveSelectedTags(context, "exceptedIds", Main.exceptedIds)
        } else {
            data.isTimerOn = true
            timerIcon.setColorFilter(
                Color.rgb(
                    Color.red(data.color),
                    Color.green(data.color),
                    Color.blue(data.color)
                ),
                PorterDuff.Mode.SRC_IN
            )
            // Skips the save when the id was not excepted.
            if (Main.exceptedIds!!.contains(data.id.toString())) {
                Main.exceptedIds!!.remove(data.id.toString())
                Main.saveSelectedTags(context, "exceptedIds", Main.exceptedIds)
            }
        }

        // Save changes to db.
        saveItem(data)

        applyTextStyle(
            detailView, data.isNotifying, data.isTimerOn,
            Color.red(data.color), Color.green(data.color), Color.blue(data.color)
        )

        Main.reloadExcepted = true
        Main.listAdapter!!.notifyDataSetChanged()
    }

    /**
     * Only the in-memory set changes here; nothing is written to the database.
     */
    private fun onFavoriteClick(data: CustomData) {
        if (Main.countDownIds!!.contains(data.id.toString())) {
            Main.countDownIds!!.remove(data.id.toString())
        } else {
            Main.countDownIds!!.add(data.id.toString())
        }
        Main.listAdapter!!.notifyDataSetChanged()
    }

    /**
     * Returning false reports the long press as not handled.
     */
    private fun ignoreImageLongClick(): Boolean {
        return false
    }

    private fun ignoreTimerLongClick(): Boolean {
        return false
    }
}
