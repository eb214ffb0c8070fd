/*
 * Static helpers that move between the sky-eraser screens inside one container view. Each "to"
 * method creates a new screen fragment, replaces whatever fragment occupies the container, records
 * the change on the back stack, applies the open transition and commits. Only toCutFrameFragment
 * can give its back-stack entry the FIRST_FRAGMENT name, and toStart uses that name to unwind the
 * stack back to that entry.
 */
package yo.skyeraser.ui.helper;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import yo.skyeraser.R;
import yo.skyeraser.ui.fragment.CutFrameFragment;
import yo.skyeraser.ui.fragment.CutHorizonFragment;
import yo.skyeraser.ui.fragment.SkyEraserFragment;
import yo.skyeraser.ui.fragment.SkyEraserPreferenceFragment;
import yo.skyeraser.ui.fragment.SkyEraserShareFragment;

public class FragmentTransactionHelper {
    /**
     * Back-stack name that marks the entry toStart returns to; only toCutFrameFragment with
     * witnStack true sets it.
     */
    private static final String FIRST_FRAGMENT = "first_fragment";
    /**
     * Every screen is swapped into this one view, so replace removes whichever screen was shown
     * there before.
     */
    private static final int CONTAINER_ID = R.id.sky_eraser_fragment_container;

    public static void toCutFrameFragment(FragmentManager fragmentManager, boolean witnStack) {
        CutFrameFragment fragment = new CutFrameFragment();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(CONTAINER_ID, fragment);
        // True tags the entry with FIRST_FRAGMENT so toStart can find it; false still adds an
        // unnamed entry that Back can undo.
        transaction.addToBackStack(witnStack ? FIRST_FRAGMENT : null);
        setupAnimation(transaction);
        transaction.commit();
    }

    public static void toCutHorizonFragment(FragmentManager fragmentManager) {
        CutHorizonFragment fragment = new CutHorizonFragment();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(CONTAINER_ID, fragment);
        transaction.addToBackStack((String) null);
        setupAnimation(transaction);
        transaction.commit();
    }

    public static void toSkyEraserFragment(FragmentManager fragmentManager) {
        SkyEraserFragment fragment = new SkyEraserFragment();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(CONTAINER_ID, fragment);
        transaction.addToBackStack((String) null);
        setupAnimation(transaction);
        transaction.commit();
    }
    public static void toSkyEraserPreferenceFragment(FragmentManager fragmentManager) {
        SkyEraserPreferenceFragment fragment = new SkyEraserPreferenceFragment();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(CONTAINER_ID, fragment);
        transaction.addToBackStack((String) null);
        setupAnimation(transaction);
        transaction.commit();
    }
    public static void toSkyEraserShareFragment(FragmentManager fragmentManager) {
        SkyEraserShareFragment fragment = new SkyEraserShareFragment();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(CONTAINER_ID, fragment);
        transaction.addToBackStack((String) null);
        setupAnimation(transaction);
        transaction.commit();
    }
    public static void toStart(FragmentManager fragmentManager) {
        // Flag 0 pops every entry above the one named FIRST_FRAGMENT but keeps that entry, so the
        // cut-frame screen it added is shown again.
        fragmentManager.popBackStack(FIRST_FRAGMENT, 0);
    }

    /**
     * Called in each navigation method before commit, so the transition is part of the committed
     * transaction.
     */
    private static void setupAnimation(FragmentTransaction transaction) {
        // fragment "open" transition
        transaction.setTransition(4097);
    }
}
