package cfca.mobile.exception;

/**
 * Indicate an error that contains a status code;
 */
public class CodeException extends Exception {


    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = -6144100868113052236L;

    // ERROR CODE
    /**
     * 设备正常
     */
    public static final String S_OK = "0";

    /**
     * 设备错误
     */
    public static final String S_DEVICE_FAILURE = "-1";


    /**
     * 设备PIN码无效
     */
    public static final String S_INVALID_PASSWORD = "-2";


    /**
     * 设备锁定
     */
    public static final String S_DEVICE_LOCK = "-3";


    /**
     * 内存溢出
     */
    public static final String S_NOT_ENOUGH_MEMORY = "-4";


    /**
     * 证书信息异常
     */
    public static final String S_INVALID_CERTIFICATE = "-5";


    /**
     * 无效算法或不支持此算法
     */
    public static final String S_INVALID_ALGORITHM = "-6";


    /**
     * 无效的参数
     */
    public static final String S_INVALID_PARAMETER = "-7";


    /**
     * 未知错误
     */
    public static final String S_UNKOWN_ERROR = "-8";


    /**
     * 网络不可达
     */
    public static final String S_NETWORK_UNREACHABLE = "-101";


    /**
     * 无效验证码
     */
    public static final String S_INVALID_IDENTITY_CODE = "-102";


    /**
     * 证书下载失败
     */
    public static final String S_CERTIFICATE_DOWNLOAD_FAILED = "-103";


    /**
     * 客户端SDK初始化失败
     */
    public static final String S_LIB_INITIALIZATION_FAILED = "-104";


    private String errorCode;


    /**
     * <p>
     * Constructs a new {@code CodeException} that includes the current stack
     * trace.
     * </p>
     *
     * @param code The internal error code for the error.
     */
    public CodeException(String code) {
        super();
        this.errorCode = code;
    }


    /**
     * <p>
     * Constructs a new {@code CodeException} with the current stack trace and
     * the specified detail message.
     * </p>
     *
     * @param code          The internal error code for the error.
     * @param detailMessage The detail message for the error.
     */
    public CodeException(String code, String detailMessage) {
        super(detailMessage);
        this.errorCode = code;
    }


    /**
     * <p>
     * Constructs a new {@code CodeException} with the current stack trace, the
     * specified detail message and the specified cause.
     * </p>
     *
     * @param code          The internal error code for the error.
     * @param detailMessage The detail message for the error.
     * @param throwable     The cause of the error.
     */
    public CodeException(String code, String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
        this.errorCode = code;
    }


    /**
     * <p>
     * Constructs a new {@code CodeException} with the current stack trace, the
     * specified cause and a detail message of {@code (cause == null ? null :
     * cause.toString())} (which typically contains the class and detail message
     * of cause). This constructor is useful for {@code CodeException}s that are
     * little more than wrappers for other throwables.
     * </p>
     *
     * @param code      The internal error code for the error.
     * @param throwable The cause of the error.
     */
    public CodeException(String code, Throwable throwable) {
        super(throwable);
        this.errorCode = code;
    }


    /**
     * <p>
     * Returns the internal error code for the error.
     * </p>
     *
     * @return code
     */
    public String getCode() {
        return this.errorCode;
    }


}
