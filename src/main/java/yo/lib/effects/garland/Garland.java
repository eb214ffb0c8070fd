package yo.lib.effects.garland;

import java.util.ArrayList;

import rs.lib.D;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.time.Ticker;

import yo.lib.stage.landscape.monitors.NewYearMonitor;

/**
 * Blinking garland whose lamps are the children of one container. It is shown only while the
 * landscape is dark for humans and the New Year monitor asks for garlands. It ticks only while
 * shown, playing and using a dynamic style. Lamps are created lazily on the first tickAll, which
 * the first reveal always triggers. Each style picks lamp colours and decides whether time
 * advances.
 */
public class Garland {

	public	static final int		STYLE_DYNAMIC_COLOR = 1;
	public	static final int		STYLE_DYNAMIC_WHITE = 4;
	public	static final int		STYLE_STATIC_COLOR = 3;
	public	static final int		STYLE_STATIC_WHITE = 2;
	
	/**
	 * Colour table for the colour styles; index = floor(6·random), so 0..5.
	 */
	static final int[]				LIGHT_COLORS = {0xFFFFFF, 0xFFF600, 0x2246FF, 0x22FF22, 0xFFA422, 0xFF2222};

	/**
	 * Animation clock passed to lamps; held at 0 for static styles.
	 */
	public long						time;
	private EventListener 			onGarlandsVisibleChange = new EventListener() {
		public void onEvent(Event e) {
			validateContentVisible();
		}
	};
	
	private EventListener 			tick = new EventListener() {
		public void onEvent(Event e) {
			// Guards against a style change made while already subscribed.
			if(myStyle == STYLE_STATIC_COLOR || myStyle == STYLE_STATIC_WHITE) return;
			tickAll();
		}
	};
	
	public float					period = 3500;
	public float					maxBulbAlpha = 1;
	public float					frameFraction = 1;
	public float					lampScale = 1;
	public float					offPhase = 0.5f;
	public float					maxGlowAlpha = 0.6f;
	public float					glowAlpha = 0.6f;
	
	
	
	private boolean					myDarkForHuman=false;
	private ArrayList<GarlandLamp>	myLamps;
	private boolean					myIsPlay = false;
	private boolean					myIsContentVisible = false;
	private boolean					myIsContentPlay = false;
	private int						myStyle = STYLE_DYNAMIC_COLOR;
	private DisplayObjectContainer	myParent;
	private NewYearMonitor			myNewYearMonitor;
	private Ticker					myTicker;
	protected long					myTimeShift;
	
	public Garland(DisplayObjectContainer parent, Ticker ticker) {
		myParent = parent;
		if(ticker == null) {
			throw new RuntimeException("ticker is null");
		}
		myTicker = ticker;
		myTimeShift = 0;
		// Hidden until validateContentVisible decides otherwise; myIsContentVisible starts false
		// to match.
		myParent.setVisible(false);
		myParent.setInteractive(false);
	}
	
	public void dispose() {
		if(myTicker == null) {
			D.severe("Garland is already disposed");
		}
		// Must run before myTicker is cleared, because setNewYearMonitor throws when the ticker is
		// null.
		setNewYearMonitor(null);
		myTicker.onTick.remove(tick);
		myTicker = null;
	}
	
	public void setNewYearMonitor(NewYearMonitor monitor) {
		if(myTicker == null) {
			throw new RuntimeException("myTicker is null");
		}
		// Unsubscribes from the previous monitor so a replaced monitor no longer drives
		// visibility.
		if(myNewYearMonitor != null) myNewYearMonitor.onGarlandsVisibleChange.remove(onGarlandsVisibleChange);
		myNewYearMonitor = monitor;
		if(myNewYearMonitor != null) monitor.onGarlandsVisibleChange.add(onGarlandsVisibleChange);
		validateContentVisible();
	}

	public void setPlay(boolean value) {
		if(myIsPlay != value) {
			myIsPlay = value;
			validateContentPlay();
		}
	}
	

	
	public void updateLight(float[] colorTransform, boolean darkForHuman) {
		myParent.setColorTransform(colorTransform);
		myDarkForHuman = darkForHuman;
		validateContentVisible();	
	}
	

    private void validateContentVisible() {
		boolean v;
		// The monitor is read only when darkForHuman is true; with no monitor nothing shows.
		if(myDarkForHuman && myNewYearMonitor != null && myNewYearMonitor.getShowGarlands()) v = true;
		else  v = false;
		if(myIsContentVisible != v) {
			myIsContentVisible = v;
			myParent.setVisible(v);
			// Refreshes the lamps at once on reveal, so they show their state even when not
			// animating, for example with static styles.
			if(v) tickAll();
			// Visibility changes can start or stop the tick, so play is re-derived afterwards.
			validateContentPlay();
		}
	}
    
    private void validateContentPlay() {
		boolean v;
		// Requires all three conditions; with a static style the garland is only drawn once, on
		// reveal.
		if(myIsContentVisible && myIsPlay && (myStyle == STYLE_DYNAMIC_COLOR || myStyle == STYLE_DYNAMIC_WHITE)) v = true;
		else  v = false;
		if(myIsContentPlay != v) {
			myIsContentPlay = v;
			if(myIsContentPlay) {
				myTicker.onTick.add(tick);
			}
			else {
				myTicker.onTick.remove(tick);
			}
		}
	}
	
	public void setStyle(int style) {
		// Does not re-validate play or recolour existing lamps; colours are fixed when lamps are
		// created lazily, so the style set before the first reveal decides them.
		myStyle = style;
	}

    private GarlandLamp createLamp(DisplayObjectContainer dc) {
		int color = pickNewLampColor();
		GarlandLamp lamp = new GarlandLamp(this, dc, color);
		lamp.setScale(lampScale);
		dc.setVisible(true); 
		return lamp;
	}
	
    private int pickNewLampColor() {
		int i = (int)Math.floor(LIGHT_COLORS.length*Math.random());
		int color = 0xFFFFFF;
		if(myStyle == STYLE_DYNAMIC_COLOR || myStyle == STYLE_STATIC_COLOR) color = LIGHT_COLORS[i];
		else if(myStyle == STYLE_DYNAMIC_WHITE || myStyle == STYLE_STATIC_WHITE) color = 0xFFFFFF; 
		else D.severe("unexpected style value, style="+ myStyle);
		return color;
	}

	private void tickAll() {
		// Wall-clock milliseconds slowed by D.slowFactor, minus myTimeShift.
		time = (long)((double)System.currentTimeMillis()/D.slowFactor - myTimeShift);
		if(myStyle == STYLE_STATIC_COLOR || myStyle == STYLE_STATIC_WHITE) time = 0;
		if(myParent instanceof DisplayObjectContainer) {
			DisplayObjectContainer p = myParent;
			// Built once; every child is cast to DisplayObjectContainer, so the garland container
			// may hold only containers.
			if(myLamps == null) {
				myLamps = new ArrayList<GarlandLamp>();
				int n = p.children.size();
				for(int i=0;i<n;i++) {
					DisplayObjectContainer child = (DisplayObjectContainer)p.getChildAt(i);
					GarlandLamp l  = createLamp(child);
					myLamps.add(l);
				}
			}
			int n = myLamps.size();
			for(int i=0;i<n;i++) {
				GarlandLamp l = myLamps.get(i);
				l.tick();
			}
		}		
	}

}
