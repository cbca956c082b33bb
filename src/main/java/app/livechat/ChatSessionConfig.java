/*
 * Holds the identifiers and client details of a chat session. The two constructors fill different
 * groups of fields and share only the session and visitor ids; any field the chosen constructor
 * does not set stays null.
 */
package app.livechat;

public class ChatSessionConfig {
    private String sessionId;
    private String visitorId;
    String departmentId;
    String departmentName;
    private String userAgent;
    private String pageUrl;
    private String referrer;
    private String language;
    private String appVersion;
    private String authToken;
    String topic;
    /**
     * Client-details form; note that appVersion comes third and authToken fifth in the parameter
     * list. Topic and the department fields stay null.
     */
    public ChatSessionConfig(String sessionId, String visitorId, String appVersion, String userAgent, String authToken, String pageUrl, String referrer, String language) {
        this.sessionId = sessionId;
        this.visitorId = visitorId;
        this.authToken = authToken;
        this.pageUrl = pageUrl;
        this.referrer = referrer;
        this.language = language;
        this.userAgent = userAgent;
        this.appVersion = appVersion;
    }

    /**
     * Department form: sets the topic and the department id and name; the client details and auth
     * token stay null, so their getters return null.
     */
    public ChatSessionConfig(String sessionId, String visitorId, String topic, String departmentId, String departmentName) {
        this.sessionId = sessionId;
        this.visitorId = visitorId;
        this.topic = topic;
        this.departmentId = departmentId;
        this.departmentName = departmentName;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public String getPageUrl() {
        return pageUrl;
    }

    public String getLanguage() {
        return language;
    }

    public String getAppVersion() {
        return appVersion;
    }
    public String getSessionId() {
        return sessionId;
    }

    public String getVisitorId() {
        return visitorId;
    }
    public String getDepartmentId() {
        return departmentId;
    }

    public String getReferrer() {
        return referrer;
    }
}
