/*
 * Holds the result of one message send or connection attempt: a command code, a status, a text,
 * the message id and a payload. MessageThread first stores an entry per queued message with only
 * id and data, then replaces it with a full result. The static assignment helpers fill in status
 * and message on an existing instance and return it for chaining.
 */
package com.cysafen.bleControl.Entity;

/**
 * @Title: ResultsMessage
 * @Description: 发送消息结果
 */
public class ResultsMessage {
    protected int cmd;//1001连接异常 1003消息发送
    /**
     * 0 means success in MessageThread; negative values are its error cases, -1 to -4.
     */
    protected int status;
    protected String message;
    protected Object data;
    /**
     * The id of the queued message this result belongs to; it is also the key in MessageThread's
     * result map.
     */
    protected int id;

    /**
     *连接状态消息
     * @param cmd
     * @param status
     * @param message
     */
    public ResultsMessage(int cmd, int status, String message) {
        this.cmd = cmd;
        this.status = status;
        this.message = message;
        this.data = data;
    }
    /**
     *数据结果
     * @param cmd
     * @param status
     * @param message
     * @param data
     */
    public ResultsMessage(int cmd, int status,String message, Object data) {
        this.cmd = cmd;
        this.status = status;
        this.message = message;
        this.data = data;
    }
    /**
     *消息发送状态
     * @param cmd
     * @param status
     * @param message
     * @param id
     * @param data
     */
    public ResultsMessage(int cmd, int status,String message, int id,Object data) {
        this.cmd = cmd;
        this.id = id;
        this.status = status;
        this.message = message;
        this.data = data;
    }

    public ResultsMessage(int cmd) {
        this.cmd = cmd;
    }
    /**
     * Leaves cmd and status at 0; MessageThread uses this as the placeholder for each message
     * until a real result replaces it.
     */
    public ResultsMessage(int id, Object data) {
        this.id = id;
        this.data = data;
    }

    /**
     * Changes and returns the same instance rather than making a new one.
     */
    public static ResultsMessage assignment(ResultsMessage result,int status,String message){
        result.setStatus(status);
        result.setMessage(message);
        return result;
    }
    public static ResultsMessage assignment(ResultsMessage result,int status,String message,Object data){
        result.setStatus(status);
        result.setMessage(message);
        result.setData(data);
        return result;
    }

    public int getCmd() {
        return cmd;
    }

    public void setCmd(int cmd) {
        this.cmd = cmd;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
