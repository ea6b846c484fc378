/*
 * Starts log recording through the LogRecorder instance for the given context, passing null to
 * start.
 */
package analytics;

import android.content.Context;

import com.common.route.log.LogRecordProvider;

import logrecord.LogRecorder;

public class RecordProviderImpl implements LogRecordProvider {
    @Override
    public void startRecord(Context context) {
        LogRecorder.getInstance(context).start(null);
    }
}
