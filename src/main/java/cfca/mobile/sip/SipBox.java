/*
 * Keeps the typed password as encrypted bytes in encryptedPassword rather than reading it back
 * from the text: each popup-keyboard edit goes through insertLetterToPassword, which decrypts the
 * held bytes, applies the edit and re-encrypts them with SIPUtil.des3Encrypt under a per-field iv
 * and salt. Touch and focus listeners suppress the system input method and show a LetterKeyboard
 * or NumberKeyboard in a PopupWindow, reporting show and hide to an optional CFCASipDelegator.
 * getValue checks length and pattern, encrypts the password or its sha1Digest under keys built
 * from the random key and iv, and RSA-encrypts the iv into a SipResult. setRandomKey_S must be
 * given a non-empty value before getValue.
 */
package cfca.mobile.sip;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.PopupWindow;

import cfca.mobile.exception.CodeException;
import cfca.mobile.util.Base64;

import java.util.regex.Pattern;

public class SipBox extends EditText {

    /**
     * Values for keyBoardType; COMPLETE_KEYBOARD selects LetterKeyboard and any other value
     * NumberKeyboard, and the choice is read only when the popup is first built.
     */
    public static final int NUMBER_KEYBOARD = 1;// 数字键盘
    public static final int COMPLETE_KEYBOARD = 0;// 全键盘
    /**
     * Inclusive bounds checked by getValue against the decrypted password; setPasswordMaxLength
     * also caps the visible text with a LengthFilter, while the minimum is checked only in
     * getValue.
     */
    private int passwordMinLength = 6;
    private int passwordMaxLength = 8;
    /**
     * 1 sends the Base64 of sha1Digest, 2 sends the password bytes themselves, both encrypted; any
     * other value makes getValue throw.
     */
    private int outputValueType = 1;
    /**
     * Must match the whole password, as Pattern.matches requires; the default accepts any text
     * without line breaks.
     */
    private String passwordRegularExpression = ".*";
    private String randomKey;
    /**
     * Set only by setRandomKey_S; computeKey reads its bytes 12 to 15, so it must hold at least 16
     * bytes.
     */
    private byte[] decodedRandomKey;
    /**
     * Created lazily by getIv and reset by clearText, so the first edit after clearing encrypts
     * under a fresh value; getValue returns it RSA-encrypted.
     */
    private byte[] iv;  // 16
    /**
     * Created once by getSalt and, unlike iv, kept across clearText.
     */
    private byte[] salt;    // 8
    private byte[] derivedKey;
    /**
     * The only copy of the password; null means nothing typed, and it is rewritten on every key
     * press.
     */
    private byte[] encryptedPassword;   // 加密后的密码字节

    /**
     * When null, getValue fills it from the built-in Base64 key and keeps it for later calls.
     */
    private byte[] publicKey = null;
    private int keyBoardType = COMPLETE_KEYBOARD;
    /**
     * Built lazily on the first touch or focus gain and reused afterwards; null until then.
     */
    private PopupWindow popupWindow;
    private Activity activity;
    private CFCASipDelegator sipDelegator;
    /**
     * First part of a built-in Base64 public key; getValue appends the rest before decoding.
     */
    private String publicKeyPrefix =
            "MIGJAoGBAN8ysVELxwIrJCKy0Rg4RDw7+t9UjVsS8z954dyMCzxlIHXX13q";

    /**
     * Shared by all instances; a message with what 1 carries the SipBox whose cursor a listener
     * hid for 500 ms.
     */
    static Handler messageHandler = new Handler() {
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    ((SipBox) msg.obj).setCursorVisible(true);
                    break;

                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Passes the application context to the superclass but keeps the Activity for system services
     * and the keyboard popup.
     */
    public SipBox(Activity activity) {
        super(activity.getApplicationContext());
        this.activity = activity;
        // The same input type the touch listener restores after each touch.
        this.setInputType(129);
        this.setOnTouchListener(new TouchListener());
        this.setOnFocusChangeListener(new FocusListener());
        this.setLongClickable(false);
    }

    public SipBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Listeners are attached only for an Activity context because both read activity;
        // otherwise activity stays null and no popup keyboard is wired.
        if(context instanceof Activity) {
            this.activity = (Activity) context;
            this.setInputType(129);
            this.setOnTouchListener(new TouchListener());
            this.setOnFocusChangeListener(new FocusListener());
        }
        this.setLongClickable(false);
    }

    public int getOutputValueType() {
        return outputValueType;
    }

    public int getOutPutValueType() {
        return outputValueType;
    }

    public void setOutputValueType(int outputValueType) {
        this.outputValueType = outputValueType;
    }

    public byte[] getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(byte[] publicKey) {
        this.publicKey = publicKey;
    }

    public int getPasswordMinLength() {
        return passwordMinLength;
    }

    public void setPasswordMinLength(int minLength) {
        passwordMinLength = minLength;
    }

    public int getPasswordMaxLength() {
        return passwordMaxLength;
    }

    /**
     * Replaces any other input filters on the view with this single length filter.
     */
    public void setPasswordMaxLength(int maxLength) {
        passwordMaxLength = maxLength;
        InputFilter[] filters =
                {new InputFilter.LengthFilter(maxLength)};
        setFilters(filters);
    }

    public int getKeyBoardType() {
        return keyBoardType;
    }

    public void setKeyBoardType(int keyBoardType) {
        this.keyBoardType = keyBoardType;
    }

    public String getPasswordRegularExpression() {
        return passwordRegularExpression;
    }

    public void setPasswordRegularExpression(
            String expression) {
        passwordRegularExpression = expression;
    }

    public String getRandomKey_S() {
        return randomKey;
    }

    public void setRandomKey_S(String randomKey) {
        this.randomKey = randomKey;
        // Null or empty keeps the previous decodedRandomKey while randomKey itself is overwritten,
        // so getValue then rejects the field.
        if((this.randomKey != null) && this.randomKey.length() > 0) {
            decodedRandomKey = Base64.decode(this.randomKey);
        }
    }

    public static String getVersion() {
        return "1.8.6.1";
    }

    public CFCASipDelegator getSipDelegator() {
        return sipDelegator;
    }

    public void setSipDelegator(CFCASipDelegator sipDelegator) {
        this.sipDelegator = sipDelegator;
    }

    /**
     * 清理控件内的数据
     */
    public void clearText() {
        // Drops the encrypted password and iv along with the text; salt survives.
        Editable editable = this.getText();
        int len = this.getText().toString().length();
        encryptedPassword = null;
        iv = null;
        if(editable.length() > 0)
            editable.delete(0, len);
    }

    /**
     * Each time an input connection is created the system soft keyboard is hidden, so only the
     * popup keyboard is used.
     */
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection ic = super.onCreateInputConnection(outAttrs);
        // 隐藏系统软键盘
        if(activity != null) {
            InputMethodManager imm =
                    (InputMethodManager) activity
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
            if(imm != null)
                imm.hideSoftInputFromWindow(this.getWindowToken(), 0);
        }
        return ic;
    }

    /**  
     * 隐藏安全键盘
     */
    public void hideSecurityKeyBoard() {
        // afterKeyboardHidden fires whenever a popup exists, even if it is not showing, as happens
        // when the listeners call this just before showing it.
        if(popupWindow != null) {
            if(sipDelegator != null)
                sipDelegator.afterKeyboardHidden(this, popupWindow.getHeight());
            popupWindow.dismiss();
        }
    }

    public void clickDoneButton() {
        if(sipDelegator != null)
            sipDelegator.afterClickDown(this);
    }

    /**
     * 点击安全键盘后插入字符记录未来的密码内容
     * 
     * @param delete
     *            如果需要删除则标记为true
     * @param letter
     *            要插入的字符
     */
    final void insertLetterToPassword(boolean delete, String letter) {
        // The edit is done on the decrypted string, then encrypted again: for held "ab", a delete
        // gives "a" and the letter "c" gives "abc", both re-encrypted with the same iv and salt.
        try {
            String decryptedPassword = decryptPassword();
            if(delete) {
                // A delete on an empty password changes nothing.
                if(decryptedPassword != null && decryptedPassword.length() > 0)
                    decryptedPassword =
                            decryptedPassword.substring(0, decryptedPassword
                                    .length() - 1);
            }
            else {
                if(decryptedPassword == null)
                    decryptedPassword = letter;
                else
                    decryptedPassword = decryptedPassword + letter;
            }

            // Deleting the last character leaves an empty string, which resets encryptedPassword
            // to null instead of encrypting nothing.
            if(decryptedPassword == null || decryptedPassword.length() == 0) {
                encryptedPassword = null;
            }
            else {
                encryptedPassword =
                        SIPUtil.des3Encrypt(getIv(), getSalt(),
                                decryptedPassword.getBytes());
            }
        }
        catch(CodeException e) {
            // On failure the error is only logged and encryptedPassword keeps its previous value,
            // so the key press is lost.
            Log.e("cfca_sip", "解密密码出错" + "insertLetterToPassword()"
                    + e.getMessage(), e);
        }
    }

    private byte[] getIv() {
        if(iv == null) {
            iv = SIPUtil.getRandomBytes(16);
        }
        return iv;
    }

    private byte[] getSalt() {
        if(salt == null) {
            salt = SIPUtil.getRandomBytes(8);
        }
        return salt;
    }

    /**
     * Eight key bytes: bytes 12 to 15 of the decoded random key followed by iv bytes 12 to 15.
     * Reads iv directly, so getIv must have run first, as getValue ensures before calling this.
     */
    private byte[] computeKey() {
        derivedKey =
                SIPUtil.concatBytes(new byte[] {decodedRandomKey[12],
                        decodedRandomKey[13], decodedRandomKey[14],
                        decodedRandomKey[15]}, new byte[] {this.iv[12],
                        this.iv[13], this.iv[14], this.iv[15]});
        return derivedKey;
    }

    /**
     * Returns null when nothing has been typed, which callers treat as an empty password.
     */
    private String decryptPassword() throws CodeException {
        if(encryptedPassword != null && encryptedPassword.length > 0) {
            byte[] password =
                    SIPUtil.des3Decrypt(getIv(), getSalt(), encryptedPassword);
            return new String(password);
        }
        return null;
    }

    /**
     * 获取输入的密码和随机数
     */
    public SipResult getValue() throws CodeException {
        // Checks run in order: random key set, visible text non-empty, decrypted length in range,
        // pattern match, output type; the first failed check throws CodeException with
        // S_INVALID_PARAMETER.
        String simpleLetter = getText().toString();
        // 非空判断--未输入任何字符
        if(this.randomKey == null || this.randomKey.length() <= 0) {
            throw new CodeException(CodeException.S_INVALID_PARAMETER, "随机参数不合法");
        }
        else if(simpleLetter == null || simpleLetter.length() <= 0) {
            throw new CodeException(CodeException.S_INVALID_PARAMETER, "口令参数不合法");
        }
        else {
            // With min 6 and max 8, five or nine characters throw and six to eight pass; a null
            // result from decryptPassword also throws.
            String password = decryptPassword();
            /**
             * 密码长度不在范围内
             */
            if(password == null || password.length() < this.passwordMinLength
                            || password.length() > this.passwordMaxLength)
                throw new CodeException(CodeException.S_INVALID_PARAMETER, "口令长度应在"
                        + this.passwordMinLength + "到" + passwordMaxLength
                        + "之间");

            /**
             * 验证正则
             */
            boolean matches = Pattern.matches(passwordRegularExpression, password);
            if(!matches) {
                throw new CodeException(CodeException.S_INVALID_PARAMETER, "口令不符合正则表达式");
            }
            /**
             * 生成sessionKey
             */
            byte[] sessionKey = SIPUtil.truncateTo12Bytes(getIv(), 12);

            /**
             * 公钥加密iv--- RSA 加密算法
             */
            if(publicKey == null)
                publicKey =
                    Base64.decode(this.publicKeyPrefix
                            + "WDYphqyjadxnqAnpvw5uR708toSaaUgp1JfC+gdqrzDJY7A81v3AsGfLhYc"
                            + "Jbe/AY9YLpOyvCNgG+sFKa5NKb6gKgFH1vuIrThSEEYe4uushOqzt/pLqeR"
                            + "W0zAgMBAAEA");
            // Both key parts come from SIPUtil.truncateTo12Bytes: this one from the decoded random
            // key, sessionKey above from the iv.
            byte[] encryptRandomNum0 = SIPUtil.truncateTo12Bytes(decodedRandomKey, 12);// 加密密钥
            byte[] rsaEncryptRandomNum;

            String encryptPaswd;
            String rsaEncryptRandomNum_S;
            // The random-key part comes first and the iv part second; this and computeKey's result
            // are the two key arguments of des3Encrypt in both output modes.
            byte[] sessionKey0 = SIPUtil.concatBytes(encryptRandomNum0, sessionKey);
            /**
             * ---3DES 加密算法
             */
            if(this.outputValueType == 1) {
                // Mode 1 sends no password text, only its digest, Base64 encoded before
                // encryption.
                byte[] sha1paswd = SIPUtil.sha1Digest(password);
                byte[] key = computeKey();
                byte[] encryptPwd = Base64.encode(sha1paswd);
                byte[] encryptPwd0 =
                        SIPUtil.des3Encrypt(sessionKey0, key, encryptPwd);

                encryptPaswd = new String(Base64.encode(encryptPwd0));

            }
            /**
             * 透传模式，3des加密
             */
            else if(this.outputValueType == 2) {
                // Mode 2 encrypts the password bytes as they are, in the platform default charset.
                byte[] encryptPwd = password.getBytes();
                byte[] key = computeKey();

                byte[] encryptPwd0 =
                        SIPUtil.des3Encrypt(sessionKey0, key, encryptPwd);

                encryptPaswd = new String(Base64.encode(encryptPwd0));

            }
            else {
                throw new CodeException(CodeException.S_INVALID_PARAMETER, "口令输出格式错误");
            }

            /***
             * 公钥加密iv
             */
            rsaEncryptRandomNum = SIPUtil.rsaEncrypt(publicKey, getIv());
            // Base64 of the RSA-encrypted iv, returned as the encrypted random factor.
            rsaEncryptRandomNum_S =
                    new String(Base64.encode(rsaEncryptRandomNum));

            SipResult encryptedResult = new SipResult();
            encryptedResult.setEncryptPassword(encryptPaswd);// 加密的密码
            encryptedResult.setEncryptRandomNum(rsaEncryptRandomNum_S);// 加密的随机因子

            return encryptedResult;
        }
    }

    /**
     * Maps each byte to the char of its unsigned value, so byte -1 becomes char 255; no charset
     * decoding is applied.
     */
    public String bytesToString(byte[] data) {
        StringBuffer sf = new StringBuffer("");
        for (byte aData : data) {
            sf.append((char) (aData & 0xff));
        }
        return sf.toString();
    }


    /**
     * Back closes a showing popup keyboard and consumes the key; otherwise default handling
     * applies.
     */
    public boolean onKeyDown(int keyCoder, KeyEvent event) {
        if(keyCoder == KeyEvent.KEYCODE_BACK && popupWindow != null
                && popupWindow.isShowing()) {
            hideSecurityKeyBoard();
            return true;
        }
        else {
            return super.onKeyDown(keyCoder, event);
        }
    }

    /**
     * Shows the popup keyboard when the field gains focus and hides it when focus is lost.
     */
    private final class FocusListener implements OnFocusChangeListener {
        private SipBox owner;

        private FocusListener() {
            this.owner = SipBox.this;
        }

        public final void onFocusChange(View v, boolean hasFocus) {
            if(!hasFocus)
                owner.hideSecurityKeyBoard();
            else {
                // Already showing: nothing to do, which also avoids a second beforeKeyboardShow
                // call.
                if(owner.popupWindow != null && owner.popupWindow.isShowing())
                    return;
                owner.requestFocus();
                owner.setCursorVisible(true);
                owner.hideSecurityKeyBoard();
                // 隐藏系统键盘
                InputMethodManager imm =
                        (InputMethodManager) owner.activity
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                if(imm != null)
                    imm.hideSoftInputFromWindow(owner.getWindowToken(), 0);
                // The keyboard kind is fixed here, so changing keyBoardType after the first show
                // has no effect; the popup height is totalHeight plus one extra rowHeight.
                if(owner.popupWindow == null) {
                    BaseKeyboard keyboard =
                            owner.keyBoardType == SipBox.COMPLETE_KEYBOARD
                                    ? new LetterKeyboard(owner.activity,
                                            owner)
                                    : new NumberKeyboard(owner.activity,
                                            owner);
                    owner.popupWindow =
                            new PopupWindow(keyboard.createKeyboardLayout(),
                                    keyboard.screenWidth,
                                    keyboard.totalHeight + keyboard.rowHeight);
                }
                int[] location = new int[2];
                owner.getRootView().getLocationOnScreen(location);
                int top = location[1];
                // Shown only while the root view is attached to a window; otherwise the popup is
                // built but stays hidden.
                if(owner.getRootView().getWindowToken() != null) {
                    if(owner.sipDelegator != null)
                        owner.sipDelegator.beforeKeyboardShow(owner,
                                owner.popupWindow.getHeight());
                    // Offset above the display bottom: root height plus root top minus display
                    // height. A root at top 120 with height 1800 on a 1920 display gives 0; a 1700
                    // root at top 0 gives -220.
                    int dy =
                            owner.getRootView().getHeight()
                                    + top
                                    - owner.activity.getWindowManager()
                                            .getDefaultDisplay().getHeight();
                    owner.popupWindow.showAtLocation(owner.getRootView(),
                            Gravity.BOTTOM, 0, dy);
                }
                // The cursor is hidden now and shown again 500 ms later through messageHandler, so
                // the view is not touched from the background thread.
                owner.setCursorVisible(false);
                // 延迟后重新显示光标
                Thread showCursorThread = new Thread(new Runnable() {

                    public final void run() {
                        try {
                            Thread.sleep(500L);
                            Message msg = new Message();
                            msg.what = 1;
                            msg.obj = owner;
                            messageHandler.sendMessage(msg);
                        }
                        catch(InterruptedException iex) {}
                    }
                });
                showCursorThread.start();
            }
        }

    }

    /**
     * Handles every touch itself and returns true, so the view gets only the forwarded
     * onTouchEvent and no other default touch handling.
     */
    private final class TouchListener implements OnTouchListener {
        private SipBox owner;

        private TouchListener() {
            this.owner = SipBox.this;
        }

        public final boolean onTouch(View v, MotionEvent event) {
            // Input type 0 holds only while the event is forwarded to onTouchEvent; both paths
            // then restore 129 and move the cursor to the end.
            owner.setInputType(0);
            // With the popup already up, the touch only moves the cursor and skips the show
            // sequence.
            if(owner.popupWindow != null && owner.popupWindow.isShowing()) {
                owner.onTouchEvent(event);
                owner.setInputType(129);
                owner.setSelection(owner.getText().length());
                return true;
            }
            owner.requestFocus();

            owner.setCursorVisible(true);
            owner.hideSecurityKeyBoard();

            InputMethodManager imm =
                    (InputMethodManager) owner.activity
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
            if(imm != null)
                imm.hideSoftInputFromWindow(owner.getWindowToken(), 0);
            if(owner.popupWindow == null) {
                // Reads keyBoardType of the enclosing instance, which is the same object as owner.
                BaseKeyboard keyboard =
                        keyBoardType == SipBox.COMPLETE_KEYBOARD
                                ? new LetterKeyboard(owner.activity,
                                        owner)
                                : new NumberKeyboard(owner.activity,
                                        owner);
                owner.popupWindow =
                        new PopupWindow(keyboard.createKeyboardLayout(),
                                keyboard.screenWidth,
                                keyboard.totalHeight + keyboard.rowHeight);
            }

            int[] location = new int[2];
            owner.getRootView().getLocationOnScreen(location);
            int top = location[1];
            if(owner.getRootView().getWindowToken() != null) {
                if(owner.sipDelegator != null)
                    owner.sipDelegator.beforeKeyboardShow(owner,
                            owner.popupWindow.getHeight());
                // Same offset rule as in FocusListener.
                int dy =
                        owner.getRootView().getHeight()
                                + top
                                - owner.activity.getWindowManager()
                                        .getDefaultDisplay().getHeight();

                owner.popupWindow.showAtLocation(owner.getRootView(),
                        Gravity.BOTTOM, 0, dy);
            }
            owner.setCursorVisible(false);
            Thread showCursorThread = new Thread(new Runnable() {

                public final void run() {
                    try {
                        Thread.sleep(500L);
                        Message msg = new Message();
                        msg.what = 1;
                        msg.obj = owner;
                        messageHandler.sendMessage(msg);
                    }
                    catch(InterruptedException iex) {}
                }
            });
            showCursorThread.start();
            // The event is forwarded after the popup is shown, then the selection is forced to the
            // end of the text.
            owner.onTouchEvent(event);
            owner.setInputType(129);
            owner.setSelection(owner.getText().length());
            return true;
        }
    }
}
