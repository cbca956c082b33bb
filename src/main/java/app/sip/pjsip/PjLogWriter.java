package app.sip.pjsip;

import com.pelberen.sdk.common.logging.Logger;

import org.pjsip.pjsua2.LogEntry;
import org.pjsip.pjsua2.LogWriter;
import org.slf4j.LoggerFactory;

/**
 * Writes pjsip's log lines through the SDK Logger: levels 1 and 2 as error and warning, 3 as
 * info, 4 and above as debug.
 */
class PjLogWriter extends LogWriter {
    private static final org.slf4j.Logger log = LoggerFactory.getLogger("pjsip");

    @Override
    public void write(LogEntry entry) {
        String msg = entry.getMsg() == null ? "" : entry.getMsg().trim();
        switch (entry.getLevel()) {
            case 0:
            case 1:
                Logger.logError(log, msg);
                break;
            case 2:
                Logger.logWarn(log, msg);
                break;
            case 3:
                Logger.logInfo(log, msg);
                break;
            default:
                Logger.logDebug(log, msg);
                break;
        }
    }
}
