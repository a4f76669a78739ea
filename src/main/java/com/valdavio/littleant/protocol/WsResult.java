/*
 * Carries one reply: a status code and three payload slots, of which the field notes say only the
 * one matching the code is filled. Nothing here enforces that, so readers should branch on
 * statusCode.
 */
package com.valdavio.littleant.protocol;

/**
 * Socket返回的消息
 */
public class WsResult {
    /**
     * 服务器端返回的状态代码, 0为警告, 1为信息, -1为错误
     */
    private int statusCode;

    /**
     * 当statusCode为1时, infoResult有值
     */
    private JsonProtocol infoResult;

    /**
     * 当statusCode为-1时, errorResult有值
     */
    private ErrorProtocol errorResult;

    /**
     * 当statusCode为0时, warnResult有值
     */
    private WarnProtocol warnResult;


    /**
     * These match the codes in the field notes; a new instance reads 0, STATUS_CODE_WARN, until
     * setStatusCode runs.
     */
    public static final int STATUS_CODE_WARN = 0 ;

    public static final int STATUS_CODE_INFO = 1 ;

    public static final int STATUS_CODE_ERRO = -1 ;


    public int getStatusCode() {
        return statusCode;
    }


    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }


    public JsonProtocol getInfoResult() {
        return infoResult;
    }


    public void setInfoResult(JsonProtocol infoResult) {
        this.infoResult = infoResult;
    }


    public ErrorProtocol getErrorResult() {
        return errorResult;
    }


    public void setErrorResult(ErrorProtocol errorResult) {
        this.errorResult = errorResult;
    }


    public WarnProtocol getWarnResult() {
        return warnResult;
    }


    public void setWarnResult(WarnProtocol warnResult) {
        this.warnResult = warnResult;
    }

}
