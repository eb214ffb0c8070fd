/*
 * Plays horse (role 0) or cow (role 1) sounds on a private timer queue and sound pool instead of a
 * shared context. start sets a 150-second base delay and begins a self-rescheduling chain. setPlay
 * pauses or resumes both the queue and the pool, and dispose releases them. Pan comes from an
 * optional providePan callback.
 */
package yo.lib.sound;

import rs.lib.D;
import rs.lib.sound.RsPanProvider;
import rs.lib.sound.RsSoundManager;
import rs.lib.sound.RsSoundPool;
import rs.lib.time.TimerQueue;
import rs.lib.time.TimerQueueEvent;
import rs.lib.util.RandomUtil;

public class HorseSoundController {
	private float mySoundDelay;
	private RsSoundPool myPool;
	private TimerQueue myTimerQueue;
	private TimerQueueEvent myPendingEvent;
	public RsPanProvider providePan = null;
    private int myRole = 0;


    public static final String NEIGH_LONG = "horse_neigh_long";
    public static final String[] SNORT = new String[] {"horse_snort-01", "horse_snort-02", "horse_snort-03"};
    public static final String[] NEIGH = new String[] {"horse_neigh-01", "horse_neigh-02"};

    public static final String[] MOO = new String[] {"moo-01", "moo-02", "moo-03", "moo-04"};

    public static final String[] SHEEP = new String[] {"sheep1"};

    public HorseSoundController(RsSoundManager manager, int role) {
        myRole = role;
        myTimerQueue = new TimerQueue();
        myPool = new RsSoundPool(manager);
    }

    /**
     * A null pool marks a controller that has already been disposed. A second call only reports
     * the problem through D.severeStackTrace.
     */
    public void dispose() {
        if(myPool == null) D.severeStackTrace("HorseSoundController disposed for the second time");
        else {
            myTimerQueue.dispose();
            myPool.dispose();
            myPool = null;
        }
    }
    public void start(){
        mySoundDelay = 150 * 1000;

        if(!Float.isNaN(mySoundDelay)){
            scheduleSound();
        }
    }

    private void scheduleSound(){
        // Math.random() * 2 gives a multiplier from 0 to 2, so the delays range from 0 to 300
        // seconds.
        long d = (long)(mySoundDelay * (0 + Math.random() * 2));

        String name = null;
        switch (myRole) {
            case 0: {
                float r = (float) Math.random();
                // For horses: r below 0.05 gives the long neigh (5%), r from 0.05 to below 0.2
                // gives a short neigh (15%), and anything else gives a snort (80%).
                if (r < 0.05) {
                    name = NEIGH_LONG;
                } else if (r < 0.2) {
                    name = RandomUtil.arrayValue(NEIGH);
                } else {
                    name = RandomUtil.arrayValue(SNORT);
                }
                break;
            }
            case 1: {
                name = RandomUtil.arrayValue(MOO);
                break;
            }
        }

        // Any older pending event is removed first, so each controller keeps at most one event in
        // its queue.
        if (myPendingEvent != null) {
            myTimerQueue.removeEvent(myPendingEvent);
        }

        final String fname = name;
        myPendingEvent = new TimerQueueEvent(d){
            @Override
            public void run(boolean force) {
                myPendingEvent = null;
                if(force) return;
                startSound(fname);
                scheduleSound();
            }
        };
        myTimerQueue.insertEvent(myPendingEvent);
    }

    public void startSound(String name){
        String url = "yolib/" + name;
        float pan = 0;
        if(providePan != null) pan = providePan.run();

        RsSoundPool.Sound s = myPool.requestSound(url);
        s.loop = 0;
        // The pan from the provider is clamped to [-1, 1], or 0 is used when there is no provider.
        // The volume is fixed at 0.2.
        s.pan = Math.min(1, Math.max(-1, pan));
        s.volume = Math.min(1, Math.max(0, 0.2f));

        s.start();
    }

    public void setPlay(boolean value){
        myTimerQueue.setPlay(value);
        myPool.setPlay(value);
    }

}
