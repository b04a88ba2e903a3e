package app.memo.ui;

import android.graphics.Bitmap;

/**
 * One row of MemoListAdapter. The adapter reads the getters; TagList, TimeMemoTag, TimeAnalyze and
 * Main fill a row through the setters, each under the name its caller uses.
 */
public class CustomData {
    // Title (dateView): text, span length, span background, span text colour, dimmed prefix
    private String titleText;
    private int titleSpanLength;
    private int titleBgColor;
    private int titleTextColor;
    private boolean titleDimmed;
    private String memoText;
    private String tagText;
    private String timeText;
    private Bitmap bitmap;
    private int color;
    private int accentColor;
    private float indentRatio;
    private boolean active = true;
    private boolean shouldAnimate;
    private String startText;
    private String labelText;
    private boolean notifying;
    private boolean timerOn;
    private long endTime;
    private float barStart;
    private float barEnd;
    private float leftOffset;
    private int id;

    public String getTitleText() { return titleText; }
    public int getTitleSpanLength() { return titleSpanLength; }
    public int getTitleBgColor() { return titleBgColor; }
    public int getTitleTextColor() { return titleTextColor; }
    public boolean isTitleDimmed() { return titleDimmed; }
    public String getMemoText() { return memoText; }
    public String getTagText() { return tagText; }
    public String getTimeText() { return timeText; }
    public Bitmap getBitmap() { return bitmap; }
    public int getColor() { return color; }
    public int getAccentColor() { return accentColor; }
    public float getIndentRatio() { return indentRatio; }
    public boolean isActive() { return active; }
    public boolean getShouldAnimate() { return shouldAnimate; }
    public void setShouldAnimate(boolean shouldAnimate) { this.shouldAnimate = shouldAnimate; }
    public String getStartText() { return startText; }
    public String getLabelText() { return labelText; }
    public boolean isNotifying() { return notifying; }
    public void setNotifying(boolean notifying) { this.notifying = notifying; }
    public boolean isTimerOn() { return timerOn; }
    public void setTimerOn(boolean timerOn) { this.timerOn = timerOn; }
    public long getEndTime() { return endTime; }
    public float getBarStart() { return barStart; }
    public float getBarEnd() { return barEnd; }
    public float getLeftOffset() { return leftOffset; }
    public int getId() { return id; }

    // Title text: tag name (TagList, TimeMemoTag), merged tag (TimeAnalyze)
    public void setTagName(String text) { titleText = text; }
    public void setName(String text) { titleText = text; }

    // Length of the styled title prefix
    public void setTagLength(int length) { titleSpanLength = length; }
    public int getTagLength() { return titleSpanLength; }
    public void setBoldLength(int length) { titleSpanLength = length; }

    // Fill behind the styled prefix
    public void setBackgroundColor(int c) { titleBgColor = c; }
    public int getBackgroundColor() { return titleBgColor; }

    // Text colour of the styled prefix (outline style); 0 gives white
    public void setFrameColor(int c) { titleTextColor = c; }
    public void setBorderColor(int c) { titleTextColor = c; }
    public void setStrokeAlpha(int c) { titleTextColor = c; }
    public int getStrokeAlpha() { return titleTextColor; }
    public void setTextAlpha(int c) { titleTextColor = c; }
    public int getTextAlpha() { return titleTextColor; }

    // A sub tag row greys its main-tag prefix
    public void setSubTag(boolean subTag) { titleDimmed = subTag; }

    // Opaque tag colour, drawn behind the marker text
    public void setTagColor(int c) { color = c; }
    public void setColor(int c) { color = c; }
    public void setAccentColor(int c) { accentColor = c; }

    // memoView text: colour marker or percentage
    public void setText(String text) { tagText = text; }
    public void setMarker(String text) { tagText = text; }
    public void setPercentText(String text) { tagText = text; }
    public void setPercentValue(float ratio) { indentRatio = ratio; }

    public void setTime(String text) { timeText = text; }
    public void setMemo(String text) { memoText = text; }
    public void setBitmap(Bitmap b) { bitmap = b; }
    public void setId(int id) { this.id = id; }

    // false for a row out of range: greyed
    public void setActive(boolean active) { this.active = active; }

    // Main's list rows (displayMode 1)
    public void setStartText(String text) { startText = text; }
    public void setLabelText(String text) { labelText = text; }
    public void setEndTime(long time) { endTime = time; }
    public void setBar(float start, float end, float offset) { barStart = start; barEnd = end; leftOffset = offset; }
}
