package cfca.mobile.sip.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;

import cfca.mobile.exception.CodeException;
import cfca.mobile.sip.CFCASipDelegator;
import cfca.mobile.sip.SIPUtil;
import cfca.mobile.sip.SipBox;
import cfca.mobile.sip.SipResult;
import cfca.mobile.util.Base64;

/**
 * The library's example: an app screen with one SipBox that reads the encrypted password when the
 * user presses done on the secure keyboard.
 */
public class SipBoxExampleActivity extends Activity implements CFCASipDelegator {
    public SipBox sipBox;
    public SipResult result;
    public CodeException error;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sipBox = new SipBox(this);
        // The server issues the Base64 random key with the login page; 16 random bytes stand in here.
        sipBox.setRandomKey_S(new String(Base64.encode(SIPUtil.getRandomBytes(16))));
        sipBox.setPasswordRegularExpression("[\\x21-\\x7e]+");
        sipBox.setPasswordMinLength(6);
        sipBox.setPasswordMaxLength(8);
        sipBox.setOutputValueType(1);
        sipBox.setKeyBoardType(SipBox.COMPLETE_KEYBOARD);
        sipBox.setSipDelegator(this);
        LinearLayout layout = new LinearLayout(this);
        layout.addView(sipBox);
        setContentView(layout);
    }

    @Override
    public void beforeKeyboardShow(SipBox box, int height) {
    }

    @Override
    public void afterKeyboardHidden(SipBox box, int height) {
    }

    @Override
    public void afterClickDown(SipBox box) {
        try {
            // Sent to the server with the random key's session.
            result = box.getValue();
        } catch (CodeException e) {
            error = e;
        }
    }
}
