/*
 * Shared base for the on-screen password keypads of a SipBox. Subclasses compute key sizes, call
 * createBaseLayout to create rootLayout, and then add keys whose click listeners edit sipBox's
 * text. Each accepted press reports its character to sipBox through insertLetterToPassword. The
 * visible text shows only the newest character in clear. A MaskTimer thread started on each press
 * turns the whole text into '*' after 1.5 seconds, unless the next press or a delete cancels it
 * first. Images are read from classpath resources under /picture/, either freshly decoded or
 * through a per-path cache, and touch listeners swap pressed and normal backgrounds and play a
 * click.
 */
package cfca.mobile.sip;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.text.Editable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Subclasses must set activity and sipBox before building; every helper here reads them, and the
 * size fields below must be filled before the layout helpers run.
 */
abstract class BaseKeyboard {
    Activity activity;
    SipBox sipBox;
    int screenWidth;
    int totalHeight;
    int keyWidth;
    int keyHeight;
    int secondaryWidth;
    int wideKeyWidth;
    int popupWidthSlot;
    int popupHeightSlot;
    int rowHeight;
    /**
     * Vertical gap in pixels around each row. The default 2 stays only if a subclass does not
     * overwrite it; LetterKeyboard replaces it with keyHeight / 10.
     */
    int keyMargin = 2;
    int rowCount = 4;
    /**
     * Text sizes in sp, placeholders until measureTextSize replaces them. smallTextSize is read by
     * addActionButtons for the done button, so it must be measured before that call.
     */
    int smallTextSize = 1;
    int keyTextSize = 3;
    ImageButton deleteButton;
    Button doneButton;
    ImageButton shiftButton;
    RelativeLayout rootLayout;
    /**
     * Keyed by resource path; only getDrawable fills it, while loadDrawable always decodes a new
     * image.
     */
    private HashMap<String, Drawable> drawableCache = new HashMap<>();
    List<Button> digitButtons = new ArrayList<>();
    /**
     * Timer from the most recent accepted key press; each press replaces it, and a press or delete
     * cancels the previous one.
     */
    MaskTimer maskTimer;

    abstract RelativeLayout createKeyboardLayout();

    /**
     * Adds press feedback only; the view keeps its own click listener.
     */
    public final void attachPressFeedback(final View view) {
        view.setOnTouchListener(new View.OnTouchListener() {
            public final boolean onTouch(View touched, MotionEvent event) {
                switch(event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        BaseKeyboard.this.playClickSound();
                        // Delete, done and shift get the key-down image; any other view gets the
                        // pressed key image.
                        view.setBackgroundDrawable(loadDrawable(view != deleteButton && view != doneButton && view != shiftButton ? "/picture/cfca_keybtnbg_pressed.png" : "/picture/cfca_key_down.png"));
                        break;
                    case MotionEvent.ACTION_UP:
                        view.setBackgroundDrawable(loadDrawable(view != deleteButton && view != doneButton && view != shiftButton ? "/picture/cfca_keybtnbg.png" : "/picture/cfca_grey.png"));
                        break;
                    case MotionEvent.ACTION_MOVE:
                    default:
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        view.setBackgroundDrawable(loadDrawable(view != deleteButton && view != doneButton && view != shiftButton ? "/picture/cfca_keybtnbg.png" : "/picture/cfca_grey.png"));
                }

                // Returning false leaves the event unconsumed, so the view's click listener still
                // fires.
                return false;
            }
        });
    }

    /**
     * Creates rootLayout, so it must run before any method that adds views to it. The background
     * is totalHeight tall and pinned to the bottom-left.
     */
    final RelativeLayout createBaseLayout() {
        this.rootLayout = new RelativeLayout(this.activity);
        View background = new View(this.activity);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(this.screenWidth, this.totalHeight);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        background.setBackgroundDrawable(this.getDrawable("/picture/cfca_keyboardbg.png"));
        this.rootLayout.addView(background, params);
        return this.rootLayout;
    }

    /**
     * Decodes each path at most once while the cached value is non-null; later calls return the
     * same Drawable instance.
     */
    final Drawable getDrawable(String path) {
        if (this.drawableCache.get(path) == null) {
            this.drawableCache.put(path, loadDrawable(path));
        }

        return this.drawableCache.get(path);
    }

    /**
     * Static and uncached, so every call reads and decodes the resource again.
     */
    static Drawable loadDrawable(String path) {
        InputStream stream;
        BitmapDrawable drawable;
        Bitmap bitmap = BitmapFactory.decodeStream(stream = SipBox.class.getResourceAsStream(path));
        drawable = new BitmapDrawable(bitmap);

        try {
            stream.close();
        } catch (IOException e) {
            Log.e("cfca_sip", "关闭流出错:readImageDrawable():" + e.getMessage(), e);
        }

        return drawable;
    }

    /**
     * mode 0 scales the delete icon to 70% of keyWidth and mode 1 to 35% of secondaryWidth; the
     * height keeps the icon's aspect ratio.
     */
    final void addActionButtons(int mode) {
        this.deleteButton = new ImageButton(this.activity);
        this.deleteButton.setId(100);
        this.deleteButton.setBackgroundDrawable(loadDrawable("/picture/cfca_grey.png"));
        InputStream stream;
        Bitmap bitmap;
        float width = (bitmap = BitmapFactory.decodeStream(stream = SipBox.class.getResourceAsStream("/picture/cfca_delbtn.png"))).getWidth();
        float height = bitmap.getHeight();
        float scaledWidth = 0.0F;
        switch(mode) {
            case 0:
                scaledWidth = 0.7F * this.keyWidth;
                break;
            case 1:
                scaledWidth = 0.35F * this.secondaryWidth;
        }

        // Example: keyWidth 108 in mode 0 with a 60x40 icon gives scaledWidth 75.6. The result is
        // (int) 75.6 = 75 wide and (int) (75.6 / 60 * 40) = 50 high.
        bitmap = Bitmap.createScaledBitmap(bitmap, (int) scaledWidth, (int) (scaledWidth / width * height), true);

        try {
            stream.close();
        } catch (IOException e) {
            Log.e("cfca_sip", "关闭流出错setDelButtonImage()：" + e.getMessage(), e);
        }

        this.deleteButton.setImageBitmap(bitmap);
        this.doneButton = new Button(this.activity);
        this.doneButton.setTextSize(this.smallTextSize);
        this.doneButton.setText("完成");
        this.doneButton.setId(101);
        this.doneButton.setTextColor(Color.WHITE);
        this.doneButton.setBackgroundDrawable(loadDrawable("/picture/cfca_grey.png"));
        this.doneButton.setTypeface(null, Typeface.BOLD);
        this.deleteButton.setPadding(0, 0, 0, 0);
        this.doneButton.setPadding(0, 0, 0, 0);
        this.doneButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                // The keyboard is hidden before sipBox is told that done was pressed.
                sipBox.hideSecurityKeyBoard();
                sipBox.clickDoneButton();
            }
        });
        this.attachPressFeedback(this.doneButton);
        this.deleteButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                Editable text = sipBox.getText();
                // sipBox is told about the deletion first with true and null. Then the last
                // character of the visible text is removed, whatever the cursor position.
                sipBox.insertLetterToPassword(true, null);
                if (text.length() > 0) {
                    text.delete(text.length() - 1, text.length());
                }

                // Stops any pending masking pass; no new timer is started on delete.
                if (maskTimer != null) {
                    maskTimer.cancel(false);
                }

            }
        });
        this.attachPressFeedback(this.deleteButton);
    }

    /**
     * Base key: the click listener types the label. Subclasses may wrap this to add touch
     * handling.
     */
    Button createKeyButton(char label, int id) {
        Button button = new Button(this.activity);
        button.setText(String.valueOf(label));
        button.setId(id);
        button.setTextSize(this.keyTextSize);
        button.setTextColor(Color.BLACK);
        button.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                Editable text;
                // Presses are ignored once the visible text reaches getPasswordMaxLength.
                if ((text = sipBox.getText()).length() < sipBox.getPasswordMaxLength()) {
                    if (maskTimer != null) {
                        maskTimer.cancel(false);
                    }

                    sipBox.insertLetterToPassword(false, ((Button)view).getText().toString());
                    // the previously typed character is masked before the new one is shown
                    int selectionStart;
                    // Example: text "*b" with the cursor at 2 and key "c". The 'b' becomes '*'
                    // giving "**", and inserting at 2 gives "**c".
                    if ((selectionStart = sipBox.getSelectionStart()) > 0) {
                        text.replace(selectionStart - 1, selectionStart, "*");
                    }

                    text.insert(selectionStart, ((Button)view).getText().toString());
                    // A fresh timer per press, so the 1.5 second delay restarts with every
                    // accepted character.
                    maskTimer = new MaskTimer();
                    maskTimer.start();
                }

            }
        });
        button.setBackgroundDrawable(this.getDrawable("/picture/cfca_keybtnbg.png"));
        button.setTypeface(null, Typeface.BOLD);
        button.setPadding(0, 0, 0, 0);
        return button;
    }

    /**
     * mode 0 anchors the cancel row above view 991, and mode 1 anchors it above 992 with keyMargin
     * above and below. A full-width background strip sits behind a right-aligned button.
     */
    final void addCancelButton(int mode) {
        RelativeLayout.LayoutParams rowParams = new RelativeLayout.LayoutParams(this.screenWidth, this.rowHeight);
        switch(mode) {
            case 0:
                rowParams.addRule(RelativeLayout.ABOVE, 991);
                break;
            case 1:
                rowParams.setMargins(0, this.keyMargin, 0, this.keyMargin);
                rowParams.addRule(RelativeLayout.ABOVE, 992);
        }

        rowParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        final View rowBackground = new View(this.activity);
        rowBackground.setBackgroundDrawable(this.getDrawable("/picture/cfca_cancelkeybg.png"));
        this.rootLayout.addView(rowBackground, rowParams);
        RelativeLayout.LayoutParams buttonParams;
        switch(mode) {
            case 0:
                // In mode 0 the button is keyHeight wide and rowHeight tall; in mode 1 it is
                // wideKeyWidth wide.
                buttonParams = new RelativeLayout.LayoutParams(this.keyHeight, this.rowHeight);
                buttonParams.addRule(RelativeLayout.ABOVE, 991);
                break;
            case 1:
                buttonParams = new RelativeLayout.LayoutParams(this.wideKeyWidth, this.rowHeight);
                buttonParams.setMargins(0, this.keyMargin, 0, this.keyMargin);
                buttonParams.addRule(RelativeLayout.ABOVE, 992);
                break;
            default:
                buttonParams = null;
        }

        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        final Button cancelButton = new Button(this.activity);
        cancelButton.setId(102);
        cancelButton.setBackgroundDrawable(this.getDrawable("/picture/cfca_cancelkey.png"));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                // Cancel only hides the keyboard; unlike done, it does not call clickDoneButton.
                sipBox.hideSecurityKeyBoard();
            }
        });
        cancelButton.setOnTouchListener(new View.OnTouchListener() {
            public final boolean onTouch(View view, MotionEvent event) {
                switch(event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        playClickSound();
                        cancelButton.setBackgroundDrawable(getDrawable("/picture/cfca_cancelkey_pressed.png"));
                        break;
                    case MotionEvent.ACTION_UP:
                        cancelButton.setBackgroundDrawable(getDrawable("/picture/cfca_cancelkey.png"));
                        break;
                    case MotionEvent.ACTION_MOVE:
                    default:
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        cancelButton.setBackgroundDrawable(getDrawable("/picture/cfca_cancelkey.png"));
                }

                // Unconsumed so the click listener above still runs.
                return false;
            }
        });
        this.rootLayout.addView(cancelButton, buttonParams);
    }

    final void playClickSound() {
        AudioManager audioManager = (AudioManager) this.activity.getSystemService(Context.AUDIO_SERVICE);
        // Plays the standard key-press sound at volume 0.3 through the system AudioManager.
        audioManager.playSoundEffect(AudioManager.FX_KEYPRESS_STANDARD, 0.3F);
    }

    // largest text size (in sp) whose bounds fit into the given box divided by the factor
    final int measureTextSize(int maxWidth, int maxHeight, String text, float divisor) {
        Display display = this.activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        float scaledDensity = metrics.scaledDensity;
        Rect bounds = new Rect();

        Paint paint;
        int size = 3;
        // The loop measures size, then increments, so it exits with size one past the first size
        // that overflows. -bounds.top is the height above the baseline. Example: divisor 2 and a
        // 100x140 box; if size 20 is the first too wide for 50, size ends at 21.
        for(paint = new Paint(); -bounds.top <= maxHeight / divisor && bounds.right <= maxWidth / divisor; ++size) {
            paint.setTextSize(size);
            paint.getTextBounds(text, 0, text.length(), bounds);
        }

        // size - 2 is the largest fitting pixel size, here 19, and dividing by scaledDensity
        // converts it to sp. At scaledDensity 2 the result is (int) 9.5 = 9.
        return (int) ((size - 2) / scaledDensity);
    }

    public final int getScreenWidth() {
        return this.activity.getWindowManager().getDefaultDisplay().getWidth();
    }

    /**
     * Maps position to digit as the identity; index 0 keeps Java's default 0. Callers add it to
     * '0' to get the key label.
     */
    public static int[] createDigitMap() {
        int[] digits = new int[10];
        digits[1] = 1;
        digits[2] = 2;
        digits[3] = 3;
        digits[4] = 4;
        digits[5] = 5;
        digits[6] = 6;
        digits[7] = 7;
        digits[8] = 8;
        digits[9] = 9;
        return digits;
    }

    // masks the whole input with '*' after a short delay unless cancelled
    final class MaskTimer extends Thread {
        /**
         * The outer keyboard is kept so the posted Runnable can reach sipBox and activity.
         */
        private BaseKeyboard keyboard;
        /**
         * Set false by cancel; checked once after the sleep.
         */
        private boolean running = true;

        MaskTimer() {
            this.keyboard = BaseKeyboard.this;
        }

        /**
         * Only clears running. The thread still wakes after its sleep but skips the masking.
         */
        final void cancel(boolean flag) {
            this.running = false;
        }

        /**
         * The sleep runs on this background thread. An interrupt is only logged, and masking then
         * proceeds if running is still true.
         */
        public final void run() {
            try {
                Thread.sleep(1500L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (this.running) {
                // The text is edited on the UI thread because views may only be touched there.
                this.keyboard.activity.runOnUiThread(new Runnable() {
                    public final void run() {
                        BaseKeyboard owner = keyboard;
                        Editable text;
                        // Text already ending in '*' is left alone. Otherwise every character is
                        // replaced, so "**c" becomes "***".
                        if (!(text = owner.sipBox.getText()).toString().endsWith("*")) {
                            StringBuffer masked = new StringBuffer();

                            for(int index = 0; index < text.length(); ++index) {
                                masked.append("*");
                            }

                            owner.sipBox.setText(masked.toString());
                        }

                        // The input type is reset to 129 whether or not the text was rewritten.
                        owner.sipBox.setInputType(129);
                        // Moves the cursor to the end, since setText would otherwise leave it
                        // elsewhere.
                        owner.sipBox.setSelection(owner.sipBox.getText().length());
                    }
                });
            }

        }
    }
}
