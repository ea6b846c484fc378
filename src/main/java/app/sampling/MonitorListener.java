package app.sampling;

import java.util.HashMap;

public interface MonitorListener {
    void log(String tag , String message);
    void reportEvent(HashMap<String, Object> attr);
}
