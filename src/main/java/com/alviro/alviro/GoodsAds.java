/*
 * Shows ads to unlicensed installs and manages the lifetime licence, handing each decision and
 * lookup to the goods_ads Python module. start builds a hidden bottom bar and fetches the licence
 * state. If the install is unlicensed, loadBanner runs on the main handler: it asks the module for
 * a banner, downloads the image off the UI thread, reveals the bar and reposts itself. used counts
 * uses in shared preferences and now and then shows a full-screen ad with a skip countdown. The
 * shared state object holds the licensed flag; the bar, the full-screen ad and the sheet check it,
 * and the sheet's buy, restore and forget flows update it.
 */
package com.alviro.alviro;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.chaquo.python.Python;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Free-with-ads client for AlviRo, backed by the goods_ads Python module.
 *
 * <p>It provides:
 * <ul>
 *   <li>a banner pinned to the bottom of the app with a "remove ads" button;</li>
 *   <li>occasional full-screen ads with a short skip countdown;</li>
 *   <li>the licence sheet (buy, or restore by email code).</li>
 * </ul>
 *
 * <p>Every call into goods_ads.py runs on a single background thread so the
 * UI thread never waits on it.
 */
final class GoodsAds {
    private final Activity activity;
    private final View content;        // the app body view, padded to stay above the bar

    /**
     * Single worker thread: module calls and image downloads run one at a time in the order they
     * were submitted, so a slow request delays later ones rather than running alongside them.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());

    private FrameLayout bar;           // the bottom ad bar container
    private ImageView barImage;
    /**
     * Starts empty, so optBoolean("licensed") reads false until the first /goods/state reply
     * replaces it; a reply that fails to parse leaves the previous object in place.
     */
    private JSONObject state = new JSONObject();   // {"licensed": false, ...}
    /**
     * Last banner committed to the screen; its id is sent as exclude so the next request asks for
     * a different creative, and its click URL is opened when the bar image is tapped.
     */
    private JSONObject banner;         // the creative currently shown

    /**
     * Kept as one field so that removeCallbacks and postDelayed refer to the same Runnable
     * instance; a new method reference on each post could not be cancelled this way.
     */
    private final Runnable refresh = this::loadBanner;

    GoodsAds(Activity activity, View content) {
        this.activity = activity;
        this.content = content;
    }

    /** Call goods_ads.handle_json; on failure return an error JSON object. */
    private String py(String path, JSONObject body) {
        try {
            return Python.getInstance().getModule("goods_ads")
                    .callAttr("handle_json", path, body == null ? "{}" : body.toString())
                    .toString();
        } catch (Throwable t) {
            // Any throwable from the module call is turned into an error object; quote escapes the
            // message and String.valueOf turns a null message into the text null, so callers still
            // get parseable JSON.
            return "{\"ok\":false,\"error\":" + JSONObject.quote(String.valueOf(t.getMessage())) + "}";
        }
    }

    /**
     * Converts density-independent pixels to device pixels, truncating; for example 720 at density
     * 2.0 gives 1440.
     */
    private int dp(int v) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, v, activity.getResources().getDisplayMetrics());
    }

    private void open(String url) {
        // Only https URLs are opened; null, empty or other schemes are ignored, and a failure to
        // start an activity for the URL is swallowed by the catch.
        if (url == null || !url.startsWith("https://")) return;
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception ignored) {
        }
    }

    // -- Banner -------------------------------------------------------------

    /**
     * Build the bottom ad bar hidden and fetch the licence state. The banner
     * creative is loaded only once we know the install is unlicensed.
     */
    void start() {
        // Bar height is a quarter of the screen width, capped at 720dp wide.
        int bannerW = activity.getResources().getDisplayMetrics().widthPixels;
        // Example: a 1080 px wide phone at density 3 gives min(1080, 2160) / 4 = 270 px; a 2560 px
        // tablet at density 2 gives min(2560, 1440) / 4 = 360 px.
        int barH = Math.min(bannerW, dp(720)) / 4;
        bar = new FrameLayout(activity);
        bar.setBackgroundColor(Color.BLACK);
        // Created hidden; only showBar(true), after a banner image has downloaded, reveals it.
        bar.setVisibility(View.GONE);

        barImage = new ImageView(activity);
        barImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        barImage.setOnClickListener(v -> {
            if (banner != null) open(banner.optString("click"));
        });
        bar.addView(barImage, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        TextView label = new TextView(activity);
        label.setText("Ad");
        label.setTextColor(Color.WHITE);
        label.setTextSize(10f);
        label.setBackgroundColor(0x99000000);
        label.setPadding(dp(5), dp(1), dp(5), dp(1));
        // The label sizes to its text in the top-left corner over the image.
        FrameLayout.LayoutParams ll = new FrameLayout.LayoutParams(
                WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP | Gravity.START);
        ll.setMargins(dp(4), dp(3), 0, 0);
        bar.addView(label, ll);

        Button remove = new Button(activity);
        remove.setText("Remove ads");
        remove.setAllCaps(false);
        remove.setTextSize(11f);
        remove.setMinHeight(0);
        remove.setMinimumHeight(0);
        remove.setPadding(dp(8), dp(2), dp(8), dp(2));
        remove.setOnClickListener(v -> sheet());
        FrameLayout.LayoutParams rl = new FrameLayout.LayoutParams(
                WRAP_CONTENT, dp(30), Gravity.TOP | Gravity.END);
        rl.setMargins(0, dp(2), dp(4), 0);
        bar.addView(remove, rl);

        // addContentView lays the bar over the activity's existing layout at the bottom without
        // shrinking it, which is why showBar pads the content view instead.
        activity.addContentView(bar, new FrameLayout.LayoutParams(
                MATCH_PARENT, barH, Gravity.BOTTOM));
        // showBar casts this tag back to int, so showBar must not run before start has set it.
        bar.setTag(barH);   // remember the height for showBar

        io.execute(() -> {
            String st = py("/goods/state", null);
            main.post(() -> {
                try {
                    state = new JSONObject(st);
                } catch (Exception ignored) {
                }
                // When loadBanner runs at 1.5 s it removes every pending refresh, the 6 s post
                // included, and then schedules its own next run 45 s later.
                if (!state.optBoolean("licensed")) {
                    main.postDelayed(refresh, 1500);
                    main.postDelayed(refresh, 6000);
                }
            });
        });
    }

    /**
     * Bottom system-bar inset in pixels, or 0 while the view has no root insets yet, for example
     * before it is attached.
     */
    private int navBar() {
        WindowInsetsCompat in = ViewCompat.getRootWindowInsets(content);
        return in == null ? 0
                : in.getInsets(WindowInsetsCompat.Type.systemBars()).bottom;
    }

    /**
     * Lifts the bar above the navigation bar and sets the content's bottom padding to the inset
     * plus the bar height when shown, or just the inset when hidden, e.g. 48 + 270 = 318 px. The
     * padding is set absolutely, so repeated calls do not add up. It touches views, so it runs on
     * the main thread.
     */
    private void showBar(boolean show) {
        int inset = navBar();
        bar.setVisibility(show ? View.VISIBLE : View.GONE);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) bar.getLayoutParams();
        lp.bottomMargin = inset;
        bar.setLayoutParams(lp);

        // Keep the content above the bar instead of under it.
        int barH = (int) bar.getTag();
        content.setPadding(content.getPaddingLeft(), content.getPaddingTop(),
                content.getPaddingRight(), inset + (show ? barH : 0));
    }

    /** Load a banner other than the current one; reschedules itself every 45 s. */
    private void loadBanner() {
        // Clearing pending runs first keeps a direct call, such as the one from the sheet, from
        // stacking a second cycle on top of the scheduled one; licensed installs return here
        // without rescheduling, which ends the cycle, as does a destroyed activity, whose worker
        // thread is shut down with it.
        main.removeCallbacks(refresh);
        if (activity.isDestroyed()) {
            io.shutdown();
            return;
        }
        if (state.optBoolean("licensed")) {
            showBar(false);
            return;
        }
        io.execute(() -> {
            try {
                JSONObject req = new JSONObject()
                        .put("format", "phone_banner")
                        .put("exclude", banner == null ? "" : banner.optString("id"));
                JSONObject j = new JSONObject(py("/goods/ad", req));
                // The module can report the licence itself here; the bar is then hidden and
                // nothing is rescheduled for the next run to find.
                if (j.optBoolean("licensed")) {
                    state.put("licensed", true);
                    main.post(() -> showBar(false));
                    return;
                }
                JSONObject ad = j.optJSONObject("ad");
                // No ad, a failed download or any exception leaves the current banner and bar as
                // they were; the 45 s refresh tries again.
                if (ad == null) return;
                Bitmap bmp = fetch(ad.optString("url"));
                if (bmp != null) {
                    main.post(() -> {
                        banner = ad;   // commit only once the creative will show
                        barImage.setImageBitmap(bmp);
                        showBar(true);
                    });
                }
            } catch (Exception ignored) {
            }
        });
        // Scheduled right away, whether or not the background request succeeds.
        main.postDelayed(refresh, 45_000);
    }

    /**
     * Blocking download with 8 s connect and 12 s read timeouts, so it is called only from the
     * worker thread. It returns null on any exception, including a malformed or empty URL. It also
     * returns null when the bytes do not decode as an image.
     */
    private static Bitmap fetch(String url) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(8000);
            c.setReadTimeout(12000);
            try (InputStream is = c.getInputStream()) {
                return BitmapFactory.decodeStream(is);
            }
        } catch (Exception e) {
            return null;
        }
    }

    // -- Interstitial -------------------------------------------------------

    /**
     * Counts a use. Every fifth use, if at least four minutes have passed since
     * the last full-screen ad, asks the service for one and shows it.
     */
    void used() {
        if (state.optBoolean("licensed")) return;
        SharedPreferences sp =
                activity.getSharedPreferences("goods_ads", Activity.MODE_PRIVATE);
        // The counter is saved on every unlicensed use, even when no ad follows.
        int uses = sp.getInt("uses", 0) + 1;
        long lastFull = sp.getLong("last_full", 0);
        sp.edit().putInt("uses", uses).apply();
        // Example: at use 10 with the last full-screen ad 5 minutes ago (more than 240000 ms) an
        // ad is requested; 2 minutes ago it returns, and the next chance is use 15. lastFull
        // defaults to 0, so the first fifth use always passes the time check.
        if (uses % 5 != 0 || System.currentTimeMillis() - lastFull < 4 * 60_000) return;
        io.execute(() -> {
            try {
                JSONObject j = new JSONObject(py("/goods/full", null));
                JSONObject ad = j.optJSONObject("ad");
                if (ad == null) return;
                // Video ads are not downloaded here; VideoView streams the URL itself.
                boolean video = "video".equals(ad.optString("kind"));
                Bitmap still = video ? null : fetch(ad.optString("url"));
                // An image that failed to download is not shown, and no timestamp is written.
                if (still == null && !video) return;
                main.post(() -> {
                    // The timestamp is written only when an ad is about to be shown, so a failed
                    // request leaves the four-minute gap unstarted for the next fifth use.
                    sp.edit().putLong("last_full", System.currentTimeMillis()).apply();
                    full(ad, still);
                });
            } catch (Exception ignored) {
            }
        });
    }

    private void full(JSONObject ad, Bitmap still) {
        // Non-cancelable full-screen dialog: back does nothing, so the only way out is the skip
        // button once the countdown ends.
        Dialog d = new Dialog(activity,
                android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(Color.BLACK);

        boolean video = "video".equals(ad.optString("kind"));
        if (video) {
            VideoView vv = new VideoView(activity);
            vv.setVideoURI(Uri.parse(ad.optString("url")));
            vv.start();
            root.addView(vv, new FrameLayout.LayoutParams(
                    MATCH_PARENT, MATCH_PARENT, Gravity.CENTER));
        } else {
            ImageView iv = new ImageView(activity);
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            iv.setImageBitmap(still);
            root.addView(iv, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        }

        Button skip = new Button(activity);
        skip.setEnabled(false);
        skip.setAllCaps(false);
        FrameLayout.LayoutParams sl = new FrameLayout.LayoutParams(
                WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP | Gravity.END);
        sl.setMargins(0, dp(12), dp(12), 0);
        root.addView(skip, sl);

        Button more = new Button(activity);
        more.setAllCaps(false);
        String headline = ad.optString("headline");
        more.setText((headline.isEmpty() ? "Learn more" : headline) + " →");
        more.setOnClickListener(v -> open(ad.optString("click")));
        FrameLayout.LayoutParams ml = new FrameLayout.LayoutParams(
                MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM);
        ml.setMargins(dp(20), 0, dp(20), dp(22));
        root.addView(more, ml);

        d.setContentView(root);
        d.setCancelable(false);

        // A one-element array lets the anonymous Runnable change a captured local. For an image ad
        // the button shows 3, then 2 and 1 a second apart, and on the third tick turns into an
        // enabled Close; video counts down from 5.
        int[] left = {video ? 5 : 3};   // seconds until the ad can be closed
        skip.setText(String.valueOf(left[0]));
        Runnable tick = new Runnable() {
            @Override
            public void run() {
                left[0]--;
                if (left[0] <= 0) {
                    skip.setEnabled(true);
                    skip.setText(video ? "Skip ✕" : "Close ✕");
                } else {
                    skip.setText(String.valueOf(left[0]));
                    main.postDelayed(this, 1000);
                }
            }
        };
        main.postDelayed(tick, 1000);
        skip.setOnClickListener(v -> d.dismiss());
        d.show();
    }

    // -- Licence sheet ------------------------------------------------------

    private void sheet() {
        // Builds the sheet from the licensed flag as it stands when the sheet opens, with licensed
        // and unlicensed layouts sharing the heading, body, note and Close button.
        Dialog d = new Dialog(activity);
        LinearLayout col = new LinearLayout(activity);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(dp(20), dp(18), dp(20), dp(18));
        TextView head = new TextView(activity);
        head.setTextSize(19);
        TextView body = new TextView(activity);
        TextView note = new TextView(activity);
        note.setTextColor(0xffb91c1c);
        col.addView(head);
        col.addView(body);

        if (state.optBoolean("licensed")) {
            head.setText("✓ Licensed");
            body.setText("Ads are off for good. Thank you!\n" + state.optString("email"));
            Button forget = new Button(activity);
            forget.setText("Remove the license from this phone");
            // The result of the forget call is ignored; the flag is cleared locally and loadBanner
            // restarts the banner cycle.
            forget.setOnClickListener(v -> io.execute(() -> {
                py("/goods/forget", null);
                main.post(() -> {
                    try {
                        state.put("licensed", false);
                    } catch (Exception ignored) {
                    }
                    d.dismiss();
                    loadBanner();   // unlicensed again: show ads
                });
            }));
            col.addView(forget);
        } else {
            head.setText("Remove the ads, for good");
            // price_text is optional; when it is empty the parenthesised price is left out of the
            // text.
            String price = state.optString("price_text");
            body.setText("AlviRo is free with ads. A lifetime license"
                    + (price.isEmpty() ? "" : " (" + price + " once)")
                    + " removes them all, on this phone and any phone you change to. "
                    + "You pay with PayPal on shop.example; your statement shows "
                    + "PAYPAL *SELLERCO.");
            Button buy = new Button(activity);
            buy.setText("Buy the lifetime license");
            // buy_url comes from the state reply; an absent or non-https value makes open do
            // nothing.
            buy.setOnClickListener(v -> open(state.optString("buy_url")));
            col.addView(buy);

            TextView hint = new TextView(activity);
            hint.setText("\nAlready bought it? Changed phones? Enter the email you used; "
                    + "a 6-digit code is sent to it.");
            col.addView(hint);

            EditText email = new EditText(activity);
            email.setHint("you@example.com");
            email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            col.addView(email);

            Button send = new Button(activity);
            send.setText("Send me a code");
            col.addView(send);

            EditText code = new EditText(activity);
            code.setHint("123456");
            code.setInputType(InputType.TYPE_CLASS_NUMBER);
            // The code field and the verify button stay hidden until request_code reports ok.
            code.setVisibility(View.GONE);
            col.addView(code);

            Button verify = new Button(activity);
            verify.setText("Turn on my license");
            verify.setVisibility(View.GONE);
            col.addView(verify);

            send.setOnClickListener(v -> {
                note.setText("Sending…");
                // The email is read on the UI thread before the background request, since the view
                // must not be read from the worker.
                String e = email.getText().toString().trim();
                io.execute(() -> {
                    try {
                        JSONObject req = new JSONObject()
                                .put("action", "request_code").put("email", e);
                        JSONObject r = new JSONObject(py("/goods/license", req));
                        main.post(() -> {
                            if (r.optBoolean("ok")) {
                                note.setText("We sent a code to " + e);
                                code.setVisibility(View.VISIBLE);
                                verify.setVisibility(View.VISIBLE);
                            } else {
                                // Shows the module's error text, or this fallback when the reply
                                // has none, including when py returned its own error object.
                                note.setText(r.optString("error", "Could not send the code."));
                            }
                        });
                    } catch (Exception ex) {
                    }
                });
            });
            verify.setOnClickListener(v -> {
                note.setText("Checking…");
                String e = email.getText().toString().trim();
                String c = code.getText().toString().trim();
                io.execute(() -> {
                    try {
                        JSONObject req = new JSONObject()
                                .put("action", "verify").put("email", e).put("code", c);
                        JSONObject r = new JSONObject(py("/goods/license", req));
                        main.post(() -> {
                            // Both ok and licensed must be true; any other reply leaves the sheet
                            // open with the error note.
                            if (r.optBoolean("ok") && r.optBoolean("licensed")) {
                                try {
                                    // Records the licence and email for later sheets; the next
                                    // scheduled banner refresh sees licensed and stops
                                    // rescheduling.
                                    state.put("licensed", true).put("email", e);
                                } catch (Exception ignored) {
                                }
                                showBar(false);
                                d.dismiss();
                                Toast.makeText(activity,
                                        "Your lifetime license is on. Thank you!",
                                        Toast.LENGTH_LONG).show();
                            } else {
                                note.setText(r.optString("error", "That code did not work."));
                            }
                        });
                    } catch (Exception ex) {
                    }
                });
            });
        }
        col.addView(note);
        Button close = new Button(activity);
        close.setText("Close");
        close.setOnClickListener(v -> d.dismiss());
        col.addView(close);

        ScrollView sv = new ScrollView(activity);
        sv.addView(col);
        d.setContentView(sv);
        // getWindow can be null; otherwise the sheet is made full width with height wrapping its
        // content.
        if (d.getWindow() != null) {
            d.getWindow().setLayout(MATCH_PARENT, WRAP_CONTENT);
        }
        d.show();
    }

}
