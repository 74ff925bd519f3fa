/*
 * Receives package-change broadcasts and passes each one unchanged to PackageChangeReceiver,
 * adding nothing of its own.
 */
package com.gn.codebase.memorybooster.receiver;

import android.content.Context;
import android.content.Intent;

import com.gn.clean.codebase.receiver.PackageChangeReceiver;

public class ReceiverMemoryBoosterAppChange extends PackageChangeReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }
}
