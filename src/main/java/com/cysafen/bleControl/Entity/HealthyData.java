/*
 * Parses one health packet from a wristband. The constructor reads fixed byte positions for heart
 * rate, steps, vital signs and a four-byte timestamp. It then reads an optional one- or two-byte
 * question and answer tail, and takes battery and check byte from the last two positions.
 * AnswerMap turns the question type and answer into text, and ByteHelp formats the timestamp into
 * time. Setters change single fields without parsing again.
 */
package com.cysafen.bleControl.Entity;

import com.cysafen.bleControl.Utils.ByteHelp;

import java.io.Serializable;

/**
 * @Title: HealthyData
 * @Description: 设备上发的健康数据实体类
 */
public class HealthyData implements Serializable {
    protected boolean connectionStatus;//是否连接

    /**
     * The tail from index 18 up to the battery byte is length-20 bytes long.
     */
    protected int length;//数据长度
    protected int heartRate;//当前心率
    protected int steps;//步数
    protected byte status;//手环状态arm state
    protected int sleep;//睡眠状态
    protected int bloodPressure_high;//血压舒张压
    protected int bloodPressure_low;//血压收缩压
    protected int oxygen;//血氧
    protected int hrv;//HRV
    protected int version;//软件版本
    protected String time;//时间
    protected int hrrest;//静止心率
    protected String reserve;//保留字节
    protected int electricity;//电池电量
    protected String steps_str;//原始步数
    protected byte checkValue;//异或校验值
    //题目和答案
    protected int subjectType=0;//题目类型
    protected int answer =0;//回答
    protected String answer_str = "00";//回答内容

    //时间戳
    protected long timeMillis;

    public HealthyData(boolean connectionStatus, byte[] bytes) {
        // At least 20 bytes are needed because fixed fields reach index 17 and battery and check
        // byte sit at length-2 and length-1; a 20-byte packet has an empty tail.
        if (bytes == null || bytes.length < 20) {
            throw new IllegalArgumentException("invalid healthy data length: "
                    + (bytes == null ? "null" : String.valueOf(bytes.length)));
        }
        this.connectionStatus = connectionStatus;
        this.length = bytes.length;
        // Java bytes are signed, so apart from the heart rate these single-byte fields range from
        // -128 to 127.
        this.heartRate = bytes[2] & 0xff;
        this.steps= ByteHelp.byteLowArrayToInt(bytes[3],bytes[4],bytes[5], (byte) 0);
        // The same three step bytes are kept as hex, so toString can show the raw bytes beside the
        // decoded count.
        this.steps_str = ByteHelp.byteToHexStr(bytes[3],bytes[4],bytes[5]);
        this.status = bytes[6];
        this.sleep = bytes[7];
        this.bloodPressure_high = bytes[8];
        this.bloodPressure_low = bytes[9];
        this.oxygen = bytes[10];
        this.hrv = bytes[11];
        this.version = bytes[12];
        // Bytes 13 to 16 form the timestamp; the readable time is filled from it by setTime at the
        // end of the constructor.
        this.timeMillis = ByteHelp.byteToTimeLong(bytes[13], bytes[14], bytes[15], bytes[16]);
        this.hrrest = bytes[17];
        // Built from the length-20 tail bytes starting at index 18, so it is empty for 20 bytes
        // and covers bytes[18] and bytes[19] for 22.
        this.reserve = ByteHelp.byteToHexStr(ByteHelp.interceptByte(bytes, 18, length - 20));
        //动态长度根据 subjectType answer 添加
        if(length-20==1){
            this.subjectType = bytes[18] ;
        }
        if(length-20==2){
            this.subjectType = bytes[18] ;
            this.answer = bytes[19] ;
        }
        // Battery and check byte are read from the end, so they stay correct whatever the tail
        // length.
        this.electricity = bytes[length - 2];
        this.checkValue = bytes[length - 1];
        // This must run after subjectType and answer are set, or the text would come from the
        // default zeros.
        setAnswer_str(this.subjectType,this.answer);
        setTime();
    }

    public boolean isConnectionStatus() {
        return connectionStatus;
    }

    public void setConnectionStatus(boolean connectionStatus) {
        this.connectionStatus = connectionStatus;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public int getHeartRate() {
        return heartRate;
    }

    public void setHeartRate(int heartRate) {
        this.heartRate = heartRate;
    }

    public int getSteps() {
        return steps;
    }

    public void setSteps(int steps) {
        this.steps = steps;
    }

    public byte getStatus() {
        return status;
    }

    public void setStatus(byte status) {
        this.status = status;
    }

    /**
     * Returns a label, not the number. Any value other than 0, 1 or 2 is shown as not detected,
     * including -1, which is how a 0xFF byte reads once sign-extended.
     */
    public String getSleep() {
        String str;
        if (this.sleep==0x00)
        {
            str = "0x00:清醒";
        }else if(this.sleep==0x01)
        {
            str = "0x01:浅度睡眠";
        }else if(this.sleep==0x02)
        {
            str = "0x02:深度睡眠";
        }else {
            str = "0XFF:未检测";
        }
        return str;
    }

    public void setSleep(int sleep) {
        this.sleep = sleep;
    }

    public int getBloodPressure_high() {
        return bloodPressure_high;
    }

    public void setBloodPressure_high(int bloodPressure_high) {
        this.bloodPressure_high = bloodPressure_high;
    }

    public int getBloodPressure_low() {
        return bloodPressure_low;
    }

    public void setBloodPressure_low(int bloodPressure_low) {
        this.bloodPressure_low = bloodPressure_low;
    }

    public int getOxygen() {
        return oxygen;
    }

    public void setOxygen(int oxygen) {
        this.oxygen = oxygen;
    }

    public int getHrv() {
        return hrv;
    }

    public void setHrv(int hrv) {
        this.hrv = hrv;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getTime() {
        return time;
    }

    /**
     * Only the constructor calls this, so setTimeMillis later does not change time.
     */
    private void setTime() {
        this.time = ByteHelp.formatTime(timeMillis);
    }

    public int getHrrest() {
        return hrrest;
    }

    public void setHrrest(int hrrest) {
        this.hrrest = hrrest;
    }

    public String getReserve() {
        return reserve;
    }

    public void setReserve(String reserve) {
        this.reserve = reserve;
    }

    public int getElectricity() {
        return electricity;
    }

    public void setElectricity(int electricity) {
        this.electricity = electricity;
    }

    public byte getCheckValue() {
        return checkValue;
    }

    public void setCheckValue(byte checkValue) {
        this.checkValue = checkValue;
    }

    public int getSubjectType() {
        return subjectType;
    }

    public void setSubjectType(int subjectType) {
        this.subjectType = subjectType;
    }

    public int getAnswer() {
        return answer;
    }

    public void setAnswer(int answer) {
        this.answer = answer;
    }

    public String getAnswer_str() {
        return answer_str;
    }

    public void setAnswer_str(String answer_str) {
        this.answer_str = answer_str;
    }
    /**
     * This overload takes the text from AnswerMap and replaces any string that was set directly.
     */
    public void setAnswer_str(int subjectType,int key) {
        this.answer_str = AnswerMap.getAnswerStr(subjectType,key);
    }

    public long getTimeMillis() {
        return timeMillis;
    }

    public void setTimeMillis(long timeMillis) {
        this.timeMillis = timeMillis;
    }

    @Override
    public String toString() {
        // A percent sign is printed after the battery value.
        return "\n\nHealthyData{" +
                "连接状态=" + connectionStatus +
                ", 数据长度=" + length +
                ", 心率=" + heartRate +
                ", 步数=" + steps_str +"->"+ steps +
                ", 位状态=" + status +
                ", 睡眠状态=" + getSleep() +
                ", 血压舒张压=" + bloodPressure_high +
                ", 血压收缩压=" + bloodPressure_low +
                ", 血氧=" + oxygen +
                ", HRV=" + hrv +
                ", 软件版本=" + version +
                ", 时间=" + time +
                ", 静止心率=" + hrrest +
                ", 题目类型=" + subjectType +
                ", 答案=" + answer +"->"+ answer_str +
                ", 电池电量=" + electricity +
                "%, 异或校验值=" + checkValue +
                '}';
    }
}
