package cfca.mobile.sip;

import android.app.Activity;
import android.widget.Button;
import android.widget.RelativeLayout;

/**
 * Number keyboard: the digits in a phone-style 4x3 grid, 1 2 3 / 4 5 6 / 7 8 9 / delete 0 done,
 * under the cancel row.
 */
final class NumberKeyboard extends BaseKeyboard {

    NumberKeyboard(Activity activity, SipBox sipBox) {
        this.activity = activity;
        this.sipBox = sipBox;
    }

    @Override
    public final RelativeLayout createKeyboardLayout() {
        this.screenWidth = this.getScreenWidth();
        // Three keys span the screen width; delete and done take a digit's slot.
        this.keyWidth = this.screenWidth / 3;
        this.secondaryWidth = this.keyWidth;
        // The cancel row and the key height are those of the letter keyboard, so on a 1080 px
        // screen rowHeight is 108 and keyHeight is 151.
        this.rowHeight = this.screenWidth / 10;
        this.keyHeight = 7 * this.rowHeight / 5;
        this.wideKeyWidth = this.keyHeight;
        this.keyMargin = this.keyHeight / 10;
        // Four rows, each a key plus a margin above and below, plus one trailing margin.
        this.totalHeight = this.rowCount * (this.keyHeight + (this.keyMargin << 1)) + this.keyMargin;
        this.smallTextSize = this.measureTextSize(this.secondaryWidth, this.keyHeight, "完成", 2.0F);
        this.keyTextSize = this.measureTextSize(this.keyWidth, this.keyHeight, "8", 2.0F);
        this.rootLayout = this.createBaseLayout();
        this.addActionButtons(1);
        this.addDigitKeys();
        this.addBottomRow();
        this.addCancelButton(1);
        return this.rootLayout;
    }

    /**
     * Digits at ids 991 + index: index 1-9 fill the three upper rows from the top left, index 0
     * stands between delete and done in the bottom row.
     */
    private void addDigitKeys() {
        int[] digits = createDigitMap();

        for(int index = 0; index < 10; ++index) {
            int id = 991 + index;
            // 48 is '0', so each entry of the digit map becomes its digit character.
            Button button = this.createKeyButton((char)(48 + digits[index]), id);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(this.keyWidth, this.keyHeight);
            params.setMargins(0, this.keyMargin, 0, this.keyMargin);
            if (index == 0) {
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                params.addRule(RelativeLayout.RIGHT_OF, 100);
            } else {
                // Each row stands above the one three ids on; the row of 7 8 9 above the 0 key.
                params.addRule(RelativeLayout.ABOVE, index < 7 ? id + 3 : 991);
                if ((index - 1) % 3 == 0) {
                    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                } else {
                    params.addRule(RelativeLayout.RIGHT_OF, id - 1);
                }
            }

            this.attachPressFeedback(button);
            this.digitButtons.add(button);
            this.rootLayout.addView(button, params);
        }

    }

    /**
     * Bottom row: delete at the left, then the 0 key, then done right of it.
     */
    private void addBottomRow() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(this.secondaryWidth, this.keyHeight);
        params.setMargins(0, this.keyMargin, 0, this.keyMargin);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        this.rootLayout.addView(this.deleteButton, params);
        params = new RelativeLayout.LayoutParams(this.secondaryWidth, this.keyHeight);
        params.setMargins(0, this.keyMargin, 0, this.keyMargin);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.RIGHT_OF, 991);
        this.rootLayout.addView(this.doneButton, params);
    }
}
