package yo.daydream;

/**
 * The daydream settings as opened from the app's settings (with the "inApp" extra); its own
 * manifest entry keeps it apart from the one the system opens for the dream.
 */
public class DreamSettingsActivityForApp extends DreamSettingsActivity {
}
