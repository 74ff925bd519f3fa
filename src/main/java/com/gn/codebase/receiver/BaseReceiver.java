/*
 * Abstract BroadcastReceiver base that adds nothing; subclasses implement onReceive.
 */
package com.gn.codebase.receiver;

import android.content.BroadcastReceiver;

public abstract class BaseReceiver extends BroadcastReceiver {
}
