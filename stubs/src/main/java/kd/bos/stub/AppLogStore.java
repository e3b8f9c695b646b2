// Stand-in for the platform: the application log, kept in memory where callers can read it.
package kd.bos.stub;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;

public class AppLogStore implements ILogService {
    public static final List<AppLogInfo> LOGS = new CopyOnWriteArrayList<>();

    @Override
    public void addLog(AppLogInfo logInfo) {
        LOGS.add(logInfo);
    }
}
