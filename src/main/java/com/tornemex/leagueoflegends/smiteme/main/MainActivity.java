/*
 * Hosts one MainFragment per round in the content area and keeps the pro and fail tally that the
 * fragment reports and reads back through the FragmentListener callbacks. The tally is a plain
 * field that is not saved to the Bundle, so a recreated activity starts again at zero.
 */
package com.tornemex.leagueoflegends.smiteme.main;

import android.app.Activity;
import android.os.Bundle;

public class MainActivity extends Activity implements MainFragment.FragmentListener {
    /**
     * Index 0 counts the pros and index 1 the fails, the order MainFragment.initScore reads.
     */
    private final int[] score = new int[2];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs on every create, recreation included, so a fresh round always replaces any
        // fragment the framework restored.
        refresh();
    }

    /**
     * Starts a new round with a new fragment, since a fragment's cancelled Timer cannot be
     * scheduled again.
     */
    @Override
    public void refresh() {
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new MainFragment())
                .commit();
    }

    @Override
    public void setScore(boolean isSuccess) {
        // A success adds one to index 0 and any other result adds one to index 1.
        score[isSuccess ? 0 : 1]++;
    }

    @Override
    public int[] getScore() {
        // This returns the live array rather than a copy, so callers see later counts and could
        // change them.
        return score;
    }
}
