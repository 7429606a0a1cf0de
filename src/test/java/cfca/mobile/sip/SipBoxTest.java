/*
 * Robolectric tests that drive the example activity's SipBox through its popup keyboard. start
 * builds the activity with a chosen keyboard type and the recording delegate, runs it to visible
 * and returns the keyboard's content view, where keys are found by view id. click and touch press
 * keys and then run the main looper's queued tasks, so each check sees the finished result.
 * password and decrypt read the box's private session IV by reflection and rebuild the 3DES key,
 * to check what getValue encrypts.
 */
package cfca.mobile.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import cfca.mobile.exception.CodeException;
import cfca.mobile.sip.example.SipBoxExampleActivity;

import java.lang.reflect.Field;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SipBoxTest {
    /**
     * View ids of the function keys: delete 100, done 101, cancel 102 and shift 1027.
     */
    private static final int DELETE = 100;
    private static final int DONE = 101;
    private static final int CANCEL = 102;
    private static final int SHIFT = 1027;

    private SipBoxExampleActivity app;
    /**
     * Callback names in the order they arrive; tests clear the list just before the step they
     * check.
     */
    private final List<String> calls = new ArrayList<>();

    /** Records the callbacks and hands them on to the example app. */
    private final CFCASipDelegator recorder = new CFCASipDelegator() {
        // Only afterClickDown is handed on to the app, so app.result is set by done presses; show
        // and hidden are only recorded.
        public void beforeKeyboardShow(SipBox box, int height) {
            calls.add("show");
        }

        public void afterKeyboardHidden(SipBox box, int height) {
            calls.add("hidden");
        }

        public void afterClickDown(SipBox box) {
            calls.add("done");
            app.afterClickDown(box);
        }
    };

    /** Starts the example with the given keyboard; its box takes the focus, which opens the keyboard. */
    private View start(int keyboardType) {
        // create runs onCreate, which sets the box up; keyboard type and delegator are replaced
        // before start, so the keyboard that opens is the chosen one and reports to the recorder.
        ActivityController<SipBoxExampleActivity> controller =
                Robolectric.buildActivity(SipBoxExampleActivity.class).create();
        app = controller.get();
        app.sipBox.setKeyBoardType(keyboardType);
        app.sipBox.setSipDelegator(recorder);
        controller.start().postCreate(null).resume().visible();
        // Runs the tasks queued on the main looper, so the keyboard popup exists before it is
        // read.
        idle();
        // The application's latest popup is the keyboard; its content view holds every key.
        return popup().getContentView();
    }

    private PopupWindow popup() {
        // Only the most recent popup, so once a second box opens its keyboard the first is no
        // longer returned.
        return shadowOf(app.getApplication()).getLatestPopupWindow();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * All clicks come first and the looper idles once after the last.
     */
    private static void click(View keyboard, int... ids) {
        for (int id : ids) {
            keyboard.findViewById(id).performClick();
        }
        idle();
    }

    private static void touch(View view, int action) {
        // One pointer at (1, 1) with both times 0; only the action varies.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
        idle();
    }

    /** The box's session IV, which the random factor carries RSA-encrypted. */
    private static byte[] sessionIv(SipBox box) throws Exception {
        // The field is private, so the name iv must match the box's own field.
        Field field = SipBox.class.getDeclaredField("iv");
        field.setAccessible(true);
        return (byte[]) field.get(box);
    }

    /** Decrypts a result's password with the key and IV made of the random key and the session IV. */
    private static String decrypt(SipBox box, String encryptedPassword) throws Exception {
        byte[] randomKey = Base64.getDecoder().decode(box.getRandomKey_S());
        byte[] iv = sessionIv(box);
        // 3DES key of 24 bytes: the first 12 bytes of the random key, then the first 12 of the
        // session IV.
        byte[] key = new byte[24];
        System.arraycopy(randomKey, 0, key, 0, 12);
        System.arraycopy(iv, 0, key, 12, 12);
        // CBC IV of 8 bytes: bytes 12 to 15 of the random key, then bytes 12 to 15 of the session
        // IV, so both must hold at least 16 bytes.
        byte[] cbcIv = new byte[8];
        System.arraycopy(randomKey, 12, cbcIv, 0, 4);
        System.arraycopy(iv, 12, cbcIv, 4, 4);
        Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DESede"), new IvParameterSpec(cbcIv));
        return new String(cipher.doFinal(Base64.getDecoder().decode(encryptedPassword)), "UTF-8");
    }

    /** The password the box holds, read back through getValue in output type 2. */
    private String password() throws Exception {
        // Output type 2 makes getValue encrypt the typed text itself rather than its SHA-1; the
        // box keeps type 2 afterwards.
        app.sipBox.setOutputValueType(2);
        return decrypt(app.sipBox, app.sipBox.getValue().getEncryptPassword());
    }

    private static int pixel(Bitmap bitmap, float x, float y) {
        // Samples at a fraction of the size, so pictures of different sizes compare at the same
        // spot: (0.1, 0.5) on a 200x100 bitmap is pixel (20, 50).
        return bitmap.getPixel((int) (x * bitmap.getWidth()), (int) (y * bitmap.getHeight()));
    }

    private static Bitmap picture(String name) {
        // Key pictures are read from the classpath folder picture as name.png.
        return BitmapFactory.decodeStream(SipBox.class.getResourceAsStream("/picture/" + name + ".png"));
    }

    @Test
    public void boxTakesSettingsAndKeepsSystemKeyboardHidden() {
        start(SipBox.COMPLETE_KEYBOARD);
        // A second box built from an empty attribute set, apart from the example's box.
        SipBox box = new SipBox(app, Robolectric.buildAttributeSet().build());
        box.setPasswordMaxLength(3);
        box.setPasswordRegularExpression("[0-9]+");
        box.setKeyBoardType(SipBox.NUMBER_KEYBOARD);
        box.setOutputValueType(2);
        box.setRandomKey_S("AAECAwQFBgcICQoLDA0ODw==");
        box.setSipDelegator(recorder);
        assertEquals(3, box.getPasswordMaxLength());
        assertEquals("[0-9]+", box.getPasswordRegularExpression());
        assertEquals(SipBox.NUMBER_KEYBOARD, box.getKeyBoardType());
        assertEquals(2, box.getOutputValueType());
        assertEquals(recorder, box.getSipDelegator());
        // Appending five characters keeps 123, since the max length of 3 also limits text added
        // outside the keyboard.
        box.getText().append("12345");
        assertEquals("123", box.getText().toString());

        ((LinearLayout) app.sipBox.getParent()).addView(box);
        // The box is attached and laid out before touches reach it.
        idle();
        touch(box, MotionEvent.ACTION_DOWN);
        touch(box, MotionEvent.ACTION_UP);
        // Touching the box opens the secure keyboard only; the input method service shows no soft
        // input.
        InputMethodManager imm = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void focusAndTouchOpenTheKeyboardAtTheBottom() {
        start(SipBox.COMPLETE_KEYBOARD);
        // The example's box takes focus on start, so a keyboard is already showing.
        PopupWindow focused = popup();
        assertTrue(focused.isShowing());

        SipBox second = new SipBox(app);
        second.setSipDelegator(recorder);
        ((LinearLayout) app.sipBox.getParent()).addView(second);
        idle();
        calls.clear();
        // Touching the second box opens a new popup, hides the first and sends beforeKeyboardShow.
        touch(second, MotionEvent.ACTION_DOWN);
        PopupWindow touched = popup();
        assertNotSame(focused, touched);
        assertTrue(touched.isShowing());
        assertFalse(focused.isShowing());
        assertTrue(calls.contains("show"));
        // The popup's root view carries the window parameters; only the vertical part of the
        // gravity is compared.
        WindowManager.LayoutParams params =
                (WindowManager.LayoutParams) touched.getContentView().getRootView().getLayoutParams();
        assertEquals(Gravity.BOTTOM, params.gravity & Gravity.VERTICAL_GRAVITY_MASK);
        // 1001 is the top-left letter key, so the touch opened the letter keyboard.
        assertTrue(touched.getContentView().findViewById(1001) instanceof Button);
    }

    @Test
    public void letterKeysTypeMaskAndStopAtMaxLength() throws Exception {
        View keyboard = start(SipBox.COMPLETE_KEYBOARD);
        // q, a and digit key 991: the newest character shows plainly and the earlier ones as
        // asterisks.
        click(keyboard, 1001, 1011, 991);
        assertEquals("**0", app.sipBox.getText().toString());
        // After a real two-second wait and an idle, the last character is masked too.
        Thread.sleep(2000);
        idle();
        assertEquals("***", app.sipBox.getText().toString());

        // z, then 1000 typing 9, then w, e, r, t: eight characters reach the example's max of 8,
        // so t is dropped.
        click(keyboard, 1020, 1000, 1002, 1003, 1004, 1005);
        assertEquals(8, app.sipBox.getText().length());
        assertEquals("qa0z9wer", password());

        Button key = keyboard.findViewById(1012);
        // Pressing 1012, the second middle letter s, without release shows the keyboard's
        // KeyPopupView child.
        touch(key, MotionEvent.ACTION_DOWN);
        View preview = null;
        ViewGroup root = (ViewGroup) keyboard;
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof KeyPopupView) {
                preview = root.getChildAt(i);
            }
        }
        assertEquals(View.VISIBLE, preview.getVisibility());
        // The preview's label is private, so it is read by reflection.
        Field label = KeyPopupView.class.getDeclaredField("strDisplay");
        label.setAccessible(true);
        assertEquals("s", label.get(preview));
        touch(key, MotionEvent.ACTION_UP);
        // Release hides the preview as INVISIBLE, so it keeps its place in the layout.
        assertEquals(View.INVISIBLE, preview.getVisibility());
    }

    @Test
    public void shiftCyclesLowerUpperAndSymbols() throws Exception {
        View keyboard = start(SipBox.COMPLETE_KEYBOARD);
        Button letter = keyboard.findViewById(1001);
        Button digit = keyboard.findViewById(991);
        Button symbol = keyboard.findViewById(2027);
        ImageButton shift = keyboard.findViewById(SHIFT);
        String[] icons = {"cfca_key_shift_fn", "cfca_key_shift_fa", "cfca_key_shift_sy"};
        // Shift cycles lower, upper and symbols; in the symbol state the letter key keeps Q but is
        // hidden.
        String[] labels = {"q", "Q", "Q"};
        // Four passes, so the last checks that shift from symbols returns to lower case.
        for (int layer = 0; layer < 4; layer++) {
            int state = layer % 3;
            assertEquals(labels[state], letter.getText().toString());
            assertEquals(state == 2 ? View.INVISIBLE : View.VISIBLE, letter.getVisibility());
            assertEquals(state == 2 ? View.INVISIBLE : View.VISIBLE, digit.getVisibility());
            assertEquals(state == 2 ? View.VISIBLE : View.INVISIBLE, symbol.getVisibility());
            Bitmap icon = ((BitmapDrawable) shift.getDrawable()).getBitmap();
            // Icons compare by a single pixel at 10% width and half height rather than the whole
            // bitmap.
            assertEquals(pixel(picture(icons[state]), 0.1f, 0.5f), pixel(icon, 0.1f, 0.5f));
            click(keyboard, SHIFT);
        }
        // Four shifts leave upper case, so 1001 types Q; one more shift reaches symbols, where
        // 2027, 2037, 2046 and 2055 are the first marks of the four symbol rows and 2028 the
        // second of row one.
        click(keyboard, 1001, SHIFT, 2027, 2037, 2046, 2055, 2028);
        assertEquals("Q!-|,@", password());
    }

    @Test
    public void numberKeyboardTypesDigitsInAPhoneGrid() throws Exception {
        View keyboard = start(SipBox.NUMBER_KEYBOARD);
        // Ids are 991 plus the grid index: 992 is the top-left key, 995 and 998 start the next
        // rows and 991 is the bottom middle.
        View one = keyboard.findViewById(992);
        View four = keyboard.findViewById(995);
        View seven = keyboard.findViewById(998);
        View zero = keyboard.findViewById(991);
        View three = keyboard.findViewById(994);
        assertTrue(one.getTop() < four.getTop() && four.getTop() < seven.getTop() && seven.getTop() < zero.getTop());
        assertEquals(keyboard.findViewById(DELETE).getTop(), zero.getTop());
        // The bottom middle key lines up with 993, the top row's second key, and done with 994,
        // its third.
        assertEquals(zero.getLeft(), keyboard.findViewById(993).getLeft());
        assertEquals(three.getLeft(), keyboard.findViewById(DONE).getLeft());
        // The cancel row lies wholly above the digit grid.
        assertTrue(keyboard.findViewById(CANCEL).getBottom() <= one.getTop());

        // a cancelled touch gives a digit key its normal background back
        touch(one, MotionEvent.ACTION_DOWN);
        touch(one, MotionEvent.ACTION_CANCEL);
        // sameAs compares pixels, so the background must match the cfca_keybtnbg picture exactly.
        assertTrue(((BitmapDrawable) one.getBackground()).getBitmap().sameAs(picture("cfca_keybtnbg")));

        // Each id types its offset from 991: 992 is 1 and 1000 is 9; delete drops the 6 from 997,
        // giving 1209758, and done closes the popup.
        click(keyboard, 992, 993, 991, 1000, 998, 996, 997, DELETE, 999, DONE);
        assertFalse(popup().isShowing());
        assertEquals("1209758", password());
    }

    @Test
    public void deleteRemovesTheLastCharacterFromTextAndPassword() throws Exception {
        View keyboard = start(SipBox.COMPLETE_KEYBOARD);
        // Seven letters q to u stay under the max of 8; delete drops u from the shown text and the
        // password alike.
        click(keyboard, 1001, 1002, 1003, 1004, 1005, 1006, 1007, DELETE);
        assertEquals(6, app.sipBox.getText().length());
        assertEquals("qwerty", password());
    }

    @Test
    public void doneHidesThenReportsTheClick() throws Exception {
        View keyboard = start(SipBox.COMPLETE_KEYBOARD);
        // Six letters meet the example's minimum, so getValue in the done callback succeeds.
        click(keyboard, 1001, 1002, 1003, 1004, 1005, 1006);
        calls.clear();
        click(keyboard, DONE);
        assertFalse(popup().isShowing());
        // The keyboard hides before afterClickDown, so hidden comes first.
        assertEquals(Arrays.asList("hidden", "done"), calls);
        assertTrue(app.result != null);
    }

    @Test
    public void cancelKeyAndBackKeyHideTheKeyboard() {
        View keyboard = start(SipBox.COMPLETE_KEYBOARD);
        calls.clear();
        click(keyboard, CANCEL);
        assertFalse(popup().isShowing());
        // Cancel hides the keyboard without the done callback.
        assertEquals(Arrays.asList("hidden"), calls);

        touch(app.sipBox, MotionEvent.ACTION_DOWN);
        assertTrue(popup().isShowing());
        calls.clear();
        // A back key down sent to the box hides the keyboard with the same single callback.
        app.sipBox.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(popup().isShowing());
        assertEquals(Arrays.asList("hidden"), calls);
    }

    @Test
    public void getValueEncryptsWithRandomKeyAndSessionIv() throws Exception {
        View keyboard = start(SipBox.COMPLETE_KEYBOARD);
        // In the example's output type 1 the payload is the Base64 of the typed text's SHA-1.
        click(keyboard, 1001, 1002, 991, 992, 1011, 1012, DONE);
        byte[] sha1 = MessageDigest.getInstance("SHA-1").digest("qw01as".getBytes("UTF-8"));
        assertEquals(Base64.getEncoder().encodeToString(sha1), decrypt(app.sipBox, app.result.getEncryptPassword()));
        // The random factor is 128 bytes, the block length of 1024-bit RSA.
        assertEquals(128, Base64.getDecoder().decode(app.result.getEncryptRandomNum()).length);

        app.sipBox.setOutputValueType(2);
        SipResult plain = app.sipBox.getValue();
        assertEquals("qw01as", decrypt(app.sipBox, plain.getEncryptPassword()));
        assertEquals(128, Base64.getDecoder().decode(plain.getEncryptRandomNum()).length);

        // a box's default pattern takes any password; the random factor goes to the app's own public key
        app.sipBox.setPasswordRegularExpression(new SipBox(app).getPasswordRegularExpression());
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        byte[] encoded = pair.getPublic().getEncoded();
        // The X.509 encoding of a 1024-bit RSA key starts with a 22-byte header; dropping it
        // leaves the bare PKCS#1 key the box takes.
        app.sipBox.setPublicKey(Arrays.copyOfRange(encoded, 22, encoded.length));
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, pair.getPrivate());
        byte[] randomFactor = Base64.getDecoder().decode(app.sipBox.getValue().getEncryptRandomNum());
        // Decrypting the random factor with the private key gives back the session IV exactly.
        assertTrue(Arrays.equals(sessionIv(app.sipBox), rsa.doFinal(randomFactor)));
    }

    /**
     * Passes only if getValue throws CodeException with the invalid-parameter code and this exact
     * message.
     */
    private void expectInvalid(String message) {
        try {
            app.sipBox.getValue();
            fail("getValue accepted: " + message);
        } catch (CodeException e) {
            assertEquals(CodeException.S_INVALID_PARAMETER, e.getCode());
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void getValueRefusesBadInput() {
        View keyboard = start(SipBox.COMPLETE_KEYBOARD);
        // Kept so it can be restored after the null random key check.
        String randomKey = app.sipBox.getRandomKey_S();
        // Checks run in failing order: empty password, 3 typed under the minimum 6, null random
        // key, max lowered below 7 typed, pattern, output type.
        expectInvalid("口令参数不合法");
        click(keyboard, 1001, 1002, 1003);
        expectInvalid("口令长度应在6到8之间");
        app.sipBox.setRandomKey_S(null);
        expectInvalid("随机参数不合法");
        app.sipBox.setRandomKey_S(randomKey);
        click(keyboard, 1004, 1005, 1006, 1007);
        app.sipBox.setPasswordMaxLength(6);
        expectInvalid("口令长度应在6到6之间");
        app.sipBox.setPasswordMaxLength(8);
        app.sipBox.setPasswordRegularExpression("[0-9]+");
        expectInvalid("口令不符合正则表达式");
        app.sipBox.setPasswordRegularExpression("[a-z]+");
        // Letters match [a-z]+ again, so only output type 3 is left to fail.
        app.sipBox.setOutputValueType(3);
        expectInvalid("口令输出格式错误");
    }

    @Test
    public void clearTextDropsTextAndPassword() throws Exception {
        View keyboard = start(SipBox.COMPLETE_KEYBOARD);
        click(keyboard, 1001, 1002, 1003);
        // clearText empties both the shown text and the held password, so getValue finds no
        // password and later keys start afresh.
        app.sipBox.clearText();
        assertEquals("", app.sipBox.getText().toString());
        expectInvalid("口令参数不合法");
        click(keyboard, 1011, 1012, 1013, 1014, 1015, 1016);
        assertEquals("asdfgh", password());
    }

    @Test
    public void versionAndHelpers() {
        assertEquals("1.8.6.1", SipBox.getVersion());
        byte[] random = SIPUtil.getRandomBytes(60);
        assertEquals(60, random.length);
        // Two draws of 60 random bytes differ, and the project's Base64 must match Java's encoder
        // without line breaks and decode back.
        assertFalse(Arrays.equals(random, SIPUtil.getRandomBytes(60)));
        String encoded = new String(cfca.mobile.util.Base64.encode(random));
        assertEquals(Base64.getEncoder().encodeToString(random), encoded);
        assertTrue(Arrays.equals(random, cfca.mobile.util.Base64.decode(encoded)));
        // CodeException keeps the code it is given; the certificate code is the string -5.
        assertEquals("-5", new CodeException(CodeException.S_INVALID_CERTIFICATE, "x").getCode());
    }
}
