/*
 * Decodes one payload byte array into health readings (heart rate, steps, sleep, blood pressure,
 * oxygen, HRV, version, timestamp, resting rate) plus quiz subject type, answer, battery and check
 * byte. The constructor reads fixed indices 2 to 17, then a variable reserved tail starting at 18,
 * then battery and check from the last two bytes. It ends by deriving answer_str through AnswerMap
 * and time through ByteHelp.formatTime. The setters change single fields only, so derived text is
 * not recomputed afterwards.
 */
package com.jaldero.bleControl.Entity;

import com.cysafen.bleControl.Utils.ByteHelp;

import java.io.Serializable;

public class HealthyData implements Serializable {
    /**
     * 连接状态 ，true：连接上了，false：与设备断开了
     */
    protected boolean connectionStatus;
    /**
     * 数据的长度
     */
    protected int length;
    /**
     * 心率
     */
    protected int heartRate;
    /**
     * 步数
     */
    protected int steps;
    protected String steps_str;
    /**
     * 位状态
     */
    protected byte status;
    /**
     * 睡眠状态（0x00:清醒，0x01:浅度睡眠，0x02深度睡眠，0XFF:未检测）
     */
    protected int sleep;
    /**
     * 血压舒张压
     */
    protected int bloodPressure_high;
    /**
     * 血压收缩压
     */
    protected int bloodPressure_low;
    /**
     * 血氧
     */
    protected int oxygen;
    /**
     * HRV
     */
    protected int hrv;
    /**
     * 软件版本号
     */
    protected int version;
    //时间戳
    protected long timeMillis;
    /**
     * 时间
     */
    protected String time;
    /**
     * 静止心率
     */
    protected int hrrest;
    /**
     * 预留域
     */
    protected String reserve;
    /**
     * 题目类型
     */
    protected int subjectType = 0;
    /**
     * 答案,十进制表示ABCD状态的组合
     */
    protected int answer = 0;
    /**
     * 答案
     */
    protected String answer_str = "00";
    /**
     * 电池电量
     */
    protected int electricity;
    /**
     * 异或校验值
     */
    protected byte checkValue;

    /**
     * Each field is read only when the array reaches its index; otherwise it keeps its default 0
     * or null. Bytes are signed, so apart from the heart rate any value from 0x80 up comes out
     * negative, e.g. 0xC8 gives -56. If the array is null or anything throws, the later fields
     * stay unset, setAnswer_str and setTime are skipped, and time stays null.
     */
    public HealthyData(boolean connectionStatus, byte[] bytes) {
        try {
            this.connectionStatus = connectionStatus;
            this.length = bytes.length;
            if (length >= 3) {
                // Masking with 0xff makes the range 0 to 255, e.g. 0xC8 gives 200.
                this.heartRate = bytes[2] & 0xff;
            }
            if (length >= 6) {
                // Bytes 3 to 5 go to ByteHelp with a zero as the fourth byte.
                this.steps = ByteHelp.byteLowArrayToInt(bytes[3], bytes[4], bytes[5],
                        (byte) 0x00);
                // The raw hex of the same three bytes is kept so toString can print it next to the
                // decoded count.
                steps_str = ByteHelp.byteToHexStr(bytes[3], bytes[4], bytes[5]);

            }
            if (length >= 7) {
                this.status = bytes[6];
            }
            if (length >= 8) {
                // Kept signed, so 0xFF arrives as -1, which getSleep reports with its default "not
                // detected" text.
                this.sleep = bytes[7];

            }
            if (length >= 9) {
                this.bloodPressure_high = bytes[8];
            }
            if (length >= 10) {
                this.bloodPressure_low = bytes[9];
            }
            if (length >= 11) {
                this.oxygen = bytes[10];
            }
            if (length >= 12) {
                this.hrv = bytes[11];
            }
            if (length >= 13) {
                this.version = bytes[12];
            }
            if (length >= 17) {
                this.timeMillis = ByteHelp.byteToTimeLong(bytes[13], bytes[14], bytes[15],
                        bytes[16]);
            }
            if (length >= 18) {
                this.hrrest = bytes[17];
            }
            if (length >= 20) {
                // The reserved tail starts at index 18 with length - 20 bytes, e.g. a 22-byte
                // array gives 2 bytes there.
                byte[] reserved = ByteHelp.interceptByte(bytes, 18, length - 20);
                this.reserve = ByteHelp.byteToHexStr(reserved);
            }
            // Exactly 21 bytes sets only subjectType, and exactly 22 sets subjectType and answer.
            // Any other length leaves both at 0, so answer_str stays "00".
            if ((length - 20) == 1) {
                this.subjectType = bytes[18];
            }
            if ((length - 20) == 2) {
                this.subjectType = bytes[18];
                this.answer = bytes[19];
            }
            // 倒数第二位
            if (length >= 2) {
                // Taken from the end whatever the length, e.g. index 20 for 22 bytes. With 18
                // bytes it is index 16, the same byte also read into timeMillis.
                this.electricity = bytes[length - 2];
            }
            // 最后一位
            if (length >= 1) {
                this.checkValue = bytes[length - 1];
            }
            // Must follow the field reads so AnswerMap sees the decoded values; setTime formats
            // timeMillis, which is 0 if fewer than 17 bytes arrived.
            setAnswer_str(subjectType, answer);
            setTime();
        }catch (Exception e){
            e.printStackTrace();
        }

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
     * Values other than 0, 1 and 2, negatives included, all give the 0xFF text.
     */
    public String getSleep() {
        String ss = "0XFF:未检测";
        if (sleep == 0) {
            ss = "0x00:清醒";
        } else if (sleep == 1) {
            ss = "0x01:浅度睡眠";
        } else if (sleep == 2) {
            ss = "0x02:深度睡眠";
        }
        return ss;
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
     * Only the constructor calls this, so setTimeMillis does not refresh time.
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
     * setSubjectType and setAnswer do not call this; call it after them to keep answer_str in
     * step.
     */
    public void setAnswer_str(int subjectType,int answer) {
        this.answer_str = AnswerMap.getAnswerStr(subjectType,answer);
    }
    public long getTimeMillis() {
        return timeMillis;
    }

    public void setTimeMillis(long timeMillis) {
        this.timeMillis = timeMillis;
    }

    @Override
    public String toString() {
        // Sleep is printed through getSleep as text, not as the stored number.
        return "\n\nHealthyData{" +
                "连接状态=" + connectionStatus +
                ", 数据长度=" + length +
                ", 心率=" + heartRate +
                ", 步数=" + steps_str + "->" + steps +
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
                ", 答案=" + answer + "->" + answer_str +
                ", 电池电量=" + electricity + "%" +
                ", 异或校验值=" + checkValue +
                '}';
    }
}
