/*
 * Extends JsonProtocol with command-name strings for messaging, chat groups, quizzes, uploads and
 * other features. The two constructors either pass a command to JsonProtocol or leave
 * JsonProtocol's no-arg constructor to run; ClassCardProtocol builds on the one that takes a
 * command.
 */
package com.valdavio.littleant.protocol;

public class MessageProtocol extends JsonProtocol {
    public static final String command_robot_tip_content       = "robot_tip";

    public static final String command_message_read            = "message_read";   //标记消息最大消息已读
    public static final String command_message                 = "message";       //消息
    public static final String command_validateAccessToken     = "validateAccessToken";
    /**
     * Not final, unlike the rest, so it is not a compile-time constant: it cannot label a switch
     * case, and any code may reassign it at run time.
     */
    public static       String Command_notify_class_opend      = "notify_class_opend";                         //上课
    //消息模块
    public static final String command_messagerConnect                     = "messagerConnect";//建立连接
    public static final String command_message_list                     = "messageList";//同步消息列表
    public static final String command_messageSend                   = "messageSend"; //发消息
    public static final String command_messageSendFailed                    = "messageSendFailed";             //消息发送失败
    public static final String command_messageSendProgress                    = "messageSendProgress";          //发送消息进度
    public static final String command_typing                   = "typing"; //正在输入
    public static final String command_retract_message                   = "retractMessage"; //撤回消息
    /**
     * Upload events come in success, failure and progress variants for both images and audio; the
     * one download event is audio success.
     */
    public static final String command_messageImageUploadSuccess                    = "messageImageUploadSuccess";      //消息图片上传成功
    public static final String command_messageImageUploadFailed                    = "messageImageUploadFailed";        //消息图片上传失败
    public static final String command_messageAudioUploadFailed                    = "messageAudioUploadFailed";        //消息语音上传失败
    public static final String command_messageAudioUploadSuccess                    = "messageAudioUploadSuccess";    //消息语音上传成功
    public static final String command_messageImageUploadProgress                = "messageImageUploadProgress";      //消息上传进度
    public static final String command_messageAudioUploadProgress                = "messageAudioUploadProgress";      //消息上传进度

    /**
     * The constant name mentions audio, but the value is messageDownloadSuccess.
     */
    public static final String command_audioDownloadSuccess                    = "messageDownloadSuccess";             //消息语音下载成功
    /**
     * The value is redEnvelopes; its status updates use Command_redEnvelopes_status_change.
     */
    public static final String command_hongbao = "redEnvelopes"; //发送红包
    public static final String Command_redEnvelopes_status_change = "redEnvelopesStatusChange";//红包的状态变化
    public  static final String command_subject_face_push ="subject_face_push";


    /**
     * Constants from here to Command_quiz_state_changed mostly name quiz steps: listing unreceived
     * quizzes, starting and stopping receipt, grabbing, making, answering, finishing, expiry and
     * state change.
     */
    public static final String Command_unrecieved_quizes = "unrecievedQuizes";

    public static final String Command_start_recieve_quiz = "startRecieveQuiz";

    public static final String Command_stop_recieve_quiz = "stopRecieveQuiz";

    public static final String Command_messageRecievedResponse = "messageRecievedResponse";

    public static final String Command_grab_quiz = "grabQuiz";

    public static final String Command_makeSubjectQuiz = "makeSubjectQuiz";

    public static final String Command_finish_answer_quiz = "finishAnswerQuiz";//结束答题

    public static final String Command_quiz_answer_message = "quizAnswerMessage";

    public static final String Command_quiz_expired = "quizExpired";

    public static final String Command_quiz_state_changed = "quizStateChange";

    public static final String ar_image_compare = "ar_image_compare";

    /**
     * The value repeats the constant name in upper case, unlike the lower-case or camelCase values
     * around it.
     */
    public static final String COMMAND_DELETE_RECORD_MESSAGE  = "COMMAND_DELETE_RECORD_MESSAGE"; //私聊（单聊）群聊删除

    public static final String COMMAND_DELETE_RECENT_MESSAGE  = "COMMAND_DELETE_RECENT_MESSAGE"; //删除聊天会话

    public static final String command_app_launched             = "app_launched" ;  // app启动

    public static final String Command_append_quiz_antcoin = "appendQuizAntCoin";

    public static final String command_friendCommentTopic   = "friendCommentTopic" ; // 朋友评论话题

    public static final String command_friendPraiseTopic    = "friendPraiseTopic" ;    // 朋友点赞话题

    public static final String command_client_open_link     = "client_open_link" ;     // 在客户端打开指定链接

    public static final String command_create_chat_group    = "createChatGroup" ;      // 创建群聊

    public static final String command_dissolution_chat_group = "dissolutionChatGroup" ; // 解散群聊

    public static final String command_clear_messages         = "clear_messages"; // 清空消息

    public static final String command_biu_message              = "biu_message";

    public static final String command_userChangeAvatar         = "userChangeAvatar";

    public static final String command_user_punished         = "user_punished";

    public static final String Command_competition_message = "competitionMessage";

    /**
     * Sets no command, so whatever JsonProtocol's no-arg constructor leaves stays in place.
     */
    public MessageProtocol (){
    }

    /**
     * Only forwards cmd to JsonProtocol; ClassCardProtocol reaches JsonProtocol through this
     * constructor.
     */
    public MessageProtocol(String cmd){
        super(cmd);
    }
}
