/*
 * Full letter, digit and symbol keypad. createKeyboardLayout derives every size from the screen
 * width and stacks rows in rootLayout. Rows find each other by numeric view ids: digits from 991,
 * letters from 1001, 1011 and 1020, shift at 1027, and symbols from 2027, 2037, 2046 and 2055. The
 * shift key cycles shiftState through lower case, upper case and symbols, rewriting letter labels
 * and toggling which button lists are visible. Every character key also shows one shared magnified
 * popup of its label while pressed, placed by the key's id so edge keys keep it on screen.
 */
package cfca.mobile.sip;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Each key's id doubles as a layout anchor, so changing an id or a KeyLabels array length moves
 * the keys laid out relative to it.
 */
final class LetterKeyboard extends BaseKeyboard {
    /**
     * Popup size in pixels. Both stay 0 until the first getPopupView call, which
     * createKeyboardLayout makes before any key can be touched.
     */
    private int popupHeight;
    private int popupWidth;
    // 0: lower case letters, 1: upper case letters, 2: symbols
    int shiftState = 0;
    /**
     * Created lazily and shared by every key; only its position and text change per press.
     */
    private KeyPopupView popupView;
    /**
     * Letter keys whose labels the shift key rewrites; hidden in state 2.
     */
    List<Button> letterButtons = new ArrayList<>();
    /**
     * Symbol keys, visible only in state 2.
     */
    private List<Button> symbolButtons = new ArrayList<>();

    /**
     * Only stores references; all sizes and views are made in createKeyboardLayout.
     */
    LetterKeyboard(Activity activity, SipBox sipBox) {
        this.activity = activity;
        this.sipBox = sipBox;
    }

    @Override
    public final RelativeLayout createKeyboardLayout() {
        this.screenWidth = this.getScreenWidth();
        // Example at width 1080: keyWidth 108, keyHeight 756 / 5 = 151, popupWidthSlot 162,
        // keyMargin 15. totalHeight is 4 * (151 + 30) + 15 = 739 and rowHeight 108.
        this.keyWidth = this.screenWidth / 10;
        this.keyHeight = 7 * this.keyWidth / 5;
        this.popupWidthSlot = this.screenWidth * 3 / 20;
        this.popupHeightSlot = this.keyHeight;
        this.keyMargin = this.keyHeight / 10;
        this.totalHeight = this.rowCount * (this.keyHeight + (this.keyMargin << 1)) + this.keyMargin;
        this.rowHeight = this.keyWidth;
        // Both text sizes are measured before addActionButtons, because the done button reads
        // smallTextSize.
        this.smallTextSize = this.measureTextSize(this.popupWidthSlot, this.popupWidthSlot, "完成", 1.5F);
        this.keyTextSize = this.measureTextSize(this.keyWidth, this.keyHeight, "W", 2.0F);
        this.rootLayout = this.createBaseLayout();
        this.addActionButtons(0);
        // Shift must exist before addBottomRow, which adds it and anchors the bottom letters to
        // its id 1027.
        this.shiftButton = new ImageButton(this.activity);
        this.shiftButton.setId(1027);
        this.shiftButton.setBackgroundDrawable(loadDrawable("/picture/cfca_grey.png"));
        this.updateShiftIcon();
        this.shiftButton.setPadding(0, 0, 0, 0);
        this.shiftButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                // Cycles 0 to 1 to 2 and back to 0.
                if (shiftState == 2) {
                    shiftState = 0;
                } else {
                    ++shiftState;
                }

                int letter;
                for(int index = 0; index < letterButtons.size(); ++index) {
                    // Labels change case by ASCII offset 32: in state 1 'a' (97) becomes 'A' (65),
                    // and moving from 2 to 0 adds 32 back. State 2 leaves the upper-case labels as
                    // they are, only hidden.
                    letter = letterButtons.get(index).getText().charAt(0);
                    if (shiftState == 1) {
                        letterButtons.get(index).setText(String.valueOf((char)(letter - 32)));
                    }

                    if (shiftState == 0) {
                        letterButtons.get(index).setText(String.valueOf((char)(letter + 32)));
                    }
                }

                // Visibility and icon are refreshed after the labels so all three match the new
                // state.
                updateKeyVisibility();
                LetterKeyboard.this.updateShiftIcon();
            }
        });
        this.attachPressFeedback(this.shiftButton);
        // The first getPopupView call also sets popupWidth and popupHeight; the popup stays hidden
        // until a key press.
        this.getPopupView().setVisibility(View.INVISIBLE);
        // Rows are built from the bottom up, since every row is placed above the row with the id
        // it names (ABOVE), and the shift button (1027) anchors the bottom row.
        this.addBottomRow();
        this.addLetterRowTwo();
        this.addLetterRowOne();
        this.addDigitKeys();
        this.addSymbolRowFour();
        this.addSymbolRowThree();
        this.addSymbolRowTwo();
        this.addSymbolRowOne();
        // Applies the state-0 visibility, hiding all symbol keys on first show.
        this.updateKeyVisibility();
        // Cancel strip sits above view 991, the first digit key, so it tops the keyboard.
        this.addCancelButton(0);
        RelativeLayout.LayoutParams params;
        (params = new RelativeLayout.LayoutParams(this.popupWidthSlot, this.popupHeightSlot)).setMargins(0, this.keyMargin, 0, this.keyMargin);
        params.addRule(RelativeLayout.ALIGN_BOTTOM);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        // Added last, so it draws above every key.
        this.rootLayout.addView(this.getPopupView(), params);
        return this.rootLayout;
    }

    /**
     * Symbol row one shares the digit row's place: column i aligns with digit key 991 + i and uses
     * the digit row's doubled top margin.
     */
    private void addSymbolRowOne() {
        for(int index = 0; index < KeyLabels.SYMBOLS_ROW1.length; ++index) {
            Button button = this.createKeyButton(KeyLabels.SYMBOLS_ROW1[index], index + 2027);
            RelativeLayout.LayoutParams params;
            params = new RelativeLayout.LayoutParams(this.keyWidth, this.keyHeight);
            params.setMargins(0, this.keyMargin << 1, 0, this.keyMargin);
            params.addRule(RelativeLayout.ABOVE, 2037);
            params.addRule(RelativeLayout.ALIGN_LEFT, index + 991);
            this.symbolButtons.add(button);
            this.rootLayout.addView(button, params);
        }

    }

    private void addSymbolRowTwo() {
        for(int index = 0; index < KeyLabels.SYMBOLS_ROW2.length; ++index) {
            Button button = this.createKeyButton(KeyLabels.SYMBOLS_ROW2[index], index + 2037);
            RelativeLayout.LayoutParams params;
            params = new RelativeLayout.LayoutParams(this.keyWidth, this.keyHeight);
            // Shifts each key half a key right relative to letter key 1001 + index; with keyWidth
            // 108 that is 54 pixels.
            params.setMargins(this.keyWidth / 2, this.keyMargin, -this.keyWidth / 2, this.keyMargin);
            params.addRule(RelativeLayout.ABOVE, 2046);
            params.addRule(RelativeLayout.ALIGN_LEFT, index + 1001);
            this.symbolButtons.add(button);
            this.rootLayout.addView(button, params);
        }

    }

    private void addSymbolRowThree() {
        for(int index = 0; index < KeyLabels.SYMBOLS_ROW3.length; ++index) {
            Button button = this.createKeyButton(KeyLabels.SYMBOLS_ROW3[index], index + 2046);
            RelativeLayout.LayoutParams params;
            params = new RelativeLayout.LayoutParams(this.keyWidth, this.keyHeight);
            params.setMargins(0, this.keyMargin, 0, this.keyMargin);
            params.addRule(RelativeLayout.ABOVE, 2055);
            // index + 1012 aligns symbol i with middle-letter key i + 1, leaving the first column
            // empty.
            params.addRule(RelativeLayout.ALIGN_LEFT, index + 1011 + 1);
            this.symbolButtons.add(button);
            this.rootLayout.addView(button, params);
        }

    }

    private void addSymbolRowFour() {
        for(int index = 0; index < KeyLabels.SYMBOLS_ROW4.length; ++index) {
            Button button = this.createKeyButton(KeyLabels.SYMBOLS_ROW4[index], index + 2055);
            RelativeLayout.LayoutParams params;
            params = new RelativeLayout.LayoutParams(this.keyWidth, this.keyHeight);
            params.setMargins(0, this.keyMargin, 0, this.keyMargin);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            // Aligned with bottom-letter key 1021 + index, one column right of the bottom row's
            // first letter, and on the keyboard's bottom edge.
            params.addRule(RelativeLayout.ALIGN_LEFT, index + 1021);
            this.rootLayout.addView(button, params);
            this.symbolButtons.add(button);
        }

    }

    /**
     * Label 48 + digit gives '0' to '9'. Ids 991 to 1000 are chained left to right with RIGHT_OF.
     */
    private void addDigitKeys() {
        int[] digits = createDigitMap();

        for(int index = 0; index < 10; ++index) {
            int id = 991 + index;
            Button button = this.createKeyButton((char)(48 + digits[index]), id);
            RelativeLayout.LayoutParams params;
            params = new RelativeLayout.LayoutParams(this.keyWidth, this.keyHeight);
            // Twice keyMargin above the digit row, matching symbol row one, which replaces it in
            // state 2.
            params.setMargins(0, this.keyMargin << 1, 0, this.keyMargin);
            params.addRule(RelativeLayout.ABOVE, 1001);
            if (index == 0) {
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            } else {
                params.addRule(RelativeLayout.RIGHT_OF, id - 1);
            }

            this.digitButtons.add(button);
            this.rootLayout.addView(button, params);
        }

    }

    private void addLetterRowOne() {
        for(int index = 0; index < KeyLabels.LETTERS_TOP.length; ++index) {
            // Top letter ids start at 1001 and sit above view 1011, the middle row.
            int id = 1001 + index;
            Button button = this.createKeyButton(KeyLabels.LETTERS_TOP[index], id);
            RelativeLayout.LayoutParams params;
            params = new RelativeLayout.LayoutParams(this.keyWidth, this.keyHeight);
            params.setMargins(0, this.keyMargin, 0, this.keyMargin);
            params.addRule(RelativeLayout.ABOVE, 1011);
            if (index == 0) {
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            } else {
                params.addRule(RelativeLayout.RIGHT_OF, id - 1);
            }

            this.rootLayout.addView(button, params);
            this.letterButtons.add(button);
        }

    }

    private void addLetterRowTwo() {
        for(int index = 0; index < KeyLabels.LETTERS_MIDDLE.length; ++index) {
            int id = 1011 + index;
            Button button = this.createKeyButton(KeyLabels.LETTERS_MIDDLE[index], id);
            RelativeLayout.LayoutParams params;
            params = new RelativeLayout.LayoutParams(this.keyWidth, this.keyHeight);
            params.setMargins(0, this.keyMargin, 0, this.keyMargin);
            // The middle row sits above the shift key's row.
            params.addRule(RelativeLayout.ABOVE, 1027);
            if (index == 0) {
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            } else {
                params.addRule(RelativeLayout.RIGHT_OF, id - 1);
            }

            this.rootLayout.addView(button, params);
            this.letterButtons.add(button);
        }

        RelativeLayout.LayoutParams deleteParams;
        deleteParams = new RelativeLayout.LayoutParams(this.keyWidth, this.keyHeight);
        deleteParams.addRule(RelativeLayout.ABOVE, 1027);
        // Delete takes the place right of key 1019 in the middle row, above shift.
        deleteParams.addRule(RelativeLayout.RIGHT_OF, 1019);
        deleteParams.setMargins(0, this.keyMargin, 0, this.keyMargin);
        this.rootLayout.addView(this.deleteButton, deleteParams);
    }

    private void addBottomRow() {
        RelativeLayout.LayoutParams params;
        // Shift is popupWidthSlot wide, wider than a letter key, and starts the bottom row at the
        // left edge.
        params = new RelativeLayout.LayoutParams(this.popupWidthSlot, this.popupHeightSlot);
        params.setMargins(0, this.keyMargin, 0, this.keyMargin);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        this.rootLayout.addView(this.shiftButton, params);

        for(int index = 0; index < KeyLabels.LETTERS_BOTTOM.length; ++index) {
            int id = 1020 + index;
            Button button = this.createKeyButton(KeyLabels.LETTERS_BOTTOM[index], id);
            params = new RelativeLayout.LayoutParams(this.keyWidth, this.keyHeight);
            params.setMargins(0, this.keyMargin, 0, this.keyMargin);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            if (index == 0) {
                // The first bottom letter follows shift, and the rest chain from id 1020 upward.
                params.addRule(RelativeLayout.RIGHT_OF, 1027);
            } else {
                params.addRule(RelativeLayout.RIGHT_OF, id - 1);
            }

            this.rootLayout.addView(button, params);
            this.letterButtons.add(button);
        }

        params = new RelativeLayout.LayoutParams(this.popupWidthSlot, this.popupHeightSlot);
        params.setMargins(0, this.keyMargin, 0, this.keyMargin);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // Done follows key 1026 at the right of the bottom row, with the same width as shift.
        params.addRule(RelativeLayout.RIGHT_OF, 1026);
        this.rootLayout.addView(this.doneButton, params);
    }

    /**
     * Picks one image per state, then scales it to 90% of popupWidthSlot with its aspect ratio
     * kept.
     */
    final void updateShiftIcon() {
        String path = "/picture/cfca_key_shift_fn.png";
        if (this.shiftState == 1) {
            path = "/picture/cfca_key_shift_fa.png";
        }

        if (this.shiftState == 2) {
            path = "/picture/cfca_key_shift_sy.png";
        }

        InputStream stream;
        Bitmap bitmap;
        float width = (bitmap = BitmapFactory.decodeStream(stream = SipBox.class.getResourceAsStream(path))).getWidth();
        float height = bitmap.getHeight();
        float scaledWidth;
        // Example: popupWidthSlot 162 and a 40x30 image give scaledWidth 145.8 and height 109.35,
        // truncated to 145 by 109.
        float scaledHeight = (scaledWidth = 0.9F * this.popupWidthSlot) / width * height;
        bitmap = Bitmap.createScaledBitmap(bitmap, (int) scaledWidth, (int) scaledHeight, true);

        try {
            stream.close();
        } catch (IOException e) {
            Log.e("cfca_sip", "关闭流出错getDelButtonBitmap()：" + e.getMessage(), e);
        }

        this.shiftButton.setImageBitmap(bitmap);
    }

    /**
     * Symbol layer: only symbol keys are visible. The letter layers show the letters and digits.
     * Hidden keys are INVISIBLE, not GONE, so they keep their place in the layout.
     */
    final void updateKeyVisibility() {
        int symbolVisibility = View.INVISIBLE;
        int letterVisibility = View.VISIBLE;
        if (this.shiftState == 2) {
            symbolVisibility = View.VISIBLE;
            letterVisibility = View.INVISIBLE;
        }

        int index;
        // Shift, delete, done and cancel are in none of these lists, so they stay visible in every
        // state.
        for(index = 0; index < this.symbolButtons.size(); ++index) {
            this.symbolButtons.get(index).setVisibility(symbolVisibility);
        }

        for(index = 0; index < this.digitButtons.size(); ++index) {
            this.digitButtons.get(index).setVisibility(letterVisibility);
        }

        for(index = 0; index < this.letterButtons.size(); ++index) {
            this.letterButtons.get(index).setVisibility(letterVisibility);
        }

    }

    @Override
    final Button createKeyButton(char label, int id) {
        // The base click listener still types the character. This touch listener only drives the
        // popup and returns false so clicks still fire.
        Button button = super.createKeyButton(label, id);
        button.setOnTouchListener(new View.OnTouchListener() {
            public final boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    LetterKeyboard.this.playClickSound();
                    RelativeLayout.LayoutParams params;
                    params = new RelativeLayout.LayoutParams(LetterKeyboard.this.popupWidth, LetterKeyboard.this.popupHeight);
                    // The popup's bottom is aligned with the pressed key's bottom, so it grows
                    // upward over the key.
                    params.addRule(RelativeLayout.ALIGN_BOTTOM, view.getId());

                    // keys on the right edge align the popup right, keys on the left edge align it left
                    alignPopup: {
                        // Ids 1000 and 1010 and the last keys of symbol rows one and two are
                        // right-edge keys; the popup is pinned to the parent's right. The first
                        // key of each row in the next check gets the left edge.
                        if (view.getId() != 1000 && view.getId() != 1010 && view.getId() != 2027 + KeyLabels.SYMBOLS_ROW1.length - 1 && view.getId() != 2037 + KeyLabels.SYMBOLS_ROW2.length - 1) {
                            if (view.getId() == 991 || view.getId() == 1001 || view.getId() == 1011 || view.getId() == 2027 || view.getId() == 2037) {
                                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                                params.setMargins(0, 0, 0, 0);
                                break alignPopup;
                            }

                            params.addRule(RelativeLayout.ALIGN_LEFT, view.getId());
                            // Other keys shift the popup left by (popupWidth - keyWidth) * 10 /
                            // 19. With keyWidth 108 and popupWidth 216 that is 1080 / 19 = 56
                            // pixels, about centering it.
                            params.setMargins(-(LetterKeyboard.this.popupWidth - LetterKeyboard.this.keyWidth) * 10 / 19, 0, (LetterKeyboard.this.popupWidth - LetterKeyboard.this.keyWidth) * 10 / 19, 0);
                        } else {
                            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            params.setMargins(0, 0, 0, 0);
                        }
                    }

                    LetterKeyboard.this.getPopupView().setLayoutParams(params);
                    LetterKeyboard.this.getPopupView().setVisibility(View.VISIBLE);
                    LetterKeyboard.this.getPopupView().setText(((Button)view).getText().toString());
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_MOVE && (event.getX() > view.getWidth() || event.getY() > view.getHeight() || event.getX() < 0.0F || event.getY() < 0.0F)) {
                    LetterKeyboard.this.getPopupView().setVisibility(View.INVISIBLE);
                }

                return false;
            }
        });
        return button;
    }

    /**
     * Lazy creation. The size is derived from the popup image here, so popupWidth and popupHeight
     * are valid only after the first call.
     */
    private KeyPopupView getPopupView() {
        InputStream stream;
        if (this.popupView == null) {
            this.popupView = new KeyPopupView(this.activity);
            Bitmap bitmap;
            float width = (bitmap = BitmapFactory.decodeStream(stream = SipBox.class.getResourceAsStream("/picture/cfca_btnpop.png"))).getWidth();
            float height = bitmap.getHeight();
            this.popupWidth = this.keyWidth * 2;
            // Twice a key wide, with height kept to the image's ratio. keyWidth 108 and a 100x150
            // image give 216 by 324.
            this.popupHeight = (int) (this.popupWidth / width * height);

            try {
                stream.close();
            } catch (IOException e) {
                Log.e("cfca_sip", "关闭流出错getPopImageView()：" + e.getMessage(), e);
            }

            this.popupView.setImageDrawable(new BitmapDrawable(bitmap));
        }

        return this.popupView;
    }
}
