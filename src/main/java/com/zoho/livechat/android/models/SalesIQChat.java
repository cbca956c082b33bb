package com.zoho.livechat.android.models;

/**
 * A live chat conversation as the device knows it. The status follows the SDK's codes: 1 waiting to start, 2 open,
 * 3 missed, 4 ended, 5 in the queue, 6 waiting for an operator, 7 waiting for a reply to a proactive trigger.
 */
public class SalesIQChat {
    public static final int STATUS_WAITING = 1;
    public static final int STATUS_OPEN = 2;
    public static final int STATUS_MISSED = 3;
    public static final int STATUS_CLOSED = 4;
    public static final int STATUS_QUEUE = 5;
    public static final int STATUS_WAITING_FOR_OPERATOR = 6;
    public static final int STATUS_TRIGGERED = 7;

    private String convID;
    private String chid;
    private String visitorid;
    private long time;
    private int status;
    private long pkid;
    private String rchatid;
    private String visitid;
    private String deptid;
    private String departmentName;
    private String question;
    private String draft;
    private String attenderid;
    private String attenderName;
    private String attenderEmail;
    private String attenderImgkey;
    private boolean botAttender;
    private String botId;
    private String botName;
    private boolean triggeredChat;
    private boolean topSyncCompleted;
    private long lastmsgtime;
    private int unreadCount;
    private int queuePosition = -1;
    private long queueStartTime;
    private long queueEndTime;
    private long waitingTimerStartTime;
    private long timerEndTime;
    private long timerStartTime;

    public SalesIQChat(String convID, String chid, String visitorid, long time, int status) {
        this.convID = convID;
        this.chid = chid;
        this.visitorid = visitorid;
        this.time = time;
        this.status = status;
    }

    /** The queue position is shown while the chat waits in the queue with a known position. */
    public boolean canShowQueue() {
        return status == STATUS_QUEUE && queuePosition > 0;
    }

    /** The queue layout also covers a queued chat whose position is not known yet. */
    public boolean canShowQueueLayout() {
        return status == STATUS_QUEUE || canShowQueue();
    }

    /** A chat is usable once it has a chat id that is not the placeholder of a chat not yet started. */
    public boolean isValid() {
        return chid != null && !chid.isEmpty() && !"temp_chid".equals(chid);
    }

    public String getConvID() {
        return convID;
    }

    public void setConvID(String convID) {
        this.convID = convID;
    }

    public String getChid() {
        return chid;
    }

    public void setChid(String chid) {
        this.chid = chid;
    }

    public String getVisitorid() {
        return visitorid;
    }

    public void setVisitorid(String visitorid) {
        this.visitorid = visitorid;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getPkid() {
        return pkid;
    }

    public void setPkid(long pkid) {
        this.pkid = pkid;
    }

    public String getRchatid() {
        return rchatid;
    }

    public void setRchatid(String rchatid) {
        this.rchatid = rchatid;
    }

    public String getVisitid() {
        return visitid;
    }

    public void setVisitid(String visitid) {
        this.visitid = visitid;
    }

    public String getDeptid() {
        return deptid;
    }

    public void setDeptid(String deptid) {
        this.deptid = deptid;
    }

    public String getDepartmentName() {
        return departmentName;
    }

    public void setDepartmentName(String departmentName) {
        this.departmentName = departmentName;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getDraft() {
        return draft;
    }

    public void setDraft(String draft) {
        this.draft = draft;
    }

    public String getAttenderid() {
        return attenderid;
    }

    public void setAttenderid(String attenderid) {
        this.attenderid = attenderid;
    }

    public String getAttenderName() {
        return attenderName;
    }

    public void setAttenderName(String attenderName) {
        this.attenderName = attenderName;
    }

    public String getAttenderEmail() {
        return attenderEmail;
    }

    public void setAttenderEmail(String attenderEmail) {
        this.attenderEmail = attenderEmail;
    }

    public String getAttenderImgkey() {
        return attenderImgkey;
    }

    public void setAttenderImgkey(String attenderImgkey) {
        this.attenderImgkey = attenderImgkey;
    }

    public boolean isBotAttender() {
        return botAttender;
    }

    public void setBotAttender(boolean botAttender) {
        this.botAttender = botAttender;
    }

    public String getBotId() {
        return botId;
    }

    public void setBotId(String botId) {
        this.botId = botId;
    }

    public String getBotName() {
        return botName;
    }

    public void setBotName(String botName) {
        this.botName = botName;
    }

    public boolean isTriggeredChat() {
        return triggeredChat;
    }

    public void setTriggeredChat(boolean triggeredChat) {
        this.triggeredChat = triggeredChat;
    }

    public boolean isTopSyncCompleted() {
        return topSyncCompleted;
    }

    public void setTopSyncCompleted(boolean topSyncCompleted) {
        this.topSyncCompleted = topSyncCompleted;
    }

    public long getLastmsgtime() {
        return lastmsgtime;
    }

    public void setLastmsgtime(long lastmsgtime) {
        this.lastmsgtime = lastmsgtime;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public int getQueuePosition() {
        return queuePosition;
    }

    public void setQueuePosition(int queuePosition) {
        this.queuePosition = queuePosition;
    }

    public long getQueueStartTime() {
        return queueStartTime;
    }

    public void setQueueStartTime(long queueStartTime) {
        this.queueStartTime = queueStartTime;
    }

    public long getQueueEndTime() {
        return queueEndTime;
    }

    public void setQueueEndTime(long queueEndTime) {
        this.queueEndTime = queueEndTime;
    }

    public long getWaitingTimerStartTime() {
        return waitingTimerStartTime;
    }

    public void setWaitingTimerStartTime(long waitingTimerStartTime) {
        this.waitingTimerStartTime = waitingTimerStartTime;
    }

    public long getTimerEndTime() {
        return timerEndTime;
    }

    public void setTimerEndTime(long timerEndTime) {
        this.timerEndTime = timerEndTime;
    }

    /** When the chat's end timer (shown while an open chat idles) started; see [timerEndTime] for its length. */
    public long getTimerStartTime() {
        return timerStartTime;
    }

    public void setTimerStartTime(long timerStartTime) {
        this.timerStartTime = timerStartTime;
    }

}
