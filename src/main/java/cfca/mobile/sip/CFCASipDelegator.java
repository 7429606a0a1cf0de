package cfca.mobile.sip;

public interface CFCASipDelegator {


    /**
     * <p>
     * Callback alone when sip is prepared
     * </p>
     *
     * @param sipBox Specify a callback object
     * @param height 软键盘要显示的高度
     */
    void beforeKeyboardShow(SipBox sipBox, int height);


    /**
     * <p>
     * Callback alone when sip is hidden
     * </p>
     *
     * @param sipBox Specified a callback object
     */
    void afterKeyboardHidden(SipBox sipBox, int height);


    /**
     * <p>
     * Callback alone when sip click down
     * </p>
     *
     * @param sipBox Specified sipbox object
     */
    void afterClickDown(SipBox sipBox);


}
