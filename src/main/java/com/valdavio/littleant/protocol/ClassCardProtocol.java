/*
 * Adds class-card and bracelet command names to MessageProtocol's set. Its only constructor passes
 * the command up through MessageProtocol to JsonProtocol. It then stores
 * System.currentTimeMillis() under sendTime, so each instance carries the epoch milliseconds of
 * its creation rather than of any later send.
 */
package com.valdavio.littleant.protocol;

/**
 * Holds only the sendTime stamp and constants; the constants inherited from MessageProtocol can
 * also be reached through this class name.
 */
public class ClassCardProtocol extends MessageProtocol {

    public static final String BRACELET_PUSH_SUBJECT               = "teacher_push_subject_braceletbox";  //老师从手环盒子发项目

    public static final String BRACELET_TEXT_MESSAGE               = "bracelet_text_message";             //包裹类型为字符串推送

    public static final String BRACELET_STUDENT_LOCATION           = "bracelet_student_location";         //学生的位置信息
    public static final String BRACELET_MSG_SENFFAIL               = "braceletMsgSendFail";               //手环推送消息失败

    public static final String BRACELET_BOXADMIN                   = "braceletBoxAdmin";

    /**
     * Open and close each come as a brand_ and a bracelet_ command with distinct values.
     */
    public static final String BRAND_CLASS_OPEN                    = "brand_class_open";
    public static final String BRACELET_CLASS_OPEN                 = "bracelet_class_open";
    public static final String BRAND_CLASS_CLOSE                   = "brand_class_close";
    public static final String BRACELET_CLASS_CLOSE                = "bracelet_class_close";

    public static final String BRACELET_CONNECT                    = "braceletConnect";                   // 下发手环连接,通知学生用户手环在线

    public static final String BRAND_SEND_VOICE_MESSAGE            = "braceletBoxPushVoiceMessage";       // 下发(学生-老师)语音信息
    public static final String BRACELE_MESSAGE_RECIEVED_RESPONSE   = "braceletMessageRecievedResponse";   // 学生_老师回执消息
    public static final String BRACELET_BOX_PUSHANSWER             = "braceletBoxPushAnswer";             //老师推送答案

    public static final String REFRESH_CLASSCARDPAGE               = "refreshClassCardPage";              //刷新班牌首页
    public static final String REFRESH_BRACELET                    = "refresh_bracelet";                  //刷新手环在线状态
    public static final String REFRESH_BRACELET_BOX                = "refresh_bracelet_box";              //刷新班牌在线状态
    public static final String BRACELET_STUDENT_HANDS_UP           = "pushHandsUp";                       // 学生举手

    public static final String BRACELET_STUDENT_LIST_LOCATION      = "bracelet_student_List_location";     // 设备学生列表的位置信息
    public static final String REFRESH_HEART_RATE                  = "bracelet_heart_alarm";               //心率报警

    public static final String REFRESH_HEART_ANALYSIS              = "bracelet_heart_analysis";            //心率分析结果

    /**
     * The value is bindClassBox, unlike the constant name, so search by the value when tracing it.
     */
    public static final String BRACELE_MESSAGE_BIND_CARD           = "bindClassBox";

    public static final String BRACELET_BOX_SIMULATEINTERVALDATA   = "braceletSimulateIntervalData";       //模拟实时心率,步数数据

    public static final String BRACELET_BOX_CONNECT         = "braceletBoxConnect";                        //连接班牌

    public static final String BRACELET_SHOCK_MESSAGE               = "bracelet_shock_message";              //震动

    public static final String REFRESH_SPORT_STEPS                = "bracelet_sport_steps";                  //运动步数

    public static final String PLAY_PUSH_VIDEO_STATUS             = "playPushVideoStatus";

    public ClassCardProtocol(String command) {
        super(command);
        // Taken once at construction; reusing the same instance for a later send keeps this
        // earlier time.
        this.put("sendTime" , System.currentTimeMillis()) ;
    }

}
