/*
 * Serves alarms and alarm instances to other components through a content provider. Each request
 * URI is matched to one of four codes: alarm list, single alarm, instance list and single
 * instance. The operation for that code is delegated to AlarmsOptionsHelper. Queries register
 * their cursor for change notification, while inserts, updates and deletes notify observers;
 * unmatched URIs raise an exception.
 */
package yo.app.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import com.android.deskclock.LogUtils;
import com.android.deskclock.provider.ClockContract;

import rs.lib.D;

public class YoAppContentProvider extends ContentProvider {
   public static final String[] ALARM_COLUMNS = new String[]{"_id", "hour", "minutes", "daysofweek", "enabled", "vibrate", "label", "ringtone", "delete_after_use"};
   public static final String[] ALARM_INSTANCE_COLUMNS = new String[]{"_id", "year", "month", "day", "hour", "minutes", "label", "vibrate", "ringtone", "alarm_state", "alarm_id"};
   private static final int ALARMS = 1;
   private static final int ALARMS_ID = 2;
   private static final int INSTANCES = 3;
   private static final int INSTANCES_ID = 4;
   private static final String LOG_TAG = "YoAppContentProvider";
   /**
    * Codes 1 to 4 equal ALARMS, ALARMS_ID, INSTANCES and INSTANCES_ID. '#' matches only a numeric
    * segment, so parseLong on the last segment sees digits. Unmatched URIs return -1, which every
    * switch below sends to its default.
    */
   private static final UriMatcher sURLMatcher = new UriMatcher(-1);

   static {
      sURLMatcher.addURI("yo.free.deskclock.provider", "alarms", 1);
      sURLMatcher.addURI("yo.free.deskclock.provider", "alarms/#", 2);
      sURLMatcher.addURI("yo.free.deskclock.provider", "instances", 3);
      sURLMatcher.addURI("yo.free.deskclock.provider", "instances/#", 4);
   }

   public static void logDebug(String msg, Object... args) {
      // msg is a format string filled from args, so a literal percent sign in it must be written
      // %%; the result is prefixed with the provider's tag.
      D.p(String.format("%s : %s ", new Object[]{"YoAppContentProvider", String.format(msg, args)}));
   }

   public boolean onCreate() {
      logDebug("onCreate");
      return true;
   }

   public Cursor query(Uri uri, String[] projectionIn, String selection, String[] selectionArgs, String sort) {
      logDebug("query: uri=%s, selection=%s", uri, selection);
      // Only the instance list receives the selection; projection, selection arguments and sort
      // order are not passed on.
      int c = sURLMatcher.match(uri);
      Cursor c1;
      switch(c) {
      case 1:
         c1 = AlarmsOptionsHelper.getAlarms();
         break;
      case 2:
         c1 = AlarmsOptionsHelper.getAlarm(Long.parseLong(uri.getLastPathSegment()));
         break;
      case 3:
         c1 = AlarmsOptionsHelper.getAlarmInstances(selection);
         break;
      case 4:
         c1 = AlarmsOptionsHelper.getAlarmInstance(Long.parseLong(uri.getLastPathSegment()));
         break;
      default:
         throw new IllegalArgumentException("Unknown URL " + uri);
      }

      // A null cursor is logged and returned as is, without a notification URI.
      if(c1 == null) {
         LogUtils.e("Alarms.query: failed");
      } else {
         // Lets changes notified on this URI, as the write methods below do, reach the cursor's
         // observers.
         c1.setNotificationUri(this.getContext().getContentResolver(), uri);
      }

      return c1;
   }

   public String getType(Uri uri) {
      int matchCode = sURLMatcher.match(uri);
      String result;
      switch(matchCode) {
      case 1:
         result = "vnd.android.cursor.dir/alarms";
         break;
      case 2:
         result = "vnd.android.cursor.item/alarms";
         break;
      case 3:
         result = "vnd.android.cursor.dir/instances";
         break;
      case 4:
         result = "vnd.android.cursor.item/instances";
         break;
      default:
         throw new IllegalArgumentException("Unknown URL");
      }

      return result;
   }

   public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
      logDebug("update: uri=%s, values=%s, where=%s", uri, values, selection);
      int count = 0;
      int match = sURLMatcher.match(uri);
      // Only single-row URIs can be updated; observers of the URI are notified even when count is
      // 0.
      switch(match) {
      case 2:
         long rowId = Long.parseLong(uri.getLastPathSegment());
         count = AlarmsOptionsHelper.updateAlarm(rowId, values);
         break;
      case 4:
         long rowId2 = Long.parseLong(uri.getLastPathSegment());
         count = AlarmsOptionsHelper.updateAlarmInstance(rowId2, values);
         break;
      default:
         throw new UnsupportedOperationException("Cannot update URL: " + uri);
      }

      this.getContext().getContentResolver().notifyChange(uri, (ContentObserver)null);
      logDebug("update: count=%d", new Object[]{Integer.valueOf(count)});
      return count;
   }

   public Uri insert(Uri uri, ContentValues initialValues) {
      logDebug("insert: uri=%s, values=%s", uri, initialValues);
      int match = sURLMatcher.match(uri);
      long rowId;
      // Only list URIs accept inserts; the helper returns the new row id.
      switch(match) {
      case 1:
         rowId = AlarmsOptionsHelper.insertAlarm(initialValues);
         break;
      case 3:
         rowId = AlarmsOptionsHelper.insertAlarmInstance(initialValues);
         break;
      default:
         throw new IllegalArgumentException("Cannot insert from URL: " + uri);
      }

      // The returned URI is built from the alarms content URI, or from the instances URI for an instance insert.
      Uri newUri = ContentUris.withAppendedId(match == 3 ? uri : ClockContract.AlarmsColumns.CONTENT_URI, rowId);
      // Example: an insert into the instances list that gets row id 7 returns and notifies the
      // instances URI with /7 appended.
      this.getContext().getContentResolver().notifyChange(newUri, (ContentObserver)null);
      logDebug("insert: rowId=%d", new Object[]{Long.valueOf(rowId)});
      return newUri;
   }

   public int delete(Uri uri, String where, String[] whereArgs) {
      logDebug("delete: uri=%s, where=%s", uri, where);
      int count = 0;
      int match = sURLMatcher.match(uri);
      switch(match) {
      // List URIs match but delete nothing: count stays 0, yet observers of the URI are still
      // notified.
      case 1:
         break;
      case 2:
         long rowId1 = Long.parseLong(uri.getLastPathSegment());
         count = AlarmsOptionsHelper.deleteAlarm(rowId1);
         break;
      case 3:
         break;
      case 4:
         long rowId2 = Long.parseLong(uri.getLastPathSegment());
         count = AlarmsOptionsHelper.deleteAlarmInstance(rowId2);
         break;
      default:
         throw new IllegalArgumentException("Cannot delete from URL: " + uri);
      }

      this.getContext().getContentResolver().notifyChange(uri, (ContentObserver)null);
      logDebug("delete: count=%d", new Object[]{Integer.valueOf(count)});
      return count;
   }
}
