/*
 * Runs TimeAlarm.handleLocalNotification on a background thread with the context, intent and class
 * given at construction; the strings passed to execute are ignored.
 */
package com.sellerex.titan;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

public class CreateNotificationTask extends AsyncTask<String, Void, Void> {
    public Context context;
    public Intent intent;
    public Class gameClass;

    public CreateNotificationTask(Context context, Intent intent, Class gameClass) {
        this.context = context;
        this.intent = intent;
        this.gameClass = gameClass;
    }

    @Override
    public Void doInBackground(String... message) {
        TimeAlarm.handleLocalNotification(context, intent, gameClass);
        return null;
    }
}
