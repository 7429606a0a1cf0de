/*
 * Holds getValue's two Base64 results, the encrypted password and the RSA-encrypted iv; the
 * setters are package-private, so only code in this package fills them.
 */
package cfca.mobile.sip;

public class SipResult {
    /**
     * 获取加密的随机因子
     */
    public String getEncryptRandomNum() {
        return encryptRandomNum;
    }

    /**
     * 设置加密的随机因子
     */
    final void setEncryptRandomNum(String encryptRandomNum) {
        this.encryptRandomNum = encryptRandomNum;
    }

    /**
     * 获取加密的密码
     */
    public String getEncryptPassword() {
        return encryptPassword;
    }

    /**
     * 设置加密的密码
     */
    final void setEncryptPassword(String encryptPassword) {
        this.encryptPassword = encryptPassword;
    }

    /**
     * 加密的随机因子
     */
    private String encryptRandomNum;

    /**
     * 加密的密码
     */
    private String encryptPassword;
}
