package yo.skyeraser.ui.helper;

import android.support.v4.app.q;
import android.support.v4.app.t;

import yo.skyeraser.R;
import yo.skyeraser.ui.fragment.CutFrameFragment;
import yo.skyeraser.ui.fragment.CutHorizonFragment;
import yo.skyeraser.ui.fragment.SkyEraserFragment;
import yo.skyeraser.ui.fragment.SkyEraserPreferenceFragment;
import yo.skyeraser.ui.fragment.SkyEraserShareFragment;

/**
 * Opens the sky eraser screens in one shared container, each push adding a back stack entry that
 * toStart can unwind.
 */
public class FragmentTransactionHelper {
    private static final String FIRST_FRAGMENT = "first_fragment";
    private static final int CONTAINER_ID = R.id.sky_eraser_fragment_container;

    public static void toCutFrameFragment(q fragmentManager, boolean witnStack) {
        CutFrameFragment fragment = new CutFrameFragment();
        t transaction = fragmentManager.a();
        transaction.a(CONTAINER_ID, fragment);
        // Only the entry tagged here is found by toStart; with witnStack false the entry has no
        // name, so toStart finds no marker from this call.
        transaction.a(witnStack ? FIRST_FRAGMENT : null);
        setupAnimation(transaction);
        transaction.a();
    }

    public static void toCutHorizonFragment(q fragmentManager) {
        CutHorizonFragment fragment = new CutHorizonFragment();
        t transaction = fragmentManager.a();
        transaction.a(CONTAINER_ID, fragment);
        // Each later screen adds an unnamed back stack entry so Back returns to the previous
        // screen.
        transaction.a((String) null);
        setupAnimation(transaction);
        transaction.a();
    }

    public static void toSkyEraserFragment(q fragmentManager) {
        SkyEraserFragment fragment = new SkyEraserFragment();
        t transaction = fragmentManager.a();
        transaction.a(CONTAINER_ID, fragment);
        transaction.a((String) null);
        setupAnimation(transaction);
        transaction.a();
    }
    public static void toSkyEraserPreferenceFragment(q fragmentManager) {
        SkyEraserPreferenceFragment fragment = new SkyEraserPreferenceFragment();
        t transaction = fragmentManager.a();
        transaction.a(CONTAINER_ID, fragment);
        transaction.a((String) null);
        setupAnimation(transaction);
        transaction.a();
    }
    public static void toSkyEraserShareFragment(q fragmentManager) {
        SkyEraserShareFragment fragment = new SkyEraserShareFragment();
        t transaction = fragmentManager.a();
        transaction.a(CONTAINER_ID, fragment);
        transaction.a((String) null);
        setupAnimation(transaction);
        transaction.a();
    }
    /**
     * Pops back to the entry named FIRST_FRAGMENT; flags 0 keep that entry, so the cut frame
     * screen stays visible.
     */
    public static void toStart(q fragmentManager) {
        fragmentManager.a(FIRST_FRAGMENT, 0);
    }

    private static void setupAnimation(t transaction) {
        // fragment "open" transition
        transaction.a(4097);
    }
}
