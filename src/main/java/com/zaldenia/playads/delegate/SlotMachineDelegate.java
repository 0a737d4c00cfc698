/*
 * Runs a three-reel slot machine screen. The reels cycle through the promoted games plus three
 * bundled images, and the store page for a game opens when all reels stop on the target element.
 * onCreate wires the views and builds the element list, then after a 500 ms delay attaches the
 * wheel adapters and resets the reels. The shuffle button starts a background lights thread and
 * scrolls all three wheels, forcing a landing on the target with a chance that rises on each
 * attempt. Scroll and change listeners call updateStatus, which reads the shared flags
 * wheelsFirstShow, wheelsScrolling and wheelWin to pick the status text, toggle the button or
 * schedule the win. Sizes scale from a 320x480 base by density and screen ratio, with
 * per-resolution adjustments.
 */
package com.zaldenia.playads.delegate;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaldenia.playads.api.PlayAdsType;
import com.zaldenia.playads.deprecated.ScreenUtilDeprecated;
import com.zaldenia.playads.http.image.ImageFetchListenerAdapter;
import com.zaldenia.playads.model.Promo;
import com.zaldenia.playads.model.settings.Settings;
import com.zaldenia.playads.ui.widget.wheel.OnWheelChangedListener;
import com.zaldenia.playads.ui.widget.wheel.OnWheelScrollListener;
import com.zaldenia.playads.ui.widget.wheel.WheelView;
import com.zaldenia.playads.ui.widget.wheel.adapter.AbstractWheelAdapter;
import com.zaldenia.playads.util.Res;
import com.zaldenia.playads.util.ScreenUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.droidparts.util.L;

public class SlotMachineDelegate extends AbstractDelegate {
    private static final int BUTTON_WIDTH_BASE = 100;
    private static final int MARGIN_BASE = 10;
    private static final int SCREEN_HEIGHT_BASE = 480;
    private static final int SCREEN_WIDTH_BASE = 320;
    private static final int LIGHTS_MARGIN_BASE = 10;
    private static final int STATUS_MARGIN_TOP_BASE = 50;
    private static final int BUTTON_MARGIN_BASE = 30;
    /**
     * Milliseconds between entering the won state and the runnable that opens the store, passed to
     * mHandler.postDelayed in updateStatus.
     */
    private static final int WIN_STATE_DURATION = 2000;
    /**
     * First-attempt threshold for randomWin, which wins when a roll in 1..100 is below it: 32 of
     * 100 rolls here, 65 on attempt two and 98 from attempt three on.
     */
    private static final int WIN_PROBABILITY_MIN = 33;

    private final List<Promo> games;
    private boolean wheelsScrolling = false;
    private boolean wheelsFirstShow = false;
    private boolean wheelWin = false;

    /**
     * Incremented once per shuffleWheels call and read only by randomWin to pick the threshold.
     */
    private int shuffleAttempt;
    private int winGameIndex; // index of the element all wheels must stop on to win

    private TextView statusText;
    private LinearLayout statusPanel;
    private Button shuffleButton;
    private WheelView wheel1, wheel2, wheel3;

    /**
     * Games in list order followed by the three bundled images. Each SlotMachineAdapter
     * constructor reorders this same list in place, so all three wheels see one shared order and
     * an index names the same element on every wheel.
     */
    private ArrayList<WheelElement> mWheelElements;

    /**
     * Eight bulbs found by the ids slot_light_0 to slot_light_7.
     */
    private ImageView[] mLightViews;

    /**
     * One task object reused across starts, while a new Thread is made on every start.
     */
    private LightsTask lightsTask;
    private Thread lightsThread;

    /**
     * Flipped on every updateLights call; in win mode all bulbs take this value, so they blink
     * together.
     */
    private boolean lightsWinBlinkState;

    // Scrolling flag
    OnWheelScrollListener scrolledListener = new OnWheelScrollListener() {
        // Clearing wheelsFirstShow here makes every later updateStatus use the spinning or result
        // branches instead of the first prompt.
        public void onScrollingStarted(WheelView wheel) {
            wheelsScrolling = true;
            wheelsFirstShow = false;
            wheel.setScrollFinished(false);
            updateStatus();
        }

        // Each wheel reports separately, and the durations differ (3000, 3500, 4000 ms). The
        // result is judged only once all three flags are set, so isWin sees the final positions.
        public void onScrollingFinished(WheelView wheel) {
            wheel.setScrollFinished(true);

            if(wheel1.isScrollFinished() && wheel2.isScrollFinished() && wheel3.isScrollFinished()) {
                wheelsScrolling = false;
                updateStatus();
            }
        }
    };

    // Wheel changed listener
    private OnWheelChangedListener changedListener = new OnWheelChangedListener() {
        // Runs on every item change; while wheelsScrolling is set this only refreshes the spinning
        // text, and while wheelWin is set it does nothing.
        public void onChanged(WheelView wheel, int oldValue, int newValue) {
            updateStatus();
        }
    };


    /**
     * The games list is kept by reference and read once in onCreate to build the wheel elements.
     */
    public SlotMachineDelegate(Activity activity,  Settings settings, List<Promo> games) {
        super(activity, settings);
        this.games = games;
    }

    @Override
    protected PlayAdsType getType() {
        return PlayAdsType.SLOT_MACHINE;
    }

    @Override
    protected String getContentViewLayoutName() {
        return "al_activity_slot_machine";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A value of 0 means no tint; otherwise the background is filtered with OVERLAY on API 11
        // and up, or MULTIPLY on older versions.
        int backgroundColor = settings.colors.slotMachineBackgroundColor;
        if (backgroundColor != 0) {
            PorterDuff.Mode mode = Build.VERSION.SDK_INT >= 11 ? PorterDuff.Mode.OVERLAY : PorterDuff.Mode.MULTIPLY;
            getContentView().getBackground().setColorFilter(backgroundColor, mode);
        }

        wheel1 = (WheelView)findViewById("slot_1");
        wheel2 = (WheelView)findViewById("slot_2");
        wheel3 = (WheelView)findViewById("slot_3");

        shuffleButton = (Button)findViewById("btn_shuffle");
        // Sizes and colors the button before the click listener is attached.
        uglyShuffleBtnHack();
        shuffleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Lights start first so the fast scrolling blink is running while the wheels move;
                // the button stays disabled until updateStatus re-enables it.
                startLightsTask();
                shuffleWheels(false);
                setButtonEnabled(false);
            }
        });

        // Makes the first updateStatus show the spin prompt with the button enabled.
        wheelsFirstShow = true;

        // With 4 games this gives 7 elements, games at 0..3 and the bundled images at 4..6, before
        // the adapters shuffle them.
        mWheelElements = new ArrayList<WheelElement>();
        for (Promo g : games) {
            mWheelElements.add(new WheelElement(g));
        }
        addDummyElements();


        initLightViews();

        // init adapters
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                initWheelsData();
                updateStatus(); // run updateStatus() after this update
                resetWheels(); // run resetWheels() after update status
            }
        }, 500);
    }

    /**
     * While disabled the label becomes "..."; enabling restores the configured label.
     */
    private void setButtonEnabled(boolean enabled) {
        shuffleButton.setEnabled(enabled);
        if (enabled) {
            shuffleButton.setText(settings.strings.slotMachineButton);
        } else {
            shuffleButton.setText("...");
        }
    }

    // attach adapters and listeners to all wheels
    private void initWheelsData() {
        L.d("initWheelsAdapterWithData()...");
        initWheelData(wheel1, 0);
        initWheelData(wheel2, mWheelElements.size()/2);
        initWheelData(wheel3, mWheelElements.size() - 1);
    }

    /**
     * Swaps the base by orientation, so in landscape the screen width is divided by 480 rather
     * than 320.
     */
    private int getChangedScreenBaseWidth() {
        int screenBaseWidth;

        if (ScreenUtil.isPortrait(act)) {
            screenBaseWidth = SCREEN_WIDTH_BASE;
        } else {
            // logic for landscape mode
            screenBaseWidth = SCREEN_HEIGHT_BASE; // because width is height in landscape mode
        }

        return screenBaseWidth;
    }

    private int getChangedScreenBaseHeight() {
        int screenBaseHeight;

        if (ScreenUtil.isPortrait(act)) {
            screenBaseHeight = SCREEN_HEIGHT_BASE;
        } else {
            // logic for landscape mode
            screenBaseHeight = SCREEN_WIDTH_BASE; // because height is width in landscape mode
        }

        return screenBaseHeight;
    }

    @Override
    public void onStop() {
        // Ends the lights loop and posts a pass that turns every bulb off.
        super.onStop();

        stopLightsTask();
    }

    private void updateStatusPanelLayout() {
        // Dividing by 160, the Android baseline density, gives a scale factor, for example 1.5 at
        // 240.
        float density = ScreenUtil.getScreenDensity(act)/ 160f;
        // In portrait, an 800 px high screen gives 800/480 = 1.667; with density 1.5 the default
        // top margin below is 50*2*1.5*1.667 = 250 px.
        float heightUnitRatio = ScreenUtil.getScreenHeight(act) / (float)getChangedScreenBaseHeight();

        // The panel is looked up once and cached, but its layout params are rebuilt on every
        // status change.
        if (statusPanel == null) {
            statusPanel = (LinearLayout)act.findViewById(Res.id(act, "slots_info_layout"));
        }

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        int multiplier = 1;

        if (ScreenUtil.isPortrait(act)) {
            int marginTop = (int)(STATUS_MARGIN_TOP_BASE * 2 * density * heightUnitRatio);

            if (ScreenUtilDeprecated.is720x1280Fix(act) || ScreenUtilDeprecated.is720x1184Fix(act)) {
                marginTop = marginTop / 2;
            }
            else if (ScreenUtilDeprecated.is1080x1920Fix(act)) {
                marginTop = marginTop / 4;
            }
            else if (ScreenUtilDeprecated.is768x1196Fix(act)) {
                marginTop = marginTop / 2;
            }

            params.setMargins(0, marginTop, 0, 0);
        }
        else {
            // Extra-large landscape displays double the base margin.
            if (ScreenUtilDeprecated.isDisplayXLarge(act)) {
                multiplier = 2;
            }

            // default margin top for other screens
            int marginTop = (int)(multiplier * STATUS_MARGIN_TOP_BASE * density * heightUnitRatio);

            if (ScreenUtilDeprecated.is720x1280Fix(act) || ScreenUtilDeprecated.is720x1184Fix(act)
                    || ScreenUtilDeprecated.is1080x1920Fix(act) || ScreenUtilDeprecated.is768x1196Fix(act)) {

                // These resolutions use a base of 25 instead of 50, keeping the xlarge multiplier.
                marginTop = (int)(multiplier * 25 * density * heightUnitRatio);
            }

            params.setMargins(0, marginTop, 0, 0);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        }

        statusPanel.setLayoutParams(params);


        // The text view is found and styled only once. Its width is 0 with a weight, so the
        // LinearLayout sizes it by the weight, 0.85 in portrait and 0.75 in landscape.
        if (statusText == null) {
            statusText = (TextView)act.findViewById(Res.id(act, "slots_info_bar"));

            statusText.setTypeface(ScreenUtilDeprecated.getTypefaceFromRes(act, Res.raw(act, "al_arcade")));
            statusText.setTextSize(40);
            statusText.setTextColor(settings.colors.slotMachineTextColor);

            LinearLayout.LayoutParams statusTextParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
            statusTextParams.weight = ScreenUtil.isPortrait(act) ? 0.85f : 0.75f;
            statusText.setLayoutParams(statusTextParams);
        }
    }

    /**
     * statusText is assigned inside updateStatusPanelLayout, so the layout call must come first or
     * the first setText would find it null.
     */
    private void setStatusText(String text) {
        updateStatusPanelLayout();
        statusText.setText(text);
    }

    /**
     * Branch order matters. During the win hold wheelWin blocks every listener call from
     * overwriting the won text, and the first-show prompt wins over the spinning state.
     */
    private void updateStatus() {
        if (wheelWin) {
            return;
        }

        if (wheelsFirstShow) {
            setStatusText(settings.strings.slotMachineSpinPrompt);
            setButtonEnabled(true);
        } else if (wheelsScrolling) {
            wheelWin = false;

            setStatusText(settings.strings.slotMachineSpinning);
            setButtonEnabled(false);
        } else if (!wheelWin) {
            if (isWin()) {
                // Stopping on a bundled image counts as a miss. The target moves to the next game
                // and the player may spin again.
                if (mWheelElements.get(winGameIndex).isNonGame()) {
                    incWinIndex();
                    setStatusText(settings.strings.slotMachineAgain);
                    setButtonEnabled(true);

                } else {
                    wheelWin = true;
                    setStatusText(settings.strings.slotMachineWon);

                    // After the hold this opens the store, moves the target, clears the flag and
                    // re-runs updateStatus. The reels no longer match the new target, so it falls
                    // into the last branch, shows the again text and enables the button.
                    Runnable onWinRunnable = new Runnable() {
                        public void run() {
                            showInPlayStore(mWheelElements.get(winGameIndex).game);

                            incWinIndex();
                            wheelWin = false;
                            updateStatus();
                        }
                    };

                    setButtonEnabled(false);
                    // This holds the won state before the store opens.
                    mHandler.postDelayed(onWinRunnable, WIN_STATE_DURATION);
                }
            } else {
                setStatusText(settings.strings.slotMachineAgain);
                setButtonEnabled(true);

            }
        }
    }

    /**
     * Wraps past the end: with 7 elements, index 6 becomes 7, which is above 6, so 7 % 7 gives 0.
     */
    private int nextWheelArrayPositionIndex(int i) {
        if (++i > mWheelElements.size() - 1) {
            return i % mWheelElements.size();
        } else {
            return i;
        }
    }

    /**
     * incWinIndex and checkWinIndexForNonGameElements call each other until the target is a game
     * element. The recursion ends only at a game, so the list must hold at least one.
     */
    private void incWinIndex() {
        winGameIndex = nextWheelArrayPositionIndex(winGameIndex);

        checkWinIndexForNonGameElements();
    }

    private void checkWinIndexForNonGameElements() {
        if (mWheelElements.get(winGameIndex).isNonGame()) {
            incWinIndex();
        }
    }

    /**
     * inScaled false decodes the images at their resource pixel size without density scaling, in
     * the smaller ARGB_4444 format with dithering.
     */
    private void addDummyElements() {
        BitmapFactory.Options options = new BitmapFactory.Options();

        options.inDither = true;
        options.inPreferredConfig   = Bitmap.Config.ARGB_4444;
        options.inScaled = false;

        mWheelElements.add(new WheelElement(BitmapFactory.decodeResource(act.getResources(), Res.drawable(act, "al_slots_banana"), options)));
        mWheelElements.add(new WheelElement(BitmapFactory.decodeResource(act.getResources(), Res.drawable(act, "al_slots_cherry"), options)));
        mWheelElements.add(new WheelElement(BitmapFactory.decodeResource(act.getResources(), Res.drawable(act, "al_slots_seven"), options)));
    }

    /**
     * Each wheel gets its own adapter over the shared list. Every constructor shuffles that list
     * again, so after the three calls all wheels show the order left by the last shuffle.
     */
    private void initWheelData(WheelView wheel, int currentItem) {
        wheel.setViewAdapter(new SlotMachineAdapter(act, mWheelElements));
        wheel.setCurrentItem(currentItem);
        wheel.addChangingListener(changedListener);
        wheel.addScrollingListener(scrolledListener);
        wheel.setCyclic(true);
        wheel.setEnabled(false);
    }

    /**
     * The target is normalized first, because winGameIndex starts at 0 and that slot may hold a
     * bundled image after shuffling.
     */
    private void shuffleWheel(WheelView wheel, boolean noAnim, int duration, boolean rndWin) {
        checkWinIndexForNonGameElements();

        // On a forced win, current + steps = winGameIndex - 50*size, a whole number of turns from
        // the target. With 7 elements, current 3 and target 5, steps = -350-3+5 = -348. Otherwise
        // steps fall at random in -350..-301, and a match can still happen by chance.
        int rndSteps = rndWin && !noAnim ? mWheelElements.size() * -50 - wheel.getCurrentItem() + winGameIndex : (int)(Math.random() * 50) - (50 * 7);

        wheel.scroll(rndSteps, duration);
    }

    private boolean randomWin() {
        boolean win = true;
        Random r = new Random();
        int rv = r.nextInt(100) + 1;
        int threshold;

        if (shuffleAttempt == 1) {
            threshold = WIN_PROBABILITY_MIN;
        } else if (shuffleAttempt == 2) {
            threshold = 66;
        } else {
            // for 3 and more attempts
            threshold = 99;
        }

        L.d("Attempt: " + shuffleAttempt);
        L.d("Threshold: " + threshold);
        L.d("Random: " + rv);

        // The roll is 1..100, so with threshold 33 a roll of 1..32 wins and 33..100 loses.
        win = rv >= threshold ? false : true;

        return win;
    }

    private void shuffleWheels(boolean noAnim) {
        shuffleAttempt++;

        // One roll is shared by all three wheels, so either every wheel aims at the target or
        // every wheel lands at random.
        boolean rndWin = randomWin();
        shuffleWheel(wheel1, noAnim, 3000, rndWin);
        shuffleWheel(wheel2, noAnim, 3500, rndWin);
        shuffleWheel(wheel3, noAnim, 4000, rndWin);
    }

    // Ugly HACK for Shuffle button
    private void uglyShuffleBtnHack() {
        float density = ScreenUtil.getScreenDensity(act)/ 160f;
        float heightUnitRatio = ScreenUtil.getScreenHeight(act) / (float)getChangedScreenBaseHeight();

        boolean isPortrait = ScreenUtil.isPortrait(act);

        // Width is 100*density. Height stays -2 (WRAP_CONTENT) unless needChange, then 25*density.
        // At density 1.5 in the 480x800 landscape case it is 37 plus 12 = 49.
        boolean needChange = ScreenUtilDeprecated.is480x800Fix(act) || ScreenUtilDeprecated.is1080x1920Fix(act);

        int buttonWidth = (int)(BUTTON_WIDTH_BASE * density);
        // -2 keeps the default (wrap content) height
        int buttonHeight = (int)(needChange ? 25 * density : -2);

        if (ScreenUtilDeprecated.is480x800Fix(act) && !isPortrait) {
            buttonHeight += 8 * density;
        }

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(buttonWidth, buttonHeight);

        int currentMargin;

        // Fixed margins of 15 or 45 dp-scaled px replace the ratio-scaled 30 on these resolutions;
        // landscape halves them again for the listed ones below.
        if (needChange) {
            currentMargin = (int)(density * (ScreenUtilDeprecated.is1080x1920Fix(act) ? 45 : 15));
        }
        else {
            currentMargin = (int)(density * BUTTON_MARGIN_BASE * heightUnitRatio);
        }

        if (!isPortrait) {
            boolean needsHalfMargin = ScreenUtilDeprecated.is768x1196Fix(act) ||
                    ScreenUtilDeprecated.is720x1184Fix(act) ||
                    ScreenUtilDeprecated.is720x1280Fix(act) ||
                    ScreenUtilDeprecated.is1080x1920Fix(act);

            if (needsHalfMargin) {
                currentMargin = currentMargin / 2;
            }

        }

        params.setMargins(0, 0, 0, currentMargin);
        shuffleButton.setLayoutParams(params);

        shuffleButton.setBackgroundResource(Res.drawable(act, "al_slots_button_shape"));
        // The cast needs the shape resource to inflate as a GradientDrawable; its fill is then set
        // to the configured button color.
        GradientDrawable buttonShape =  (GradientDrawable)shuffleButton.getBackground();
        buttonShape.setColor(settings.colors.slotMachineButtonColor);


        if (needChange) {
            if (ScreenUtilDeprecated.is1080x1920Fix(act)) {

                // getTextSize returns pixels while setTextSize(float) reads sp, so the result
                // depends on density as well as on the divisor.
                shuffleButton.setTextSize(shuffleButton.getTextSize() / 4.5f);
            } else {

                shuffleButton.setTextSize(shuffleButton.getTextSize() / 2);
            }
        }
    }


    private void initLightViews() {
        boolean isPortrait = ScreenUtil.isPortrait(act);

        float density = ScreenUtil.getScreenDensity(act)/ 160f;
        // The cast to float keeps the fractional ratio, as in the height ratios used in the
        // margin code.
        float widthUnitRatio = ScreenUtil.getScreenWidth(act) / (float)getChangedScreenBaseWidth();

        // At density 2, side margins are 20 px and the bottom margin is 40 px.
        float normalMargin = LIGHTS_MARGIN_BASE  * density;
        int bottomMargin = (int)(normalMargin * 2);

        mLightViews = new ImageView[8];

        for (int i = 0; i < 8; i++) {
            int marginLeft = 0;
            int marginRight = 0;

            mLightViews[i] = (ImageView)act.findViewById(Res.id(act, "slot_light_" + i));
            mLightViews[i].setImageBitmap(BitmapFactory.decodeResource(act.getResources(), Res.drawable(act, "al_bulb_off")));

            // Side margins apply only above density 1 or in landscape. Bulbs 0..3 get a left
            // margin and 4..7 a right one, scaled in landscape by the width ratio.
            if(density > 1.0f || !isPortrait) {
                if (i < 4) {
                    marginLeft = isPortrait ? (int)normalMargin : (int)(normalMargin * widthUnitRatio);
                } else {
                    marginRight = isPortrait ? (int)normalMargin : (int)(normalMargin * widthUnitRatio);
                }
            }

            LinearLayout.LayoutParams templateParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            templateParams.setMargins(marginLeft, 0, marginRight, bottomMargin);
            mLightViews[i].setLayoutParams(templateParams);
            mLightViews[i].invalidate();
        }
    }

    private void updateLights(final boolean turnOff, final boolean win) {
        // Posted to the UI thread because LightsTask calls this from its own thread.
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                lightsWinBlinkState = !lightsWinBlinkState;

                for (int i = 0; i < 8; i++) {
                    // Off forces all bulbs dark, win gives all the blink state, otherwise each
                    // bulb draws its own 0..7 roll, so zero, one or several may light.
                    boolean lightOn = turnOff ? false : win ? lightsWinBlinkState : i == (int) (Math.random() * 8);
                    String lightName = lightOn ? "al_bulb_on" : "al_bulb_off";
                    mLightViews[i].setImageBitmap(BitmapFactory.decodeResource(act.getResources(), Res.drawable(act, lightName)));
                    mLightViews[i].invalidate();
                }
            }
        });
    }

    private void startLightsTask() {
        if (lightsTask == null) {
            lightsTask = new LightsTask();
        }

        // Repeated button presses while the loop runs start no extra thread.
        if (lightsTask.isRunning()) {
            return;
        }

        lightsTask.setRunning(true);
        lightsThread = new Thread(lightsTask);
        lightsThread.start();
    }

    private void stopLightsTask() {
        if (lightsTask != null) {
            // Clearing the flag ends the loop at its next check; the all-off pass is posted right
            // away.
            lightsTask.setRunning(false);
        }

        updateLights(true, false);
    }

    private void resetWheels() {
        // Same starting positions as initWheelsData, followed by the spin prompt and an enabled
        // button.
        wheel1.setCurrentItem(0);
        wheel2.setCurrentItem(mWheelElements.size()/2);
        wheel3.setCurrentItem(mWheelElements.size() - 1);

        setStatusText(settings.strings.slotMachineSpinPrompt);
        setButtonEnabled(true);
    }

    private boolean isWin() {
        // Comparing plain indices works because all adapters share one list order.
        return (wheel1.getCurrentItem() == winGameIndex && wheel2.getCurrentItem() == winGameIndex && wheel3.getCurrentItem() == winGameIndex);
    }

    /**
     * Busy loop that polls the clock. bRunning is volatile so a stop from the UI thread is seen.
     * time starts at 0, so the first pass updates at once. Intervals are 500 ms, 250 ms while
     * scrolling and 166 ms on a win.
     */
    class LightsTask implements Runnable {
        private static final int TIME_NORMAL = 500;
        private volatile boolean bRunning;
        private long time;
        private long threshold;

        public LightsTask() {}

        public void setRunning(boolean running) {
            bRunning = running;
        }

        public boolean isRunning() {
            return bRunning;
        }

        @Override
        public void run() {
            while(bRunning) {
                boolean win = isWin();
                threshold = TIME_NORMAL; //update every 500ms

                if (wheelsScrolling) {
                    threshold = TIME_NORMAL / 2; //update every 250ms (2x faster)
                } else if (win) {
                    threshold = TIME_NORMAL / 3; //blinking win is 3x faster
                }

                if(System.currentTimeMillis() - time >= threshold) {
                    time = System.currentTimeMillis();
                    updateLights(false, win);
                }
            }
        }
    }

    /**
     * A null game marks a bundled image, used by updateStatus and the win index to skip non-games.
     */
    class WheelElement {
        Promo game;
        Bitmap image;
        private ImageView iconTarget;

        public WheelElement(Bitmap dummy) {
            iconTarget = new ImageView(act);
            this.game = null;
            this.image = dummy;
        }

        /**
         * The icon is fetched into an off-screen ImageView; until the callback stores the bitmap,
         * image stays null and the adapter shows its placeholder.
         */
        public WheelElement(Promo game) {
            iconTarget = new ImageView(act);

            this.game = game;

            imageFetcher.attachRounded(game.getIconUrl(), iconTarget, new ImageFetchListenerAdapter() {
                @Override
                public void onFetchCompleted(ImageView v, String url, Bitmap bitmap) {
                    WheelElement.this.image = bitmap;
                }
            });
        }

        boolean isNonGame() {
            return game == null;
        }
    }

    /**
     * portrait is read once when the adapter is built, and every size below uses that value.
     */
    class SlotMachineAdapter extends AbstractWheelAdapter {
        private static final float IMAGE_WIDTH = 50;
        private static final float IMAGE_HEIGHT = 60;

        boolean portrait = ScreenUtil.isPortrait(act);
        private List<WheelElement> elements;
        private Bitmap placeholder;
        private Context context;

        /**
         * Portrait uses the 50 base minus 5, landscape the 60 base. With the 1.5 ratio in portrait
         * that gives 50/1.5-5 = 28.3.
         */
        private float getImageWidth() {
            float likelyRatio = 1.0f;

            if (ScreenUtilDeprecated.is720x1280Fix(act) || ScreenUtilDeprecated.is1080x1920Fix(act) || ScreenUtilDeprecated.is720x1184Fix(act)
                    || ScreenUtilDeprecated.is768x1196Fix(act)) {

                likelyRatio = 1.5f;

            }

            if (portrait) {
                return IMAGE_WIDTH / likelyRatio - 5;
            } else {
                return IMAGE_HEIGHT / likelyRatio;
            }

        }

        /**
         * Landscape swaps the bases. For example the 2.0 ratio in portrait gives 60/2 = 30.
         */
        private float getImageHeight() {
            float likelyRatio = 1.0f;

            if (ScreenUtilDeprecated.is720x1280Fix(act) || ScreenUtilDeprecated.is768x1196Fix(act) || ScreenUtilDeprecated.is720x1184Fix(act)) {
                likelyRatio = 1.5f;
            } else if (ScreenUtilDeprecated.is1080x1920Fix(act)) {
                likelyRatio = 2.0f;
            } else if (ScreenUtilDeprecated.is480x800Fix(act)) {
                likelyRatio = 1.1f;
            }

            if (portrait) {
                return IMAGE_HEIGHT / likelyRatio;
            } else {
                return IMAGE_WIDTH / likelyRatio;
            }
        }

        /**
         * Shuffles the caller's list in place instead of copying it, which reorders mWheelElements
         * for every wheel.
         */
        public SlotMachineAdapter(Context context, ArrayList<WheelElement> images) {
            Collections.shuffle(images);

            this.context = context;
            this.elements = images;
        }

        public int getItemsCount() {
            return elements.size();
        }

        public View getItem(int index, View cachedView, ViewGroup parent) {
            float density = ScreenUtil.getScreenDensity(act)/ 160f;
            // Density above 1 is softened to its midpoint with 1: 2 becomes 1.5 and 3 becomes 2.
            float ratioAll = density > 1.0f ? (density + 1) / 2 : density;
            float widthUnitRatio = ScreenUtil.getScreenWidth(act) / (float)getChangedScreenBaseWidth();
            float heightUnitRatio = ScreenUtil.getScreenHeight(act) / (float)getChangedScreenBaseHeight();
            // With no resolution adjustment, density 2 and a 640x960 portrait screen, the icon is
            // 45*1.5*2 = 135 by 60*1.5*2 = 180 px.
            float iconWidth = getImageWidth() * ratioAll * widthUnitRatio;
            float iconHeight = getImageHeight() * ratioAll * heightUnitRatio;
            LinearLayout.LayoutParams itemLayoutParams = new LinearLayout.LayoutParams((int) iconWidth, (int) iconHeight);

            ImageView imageView;
            // A recycled view is reused and only its params and bitmap are replaced.
            if (cachedView != null) {
                imageView = (ImageView) cachedView;
            } else {
                imageView = new ImageView(context);
            }

            itemLayoutParams.setMargins(0, portrait ? 0 : 5, 0, portrait ? 0 : 5);
            imageView.setLayoutParams(itemLayoutParams);

            WheelElement e = elements.get(index);
            // placeholder holds the last non-null bitmap this adapter drew, so an unfetched icon
            // shows a neighbor's image, or nothing before any icon has loaded.
            if (e.image != null) {
                imageView.setImageBitmap(e.image);
                placeholder = e.image;
            } else {
                // icon not fetched yet, reuse the last shown bitmap
                imageView.setImageBitmap(placeholder);
            }

            return imageView;
        }
    }


}
