/*
 * Runs one round of a smite-timing game. A random level sets a monster's health and the smite
 * damage, a three-second countdown runs, and then a timer drains health every 50 ms until the
 * player taps the smite button or the health reaches zero. setUI starts everything once the view
 * exists, and showResult, guarded by resultShown, ends the round. The drain thread and the UI
 * thread share currentHealth, the drain timer and the LifeView. A tap succeeds only if health is
 * above zero and at or under the level's smite damage; scores and the next round go through the
 * hosting activity as a FragmentListener.
 */
package com.tornemex.leagueoflegends.smiteme.main;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tornemex.leagueoflegends.smiteme.R;
import com.tornemex.leagueoflegends.smiteme.main.views.LifeView;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class MainFragment extends Fragment {
    private final static boolean D = false;
    private final static String TAG = "Main Fragment";

    /**
     * Smite damage by level, indexed 0 to 17; nextInt(MAX_LEVELS) yields exactly that range, so
     * every random level indexes this array.
     */
    private static final int[] smiteDamage =
            {390, 410, 430, 450, 480, 510, 540, 570, 600, 640, 680, 720, 760, 800, 850, 900, 950, 1000};
    private static final int MAX_LEVELS = 18;
    // dps = DPS_AVERAGE + level * DPS_INCREASE
    private final static int DPS_AVERAGE = 465;
    private final static int DPS_INCREASE = 32;
    // max health = BASE_HEALTH + level * HEALTH_INCREASE
    private static final int BASE_HEALTH = 3500;
    private static final int HEALTH_INCREASE = 350;

    private final static int WAIT_START_TIME = 0;
    private final static int COUNTDOWN_MAX = 3;
    /**
     * Starts one above COUNTDOWN_MAX because the first tick fires at once and decrements before
     * showing, so the player sees 3, 2, 1 and then 0, at which point the countdown hides.
     */
    private int countdownCount = COUNTDOWN_MAX + 1;

    /**
     * Drain period in milliseconds; getDamage multiplies the per-second rate by this over 1000, so
     * each tick removes a twentieth of a second's damage times the random factor.
     */
    private final static int REFRESH_TIME = 50;
    private final static int RANDOM_FACTOR = 2;

    private int level;
    private int maxHealth;
    private int currentHealth;

    private Timer timer;
    /**
     * Never reset in this class, so each fragment instance reports at most one result.
     */
    private boolean resultShown;

    private final static int FAIL_WAIT = 1000;

    private LifeView lifeView;

    private FragmentListener mListener;

    public MainFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);

        // Shared by the drain task and showResult; once cancelled, a Timer cannot take new tasks.
        timer = new Timer();

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        setUI();
    }

    private void setUI() {
        // Order matters: initVariables sets the level and health that the health text, LifeView
        // and getDamage read, and initScore restores the listener before reading scores.
        initVariables();

        initScore();

        final TextView healthText = getView().findViewById(R.id.main_healthtext);
        healthText.setText(currentHealth + "/" + maxHealth);

        LinearLayout lifeviewLayout = getView().findViewById(R.id.main_lifeviewLayout);
        lifeView = new LifeView(getActivity(), maxHealth);
        lifeviewLayout.addView(lifeView);

        final ImageButton smite = getView().findViewById(R.id.main_smite);
        // A tap scores the current health at once, and showResult(true) arms the refresh listener
        // straight away.
        smite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showResult(true);
            }
        });

        final Timer countdown = new Timer();
        final TextView textCountdown = getView().findViewById(R.id.main_countdown);
        textCountdown.setVisibility(View.VISIBLE);
        // Ticks every second, starting immediately; TimerTask runs on the Timer's own thread, so
        // view changes are posted to the UI thread.
        countdown.schedule(new TimerTask() {
            @Override
            public void run() {
                countdownCount--;
                // With the fragment no longer added there is no activity to post to, so the
                // countdown stops instead of touching views.
                if (!isAdded()) {
                    countdown.cancel();
                } else {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            textCountdown.setText("" + countdownCount);
                        }
                    });

                    if (countdownCount <= 0) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                textCountdown.setVisibility(View.GONE);
                                smite.setVisibility(View.VISIBLE);

                                // Each 50 ms tick subtracts getDamage, clamps at 0 and hands the
                                // value to LifeView, which redraws through postInvalidate.
                                timer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        currentHealth -= getDamage();
                                        if (currentHealth < 0)
                                            currentHealth = 0;

                                        lifeView.update(currentHealth);

                                        if (isAdded()) {
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    healthText.setText(currentHealth + "/" + maxHealth);
                                                }
                                            });

                                            // Health at zero always scores a fail, because
                                            // showResult counts only health above zero as a
                                            // success.
                                            if (currentHealth <= 0) {
                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        showResult(false);
                                                    }
                                                });
                                            }
                                        } else {
                                            // Once the fragment is detached, the drain stops like
                                            // the countdown.
                                            timer.cancel();
                                        }
                                    }
                                }, WAIT_START_TIME, REFRESH_TIME);
                            }
                        });
                        // Ends the countdown after its last tick so it stops decrementing below
                        // zero.
                        countdown.cancel();
                    }
                }
            }
        }, WAIT_START_TIME, 1000);
    }

    private void showResult(final boolean isSmited) {
        // A drain tick may post a result after a tap or another tick; only the first one counts.
        if (resultShown)
            return;
        resultShown = true;

        // Stops the drain so the displayed health stays at the value being scored.
        timer.cancel();

        final ImageButton smite = getView().findViewById(R.id.main_smite);
        smite.setImageResource(R.drawable.button_smite_refresh);
        // The empty listener ignores taps until setRefreshOnClickListener replaces it.
        smite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        TextView resultText = getView().findViewById(R.id.main_endText);
        // Example: level 5 has smite damage 510, so a tap at 480 health wins, while a tap at 530
        // fails, as does reaching 0.
        if (currentHealth <= smiteDamage[level] && currentHealth > 0) {
            resultText.setTextColor(Color.GREEN);
            resultText.setText(R.string.success);

            // Running onAttach again takes the listener back from the activity after onDetach
            // cleared it.
            if (mListener == null)
                onAttach(getActivity());
            mListener.setScore(true);
        } else {
            resultText.setTextColor(Color.RED);
            resultText.setText(R.string.fail);

            if (mListener == null)
                onAttach(getActivity());
            mListener.setScore(false);
        }


        // After a tap, the next tap refreshes at once; after the health runs out, the button stays
        // inert for FAIL_WAIT first.
        if (isSmited) {
            setRefreshOnClickListener();

        } else { // wait one second (for the user to see the result)
            Timer hold = new Timer();
            hold.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Views are touched on the UI thread, and only while the fragment has them.
                    smite.post(new Runnable() {
                        @Override
                        public void run() {
                            if (isAdded())
                                setRefreshOnClickListener();
                        }
                    });
                }
            }, FAIL_WAIT);
        }
    }

    /**
     * Makes the next tap ask the host for a new round through refresh.
     */
    private void setRefreshOnClickListener() {
        final ImageButton smite = getView().findViewById(R.id.main_smite);
        smite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener == null)
                    onAttach(getActivity());
                mListener.refresh();
            }
        });
    }

    /**
     * Returns one tick's damage. r starts in [0, 2); below twice the smite damage it gains 1 plus
     * another [0, 2), giving [1, 5) and a faster drain.
     */
    private int getDamage() {
        Random gen = new Random();
        double r = (gen.nextDouble() * RANDOM_FACTOR);

        // damage speeds up once the health gets close to the smite range
        if (currentHealth < smiteDamage[level] * 2) {
            r += 1 + (gen.nextDouble() * RANDOM_FACTOR);
        }

        // The rate grows from 465 at level 0 to 1009 at level 17. Because r is a double, rounding
        // happens once at the end; for example, level 0 with r = 1 gives 465 * 50 / 1000 = 23.25,
        // which rounds to 23.
        return (int) Math.round((DPS_AVERAGE + level * DPS_INCREASE) * r * REFRESH_TIME / 1000);
    }

    private void initVariables() {
        Random gen = new Random();
        level = gen.nextInt(MAX_LEVELS);

        TextView dmg = getView().findViewById(R.id.main_smite_damage);
        dmg.setText(getResources().getString(R.string.damage, smiteDamage[level]));

        // Example: level 5 gives 3500 + 350 * 5 = 5250 health.
        maxHealth = BASE_HEALTH + HEALTH_INCREASE * level;
        currentHealth = maxHealth;
    }

    private void initScore() {
        if (mListener == null)
            onAttach(getActivity());
        // score[0] is the success count and score[1] the fail count, shown in the pro and fail
        // counters.
        int[] score = mListener.getScore();

        TextView textPros = getView().findViewById(R.id.main_procounter);
        textPros.setText(String.valueOf(score[0]));

        TextView textFails = getView().findViewById(R.id.main_failcounter);
        textFails.setText(String.valueOf(score[1]));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // If the host does not implement FragmentListener, this fails with a message naming
            // the activity.
            mListener = (FragmentListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement FragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach; each null check elsewhere calls onAttach to restore it before use.
        mListener = null;
    }

    /**
     * Host contract: refresh starts a new round, setScore records one result, and getScore returns
     * the two counters that initScore shows.
     */
    public interface FragmentListener {
        void refresh();

        void setScore(boolean isSuccess);

        int[] getScore();
    }
}
