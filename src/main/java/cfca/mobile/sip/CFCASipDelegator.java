package cfca.mobile.sip;

public interface CFCASipDelegator {


    /**
     * <p>
     * Callback alone when sip is prepared
     * </p>
     *
     * @param sipBox Specify a callback object
     * @param width  软键盘要显示的宽度
     */
    void beforeKeyboardShow(SipBox sipBox, int width);


    /**
     * <p>
     * Callback alone when sip is hidden
     * </p>
     *
     * @param sipBox Specified a callback object
     */
    void afterKeyboardHidden(SipBox sipBox, int type);


    /**
     * <p>
     * Callback alone when sip click down
     * </p>
     *
     * @param sipBox Specified sipbox object
     */
    void afterClickDown(SipBox sipBox);


}
