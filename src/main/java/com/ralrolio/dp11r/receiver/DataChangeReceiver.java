/*
 * Base receiver that only defines two broadcast action names, one for status data changes and one
 * for timer updates; subclasses supply onReceive.
 */
package com.ralrolio.dp11r.receiver;

import android.content.BroadcastReceiver;

public abstract class DataChangeReceiver extends BroadcastReceiver {
    public final static String DATA_CHANGE = "com.ralrolio.converter.datachange";
    public final static String TIMER_UPDATE = "com.ralrolio.converter.timerupdate";
}
