/*
 * Builds and drives an on-screen debug button bar, its Android dialogs, and a promo mode that
 * freezes time, season and weather. afterPreload subscribes to option changes and calls
 * reflectOptions. Each time it runs, reflectOptions re-reads the debug options, toggles the promo
 * mode and builds the panel lazily: the panel is added to the top HUD once and afterwards only
 * shown or hidden. Option changes are replayed on the GL thread, while dialogs are opened on the
 * main thread through queued runnables. The sound pool is created together with the panel and
 * released in dispose.
 */
package yo.app.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.IOException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.D;
import rs.lib.RsSystemContext;
import rs.lib.controls.RsButton;
import rs.lib.controls.RsFlowContainer;
import rs.lib.controls.layout.HorizontalLayout;
import rs.lib.display.DisplayTrace;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.json.JsonUtil;
import rs.lib.sound.RsMediaPlayer;
import rs.lib.sound.RsSoundPool;
import rs.lib.time.TimeUtil;
import rs.lib.util.RandomUtil;
import rs.lib.util.RsUtil;
import rs.lib.util.StringUtil;

import yo.app.App;
import yo.app.R;
import yo.app.alarm.VillageAlarmProgram;
import yo.app.debug.DummyAdapter;
import yo.app.model.AppModel;
import yo.app.view.screen.AppScreen;
import yo.host.model.options.Options;
import yo.host.model.options.OptionsDebug;
import yo.lib.debug.DebugWeatherUtil;
import yo.lib.model.location.Location;
import yo.lib.model.location.climate.SeasonMap;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.moment.MomentWeatherController;
import yo.lib.model.weather.model.Precipitation;
import yo.lib.ui.timeBar.WeatherLayer;

public class DebugPanelController {
    private App myApp;
    private RsFlowContainer myView;
    private Dialog myDebugActionsDialog;
    private RsSoundPool mySoundPool;
    private String myTestSoundPath;
	private RsMediaPlayer myMediaPlayer;
	/**
	 * Promo weather JSON is loaded from assets on the first enable and reused afterwards, so its
	 * start times are adjusted only once, at that first load.
	 */
	private JSONObject myCurrentWeatherForPromoJson;
	private JSONObject myForecastForPromoJson;
	
	public DebugPanelController(App app){
        myApp = app;
        myTestSoundPath = "seagull1";

    }

    /**
     * Call this only after the app has preloaded, because reflectOptions reads the screen, the
     * model and the options right away.
     */
    public void afterPreload() {
        Options options = Options.geti();
        options.onChange.add(onOptionsChange);

        reflectOptions();
    }

    /**
     * Whatever thread raised the change, the work is queued so reflectOptions runs on the GL
     * thread.
     */
    private EventListener onOptionsChange = new EventListener() {
        @Override
        public void onEvent(Event e) {
            myApp.glThreadController.queueEvent(new Runnable() {
                @Override
                public void run() {
                    reflectOptions();
                }
            });
        }
    };

    /**
     * Unsubscribes so later option changes no longer reach this controller, and releases the sound
     * pool so a later panel creation makes a new one.
     */
    public void dispose() {
        Options.geti().onChange.remove(onOptionsChange);
		if (mySoundPool != null) {
			mySoundPool.dispose();
			mySoundPool = null;
		}
    }

    private void reflectOptions() {
        AppScreen screen = myApp.getView().screen;
        // The promo mode is checked on every call, but updateVirtualReality ignores calls that do
        // not change its state.
        boolean isVirtualReality = OptionsDebug.isVirtualReality();
		updateVirtualReality(isVirtualReality);
        boolean isPanelVisible = OptionsDebug.isPanelVisible();
        if (isPanelVisible) {
            // The first time the panel is wanted, this builds it, creates the sound pool used by
            // the test sound helpers and attaches the panel to the top HUD; later calls reuse the
            // same view.
            if (myView == null) {
                myView = createView();
				mySoundPool = new RsSoundPool(myApp.getSoundManager());
                screen.getTopHud().addChild(myView);
            }
			myView.setVisible(true);
        } else if(myView != null) {
			myView.setVisible(false);
			screen.invalidate();
		}
    }

    /**
     * The button event is forwarded to the main thread before the dialog is opened, since it
     * builds Android views.
     */
    private EventListener onMenuAction = new EventListener() {
        @Override
        public void onEvent(Event event) {
            RsSystemContext.geti().mainThreadController.queueEvent(new Runnable() {
                @Override
                public void run() {
                    openDebugActionsDialog();
                }
            });
        }
    };

    /**
     * Starts the tutorial swipe only when the app has a tutorial atlas task.
     */
    private EventListener onTutorialAction = new EventListener() {
        @Override
        public void onEvent(Event event) {
            if (myApp.tutorialAtlasTask != null) {
                myApp.getController().requestTutorialTimeSwipeController().start();
            }
        }
    };

	private EventListener onGarbageCollectorAction = new EventListener() {
		@Override
		public void onEvent(Event event) {
			D.p("Before System.gc()");
			System.gc();
		}
	};

    /**
     * Like the menu button, this moves to the main thread because it builds an Android dialog.
     */
    private EventListener onPrecipitationAction = new EventListener() {
        @Override
        public void onEvent(Event event) {
            RsSystemContext.geti().mainThreadController.queueEvent(new Runnable() {
                @Override
                public void run() {
                    openPrecipitationDialog();
                }
            });
        }
    };
	
	/**
	 * Sends a named special event to the stage's landscape; the effect is decided by the
	 * landscape.
	 */
	private EventListener onAAction = new EventListener() {
		@Override
		public void onEvent(Event event) {
			myApp.getView().screen.yostage.getLandscape().specialEvent("spawnAirplane");
		}
	};

	/**
	 * Toggles whether the time bar's weather layer shows all its icons; each press flips the
	 * current state.
	 */
	private EventListener onBAction = new EventListener() {
		@Override
		public void onEvent(Event e) {
			WeatherLayer layer = myApp.getView().screen.getTimeBarController().getView().getWeatherLayer();
			layer.setDebugShowAllIcons(!layer.isDebugShowAllIcons());
			RsSystemContext.geti().mainThreadController.queueEvent(new Runnable() {
				@Override
				public void run() {
				}
			});

		}
	};

	/**
	 * The q, w, e and r buttons each send their own single letter to the landscape as a special
	 * event.
	 */
	private EventListener onQAction = new EventListener() {
		@Override
		public void onEvent(Event event) {

			myApp.getView().screen.yostage.getLandscape().specialEvent("q");
		}
	};

	private EventListener onWAction = new EventListener() {
		@Override
		public void onEvent(Event event) {

			myApp.getView().screen.yostage.getLandscape().specialEvent("w");
		}
	};

	private EventListener onEAction = new EventListener() {
		@Override
		public void onEvent(Event event) {

			myApp.getView().screen.yostage.getLandscape().specialEvent("e");
		}
	};

	private EventListener onRAction = new EventListener() {
		@Override
		public void onEvent(Event event) {

			myApp.getView().screen.yostage.getLandscape().specialEvent("r");
		}
	};

	/**
	 * Starts the alarm program on the main thread with the app's sound manager.
	 */
	private void testAlarmProgram() {
		RsSystemContext.geti().mainThreadController.queueEvent(new Runnable() {
			@Override
			public void run()  {
				new VillageAlarmProgram(myApp.getSoundManager()).start();
			}
		});
	}

	/**
	 * Picks a random rooster sample number from RandomUtil.rangeInt(1,3), zero-pads it into the
	 * name, and plays that sample once at full volume with a random stereo pan between -1 and 1.
	 * mySoundPool must already exist, which happens only after the panel was first shown.
	 */
	private void testSound() {
		String n = StringUtil.zeroPad(RandomUtil.rangeInt(1,3));
		String soundPath = "rooster-"+n;
		String soundPath1 = "yolib/" + soundPath;
		float pan = RandomUtil.range2(-1f, 1f);
		RsSoundPool.Sound sound = mySoundPool.requestSound(soundPath1);
		sound.loop = 0;
		sound.pan = pan;
		sound.volume = 1f;
		sound.start();
	}
	
	/**
	 * Plays one sound from the yolib folder once, centred, at the given volume; it needs the sound
	 * pool just as testSound does.
	 */
	private void testPoolSound(String name, float volume) {
		String path = "yolib/" + name;
		RsSoundPool.Sound sound = mySoundPool.requestSound(path);
		sound.loop = 0;
		sound.pan = 0;
		sound.volume = volume;
		sound.start();
	}

	/**
	 * Creates a new media player for the rain sound on each call and stores it in myMediaPlayer,
	 * replacing any earlier reference.
	 */
	private void testSound2(float volume) {
		myMediaPlayer = new RsMediaPlayer(myApp.getSoundManager(), "yolib/rain_universal.ogg");
		myMediaPlayer.setVolume(volume);
		myMediaPlayer.setPan(0);
		myMediaPlayer.setPlay(true);
		myMediaPlayer.run(true);
	}
	
    /**
     * Builds the horizontal button row. The order here is the order on screen, and each button is
     * initialised and gets its label and listener before it is added.
     */
    private RsFlowContainer createView(){
        RsFlowContainer panel = null;
        float scale = myApp.getView().getStage().getUiManager().dpiScale;

        RsButton button = null;
        HorizontalLayout horizontalLayout = new HorizontalLayout();
        // The gap works out to ten scaled units: with a dpiScale of 2, 2 * 20 / 2 gives 20.
        horizontalLayout.setGap(scale *20 / 2);
        panel = new RsFlowContainer(horizontalLayout);
        panel.name = "Debug Panel";

        button = new RsButton();
        button.init();
        button.requestLabel().setText("M");
        button.requestLabel().align = 1;
        button.onAction.add(onMenuAction);
        panel.addChild(button);

        button = new RsButton();
        button.init();
        button.requestLabel().setText("Tu");
        button.requestLabel().align = 1;
        button.onAction.add(onTutorialAction);
        panel.addChild(button);

        button = new RsButton();
        button.init();
        button.requestLabel().setText("GC");
        button.requestLabel().align = 1;
        button.onAction.add(onGarbageCollectorAction);
        panel.addChild(button);

        button = new RsButton();
        button.init();
        button.requestLabel().setText("pr");
        button.requestLabel().align = 1;
        button.onAction.add(onPrecipitationAction);
        panel.addChild(button);

		button = new RsButton();
		button.init();
		button.requestLabel().setText("a");
		button.requestLabel().align = 1;
		button.onAction.add(onAAction);
		panel.addChild(button);

		button = new RsButton();
		button.init();
		button.requestLabel().setText("b");
		button.requestLabel().align = 1;
		button.onAction.add(onBAction);
		panel.addChild(button);

		button = new RsButton();
		button.init();
		button.requestLabel().setText("q");
		button.requestLabel().align = 1;
		button.onAction.add(onQAction);
		panel.addChild(button);

		button = new RsButton();
		button.init();
		button.requestLabel().setText("w");
		button.requestLabel().align = 1;
		button.onAction.add(onWAction);
		panel.addChild(button);
		
		button = new RsButton();
		button.init();
		button.requestLabel().setText("e");
		button.requestLabel().align = 1;
		button.onAction.add(onEAction);
		panel.addChild(button);
		
		button = new RsButton();
		button.init();
		button.requestLabel().setText("r");
		button.requestLabel().align = 1;
		button.onAction.add(onRAction);
		panel.addChild(button);

        return panel;
    }
	
	/**
	 * The dialog is built once and cached; later calls show the same instance.
	 */
	public void openDebugActionsDialog() {

		if (myDebugActionsDialog == null) {

			Context context = myApp.getContext();

			LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = li.inflate(R.layout.debug_list_layout, null);
			final ListView list = (ListView) view.findViewById(R.id.debug_list);
			list.setAdapter(new DummyAdapter(context, R.layout.dummy_list_item, R.id.dummy_list_item, new DummyAdapter.Item[] {
					new DummyAdapter.Item("Dump Sprite Tree", "dumpSpriteTree"),
					new DummyAdapter.Item("Dump memory", "dumpMemory")
			}));

			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
					// Items are matched by their id string, not by position, so reordering the
					// item array keeps each action tied to its entry.
					DummyAdapter.Item item = (DummyAdapter.Item) list.getAdapter().getItem(i);
					String id = item.id;
					if (id.equals("dumpSpriteTree")) {
						dumpSpriteTree();
					}
					else if (id.equals("dumpMemory")) {
						dumpMemory();
					}
				}

				private void dumpSpriteTree() {
					// The stage is read inside a runnable queued onto the GL thread, and the
					// formatted tree is printed through D.p.
					myApp.glThreadController.queueEvent(new Runnable() {
						@Override
						public void run() {
							String s = DisplayTrace.format(myApp.getView().getStage());
							D.p(s);
						}
					});
				}

                // Requests a collection first, then logs the max heap, the total heap and their
                // difference, each in whole megabytes (bytes divided by 1048576).
                private void dumpMemory() {
					System.gc();
					D.p("Available: " + Runtime.getRuntime().maxMemory() / 1048576L + "MB" + "\n\tConsumed: " + Runtime.getRuntime().totalMemory() / 1048576L + "MB" + "\n\tFree: " + ( Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory()) / 1048576L + "MB");
                }
			});

			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setView(view);
			myDebugActionsDialog = builder.create();
		}

		myDebugActionsDialog.show();
	}

    /**
     * Unlike the actions dialog, this one is built anew on every call.
     */
    public void openPrecipitationDialog() {

        Context context = myApp.getContext();

        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = li.inflate(R.layout.debug_list_layout, null);
        final ListView list = (ListView) view.findViewById(R.id.debug_list);
        list.setAdapter(new DummyAdapter(context, R.layout.dummy_list_item, R.id.dummy_list_item, new DummyAdapter.Item[] {
                new DummyAdapter.Item("default", "default"),
                new DummyAdapter.Item("light", "light"),
                new DummyAdapter.Item("regular", "regular"),
                new DummyAdapter.Item("heavy", "heavy")
        }));

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                DummyAdapter.Item item = (DummyAdapter.Item) list.getAdapter().getItem(i);
                String id = item.id;
                AppModel appModel = myApp.getModel();
                MomentModel momentModel = appModel.getMomentModel();
                MomentWeatherController wc = momentModel.weatherController;
                // Edits the precipitation of the weather controller's debug weather in place, then
                // invalidates the controller so the change is picked up.
                Precipitation p = wc.getDebugWeather().sky.precipitation;
                // Picking "default" marks precipitation as not provided and leaves mode and
                // intensity as they were. Any other item clears the error and sets snow at that
                // intensity: picking "heavy" gives mode snow and intensity heavy.
                boolean isDefault = RsUtil.equal(id, "default");
                p.error = isDefault ? "notProvided" : null;
                if (!isDefault) {
                    p.mode = "snow";
                    p.intensity = id;
                }
                wc.invalidate();
                }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view);
        AlertDialog dialog = builder.create();


        dialog.show();
    }

	/**
	 * Holds the last applied promo mode state, so updateVirtualReality can skip repeated calls
	 * with the same value.
	 */
	private boolean myIsVirtualReality = false;

	private void updateVirtualReality(boolean isOn) {
		if (myIsVirtualReality == isOn) return;
		myIsVirtualReality = isOn;

		AppModel appModel = myApp.getModel();

		Location location = appModel.getLocation();
        MomentModel momentModel = appModel.getMomentModel();
		float timeZone = momentModel.moment.getTimeZone();
		// Turning the mode off undoes every override set below (the debug GMT, the season and both
		// debug weather sources), returns the moment to live time and reapplies the model.
		if (isOn == false) {
			TimeUtil.setDebugGmt(null);
			momentModel.moment.goLive();
            momentModel.moment.invalidateAll();
			momentModel.day.setDebugSeasonId(null);
			location.weather.current.metar.setDebugJson(null);
			location.weather.forecast.setDebugJson(null);
			momentModel.invalidateAll();
			momentModel.apply();
			return;
		}

		// Fixed local time for promo shots, shifted to GMT by the location's time zone
		Date debugGmt = TimeUtil.clone(new Date(114, 3, 15, 7, 20, 0));
		// The time zone is cast to int, so only whole hours are subtracted: with timeZone 3 the
		// local 7:20 becomes 4:20 GMT, and a zone of 5.5 subtracts only 5.
		debugGmt.setHours(debugGmt.getHours() - (int) timeZone);
		TimeUtil.setDebugGmt(debugGmt);
		D.p("TimeUtil.debugGmt=" + debugGmt + ", timeZone=" + timeZone);
		// Forces the summer season together with the fixed time, so the scene does not depend on
		// the location's real season.
		momentModel.day.setDebugSeasonId(SeasonMap.SEASON_SUMMER);
		momentModel.moment.invalidateAll();
        momentModel.moment.apply();

		// Current weather start times are shifted relative to this moment, while forecast ones are
		// shifted by the time zone instead.
		Date now = TimeUtil.createGmt();

		if (myCurrentWeatherForPromoJson == null) {
			try {
				myCurrentWeatherForPromoJson = JsonUtil.loadFromAssets("weather/currentForPromo.js");
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
			// If the asset failed to load, enabling stops here with the state flag already set.
			// Time and season stay overridden, but no debug weather is applied until the mode is
			// turned off and on again.
			if (myCurrentWeatherForPromoJson == null) return;
			DebugWeatherUtil.adjustCurrentDomStartTime(myCurrentWeatherForPromoJson, now);
		}
		
		location.weather.current.metar.setDebugJson(myCurrentWeatherForPromoJson);

		if (myForecastForPromoJson == null) {
			try {
				myForecastForPromoJson = JsonUtil.loadFromAssets("weather/forecastForPromo.js");
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
			// On failure here the current weather override is already in place, and the model is
			// not reapplied.
			if (myForecastForPromoJson == null) return;
			DebugWeatherUtil.adjustForecastDomStartTime(myForecastForPromoJson, timeZone);
		}

		location.weather.forecast.setDebugJson(myForecastForPromoJson);
		// Invalidates and reapplies the whole moment model so the new weather overrides take
		// effect.
		momentModel.invalidateAll();
        momentModel.apply();

	}

    /**
     * Returns null until the panel has first been made visible.
     */
    public RsFlowContainer getView() {
        return myView;
    }
}
