/*
 * Ringtone preference that keeps the chosen alarm sound as a URI in a field and shows its title as
 * the summary. The base class hands a picked URI to onSaveRingtone, which goes through
 * setRingtoneUri. onRestoreRingtone reads the field back for the picker, swapping the system
 * default marker for the real default alarm ringtone. The picker intent is sent to an action
 * inside this app's own package and seeded with the current URI.
 */
package com.android.deskclock;

import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.RingtonePreference;
import android.util.AttributeSet;

import com.android.deskclock.provider.Alarm;

public class AlarmPreference extends RingtonePreference {
    /**
     * Current selection; it stays null until setRingtoneUri first runs.
     */
    private Uri ringtoneUri;

    public AlarmPreference(Context context, AttributeSet attrs){
        super(context,attrs);
    }

    @Override
    protected void onSaveRingtone(Uri ringtoneUri) {
        setRingtoneUri(ringtoneUri);
    }

    @Override
    protected Uri onRestoreRingtone() {
        // A default-marker URI is resolved to the concrete alarm ringtone set on the device; any
        // other URI, null included, is returned unchanged.
        return RingtoneManager.isDefault(ringtoneUri) ?
                RingtoneManager.getActualDefaultRingtoneUri(getContext(), RingtoneManager.TYPE_ALARM) :
                ringtoneUri;
    }

    @Override
    protected void onClick() {
        // clicks are ignored
    }

    @Override
    protected void onPrepareRingtonePickerIntent(Intent intent) {
        intent.setAction("my.alarm.yowindow.PICK_RINGTONE");
        // Restricting the intent to this package keeps the custom action from resolving to another
        // app.
        intent.setPackage(getContext().getPackageName());
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, ringtoneUri);
    }

    public void setRingtoneUri(Uri uri) {
        this.ringtoneUri = uri;
        String ringtoneTitle = null;
        // The default and silent URIs get fixed titles without a RingtoneManager lookup, and any
        // other URI is looked up by title; a null title leaves the previous summary in place.
        if (RingtoneDefaults.DEFAULT_RINGTONE_URI.equals(ringtoneUri)) {
            ringtoneTitle = "YoWindow";
        } else if (Alarm.SILENT_ALARM_URI.equals(ringtoneUri)) {
            ringtoneTitle = getContext().getResources().getString(R.string.silent_alarm_summary);
        } else {
            Ringtone ringtone = RingtoneManager.getRingtone(getContext(), uri);
            ringtoneTitle = ringtone.getTitle(getContext());
        }

        if(ringtoneTitle != null){
            setSummary(ringtoneTitle);
        }
    }

    public Uri getRingtoneUri(){
        return this.ringtoneUri;
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return super.onActivityResult(resultCode, resultCode, data);
    }
}
