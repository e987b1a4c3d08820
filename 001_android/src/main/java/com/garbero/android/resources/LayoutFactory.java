/*
 * Builds three Android screens in code rather than XML: a problem report, a login form and an
 * update notice, each returned as a fresh root LinearLayout on every call. Colors, drawables, view
 * ids and most texts are looked up by name through the ResourceManager passed in with the Context;
 * a few texts are literal placeholders. The private helpers id, string, color and drawable wrap
 * those lookups, and the lp overloads build LinearLayout parameters with optional weight and
 * margins. The three create methods share no state beyond the two fields, so they can be called in
 * any order.
 */
package com.garbero.android.resources;

import static android.view.ViewGroup.LayoutParams.FILL_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Package-private factory whose public methods each assemble a complete view tree from scratch;
 * nothing is cached, so two calls yield two independent trees.
 */
final class LayoutFactory {

    /**
     * Used as the constructing Context for every widget created below.
     */
    private Context context = null;
    
    /**
     * Source of every id, string, color and drawable; all lookups go through the small helpers
     * that follow.
     */
    private ResourceManager resMan = null;

    
    /**
     * Both arguments are checked up front so that later widget construction and resource lookups
     * cannot fail on a null field.
     */
    public LayoutFactory(Context context, ResourceManager resourceManager) {
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null");
        }
        if (resourceManager == null) {
            throw new IllegalArgumentException("Resource manager must not be null");
        }
        this.context = context;
        this.resMan = resourceManager;
    }

    /**
     * Every view id assigned below comes from here, keyed by a name string rather than a
     * compile-time resource constant.
     */
    private int id(String name) {
        return resMan.generateId(name);
    }
    
    
    private String string(String name) {
        return resMan.getString(name);
    }
    
    
    /**
     * Reads the raw value stored under type "color" and parses it with Color.parseColor, which
     * accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws IllegalArgumentException for a
     * string it cannot parse.
     */
    private int color(String name) {
        return Color.parseColor(resMan.getValue("color", name));
    }
    
    private Drawable drawable(String name) {
        return resMan.getDrawable(name);
    }
    
    /**
     * The lp overloads differ only in whether they add a weight, margins or both; a width or
     * height of 0 combined with a weight lets the LinearLayout share space out proportionally.
     */
    private LinearLayout.LayoutParams lp(int width, int height) {
        return new LinearLayout.LayoutParams(width, height);
    }
    
    private LinearLayout.LayoutParams lp(int width, int height, float weight) {
        return new LinearLayout.LayoutParams(width, height, weight);
    }
    
    /**
     * Margins are in pixels, in the order left, top, right, bottom, as setMargins expects.
     */
    private LinearLayout.LayoutParams lp(int width, int height, int marginLeft, int marginTop, int marginRight, int marginBottom) {
        LinearLayout.LayoutParams res = new LinearLayout.LayoutParams(width, height);
        res.setMargins(marginLeft, marginTop, marginRight, marginBottom);
        return res;
    }
    
    private LinearLayout.LayoutParams lp(int width, int height, float weight, int marginLeft, int marginTop, int marginRight, int marginBottom) {
        LinearLayout.LayoutParams res = new LinearLayout.LayoutParams(width, height, weight);
        res.setMargins(marginLeft, marginTop, marginRight, marginBottom);
        return res;
    }
    

    /**
     * Vertical tree: an icon title, then a block holding an application label, a scrolling area
     * (message box, postscript, screenshot image) and a row with back and report buttons.
     */
    public View createProblemLayoutView() {
        LinearLayout root = new LinearLayout(context);
        // The root sets its own parameters because no parent has been given to it yet; whoever
        // attaches it may replace them.
        root.setLayoutParams(lp(FILL_PARENT, FILL_PARENT));
        root.setBackgroundColor(color("background_primary"));
        root.setOrientation(LinearLayout.VERTICAL);

        TextView title = new TextView(context);
        title.setId(id("problem_title"));
        title.setText(string("problem_title"));
        title.setTextSize(28);
        title.setTextColor(color("text_primary"));
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.setPadding(10, 0, 10, 0);
        Drawable icon = drawable("garbero_icon");
        // The icon is placed to the left of the title text at its intrinsic size, 9 pixels away
        // from it.
        title.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        title.setCompoundDrawablePadding(9);
        root.addView(title, lp(FILL_PARENT, WRAP_CONTENT, 0, 7, 0, 4));

        LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        // FILL_PARENT height lets this block take all the height left under the title.
        root.addView(mainLayout, lp(FILL_PARENT, FILL_PARENT));

        TextView app = new TextView(context);
        // This label gets no text here, so it stays blank until text is set on it through its id.
        app.setId(id("problem_application"));
        app.setTextSize(17);
        app.setTextColor(color("text_primary"));
        app.setGravity(Gravity.CENTER_HORIZONTAL);
        mainLayout.addView(app, lp(FILL_PARENT, WRAP_CONTENT, 5, 5, 5, 5));
        
        ScrollView scrollView = new ScrollView(context);
        scrollView.setId(id("screenshot_scrollview"));
        // Weight 1 gives the scroll view the spare height in mainLayout, which keeps the button
        // row below it on screen however long the scrolled content grows.
        mainLayout.addView(scrollView, lp(FILL_PARENT, WRAP_CONTENT, 1));
        
        LinearLayout scrolledLayout = new LinearLayout(context);
        scrolledLayout.setOrientation(LinearLayout.VERTICAL);
        scrolledLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        // A ScrollView holds a single child, so all scrolled widgets go into this inner vertical
        // layout.
        scrollView.addView(scrolledLayout, lp(FILL_PARENT, WRAP_CONTENT));

        EditText messageEdit = new EditText(context);
        messageEdit.setId(id("message_edit"));
        messageEdit.setTextSize(18);
        // Plain text tuned for short messages, with line breaks allowed so the user can enter
        // several lines.
        messageEdit.setInputType(
            InputType.TYPE_CLASS_TEXT
            | InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE
            | InputType.TYPE_TEXT_FLAG_MULTI_LINE
        );
        messageEdit.setMinLines(3);
        messageEdit.setHint(string("problem_hint"));
        // Top-left gravity starts typed text at the top of the box instead of centring it
        // vertically within the three minimum lines.
        messageEdit.setGravity(Gravity.TOP | Gravity.LEFT);
        scrolledLayout.addView(messageEdit, lp(FILL_PARENT, WRAP_CONTENT, 0, 0, 0, 0));
        
        TextView postscriptum = new TextView(context);
        postscriptum.setId(id("problem_postscriptum"));
        postscriptum.setText(string("problem_postscriptum"));
        postscriptum.setTextSize(15);
        postscriptum.setTextColor(color("text_primary"));
        postscriptum.setGravity(Gravity.CENTER_HORIZONTAL);
        scrolledLayout.addView(postscriptum, lp(FILL_PARENT, WRAP_CONTENT, 0, 5, 0, 0));

        ImageView screen = new ImageView(context);
        screen.setId(id("screenshot_img"));
        // FIT_START scales the image to fit while keeping its aspect ratio and pins it to the
        // top-left; no image is set here.
        screen.setScaleType(ScaleType.FIT_START);
        screen.setPadding(0, 0, 0, 0);
        scrolledLayout.addView(screen, lp(WRAP_CONTENT, WRAP_CONTENT, 0, 20, 0, 0));
        
        LinearLayout buttonsLayout = new LinearLayout(context);
        // No orientation is set, so the row is horizontal by the LinearLayout default.
        mainLayout.addView(buttonsLayout, lp(FILL_PARENT, WRAP_CONTENT));
        
        Button backBtn = new Button(context);
        backBtn.setId(id("back_btn"));
        backBtn.setText(string("problem_back"));
        // Width 0 with equal weights splits the row evenly: a 480-pixel row gives each button 240
        // pixels.
        buttonsLayout.addView(backBtn, lp(0, WRAP_CONTENT, 1));

        Button reportBtn = new Button(context);
        reportBtn.setId(id("report_btn"));
        reportBtn.setText(string("problem_report"));
        buttonsLayout.addView(reportBtn, lp(0, WRAP_CONTENT, 1));
        return root;
    }
    

    /**
     * Vertical tree: a weighted scroll view holding the title, an application label and the email
     * and password rows, with a skip/login button row added to the root under it.
     */
    public View createLoginLayoutView() {
    	LinearLayout root = new LinearLayout(context);
        root.setLayoutParams(lp(FILL_PARENT, FILL_PARENT));
        root.setBackgroundColor(color("background_primary"));
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        
        ScrollView scrollView = new ScrollView(context);
        // Weight 1 lets the scroll view take all height not used by the button row, so the buttons
        // stay visible when the keyboard or a small screen shrinks the space.
        root.addView(scrollView, new LinearLayout.LayoutParams(FILL_PARENT, WRAP_CONTENT, 1));
        
        LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        // Plain ViewGroup parameters are enough here because only width and height matter to a
        // ScrollView child.
        scrollView.addView(mainLayout, new ViewGroup.LayoutParams(FILL_PARENT, WRAP_CONTENT));
        
        TextView title = new TextView(context);
        title.setId(id("garbero_title"));
        title.setText(string("login_welcomeText"));
        title.setTextSize(18);
        title.setTextColor(color("text_primary"));
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        title.setPadding(10, 0, 10, 0);
        Drawable icon = drawable("garbero_icon");
        title.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        title.setCompoundDrawablePadding(9);
        mainLayout.addView(title, lp(FILL_PARENT, WRAP_CONTENT, 0, 5, 0, 9));
        
        TextView app = new TextView(context);
        app.setId(id("application"));
        // Literal placeholder text rather than a resource string; it shows as is unless replaced
        // through the view's id.
        app.setText("(Application)");
        app.setTextSize(16);
        app.setTextColor(color("text_primary"));
        app.setGravity(Gravity.CENTER);
        mainLayout.addView(app, lp(FILL_PARENT, WRAP_CONTENT, 0, 0, 0, 4));
        
        LinearLayout credLayout = new LinearLayout(context);
        credLayout.setOrientation(LinearLayout.VERTICAL);
        credLayout.setPadding(3, 3, 3, 3);
        mainLayout.addView(credLayout, lp(FILL_PARENT, WRAP_CONTENT));
        
        LinearLayout emailLayout = new LinearLayout(context);
        emailLayout.setOrientation(LinearLayout.HORIZONTAL);
        emailLayout.setPadding(3, 3, 3, 3);
        credLayout.addView(emailLayout, lp(FILL_PARENT, WRAP_CONTENT));
        
        // The label TextView has no id and the variable is reused for the password label below, so
        // neither label can be looked up later.
        TextView tv = new TextView(context);
        tv.setText(string("login_emailText"));
        tv.setTextSize(15);
        tv.setTextColor(color("text_primary"));
        tv.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        // Weights 30 and 70 split each row: the edit's 5-pixel left margin comes out first, so a
        // row with 305 pixels of content width gives the label 90 and the edit 210.
        emailLayout.addView(tv, lp(0, WRAP_CONTENT, 30));
        
        EditText emailEdit = new EditText(context);
        emailEdit.setId(id("email_edit"));
        emailEdit.setInputType(
            InputType.TYPE_CLASS_TEXT
            | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        );
        emailLayout.addView(emailEdit, lp(0, WRAP_CONTENT, 70, 5, 0, 0, 0));
        
        LinearLayout passwordLayout = new LinearLayout(context);
        passwordLayout.setOrientation(LinearLayout.HORIZONTAL);
        passwordLayout.setPadding(3, 3, 3, 3);
        credLayout.addView(passwordLayout, lp(FILL_PARENT, WRAP_CONTENT));
        
        tv = new TextView(context);
        tv.setText(string("login_passwordText"));
        tv.setTextSize(15);
        tv.setTextColor(color("text_primary"));
        tv.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        passwordLayout.addView(tv, lp(0, WRAP_CONTENT, 30));
        
        EditText passwordEdit = new EditText(context);
        passwordEdit.setId(id("password_edit"));
        // The password variation makes the field mask what is typed.
        passwordEdit.setInputType(
            InputType.TYPE_CLASS_TEXT
            | InputType.TYPE_TEXT_VARIATION_PASSWORD
        );
        passwordLayout.addView(passwordEdit, lp(0, WRAP_CONTENT, 70, 5, 0, 0, 0));
        
        LinearLayout buttonsLayout = new LinearLayout(context);
        buttonsLayout.setPadding(2, 2, 2, 2);
        // Added to the root, not to mainLayout, so the buttons sit outside the scrolled area.
        root.addView(buttonsLayout, lp(FILL_PARENT, WRAP_CONTENT));
        
        Button skipBtn = new Button(context);
        skipBtn.setId(id("skip_btn"));
        skipBtn.setText(string("login_skipButton"));
        buttonsLayout.addView(skipBtn, lp(0, WRAP_CONTENT, 1));
        
        Button loginBtn = new Button(context);
        loginBtn.setId(id("login_btn"));
        loginBtn.setText(string("login_loginButton"));
        buttonsLayout.addView(loginBtn, lp(0, WRAP_CONTENT, 1));
        return root;
    }
    
    /**
     * The root splits its height 80 to 20 between the scrolled content and the button row by
     * giving both a height of 0 with weights; a 500-pixel root gives 400 and 100.
     */
    public View createUpdateLayoutView() {
    	LinearLayout root = new LinearLayout(context);
        root.setLayoutParams(lp(FILL_PARENT, FILL_PARENT));
        root.setBackgroundColor(color("background_secondary"));
        root.setOrientation(LinearLayout.VERTICAL);
        
        ScrollView scrollView = new ScrollView(context);
        root.addView(scrollView, lp(FILL_PARENT, 0, 80));
        
        LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(mainLayout, lp(FILL_PARENT, 0, 80));
        
        TextView intro = new TextView(context);
        intro.setId(id("update_introText"));
        // Literal placeholders; the intro, version, link and warning views only show real content
        // once set through their ids.
        intro.setText("(Intro text)");
        intro.setTextSize(18);
        intro.setTextColor(color("text_secondary"));
        intro.setGravity(Gravity.FILL_VERTICAL | Gravity.CENTER_HORIZONTAL);
        mainLayout.addView(intro, lp(FILL_PARENT, WRAP_CONTENT, 0, 10, 0, 10));
        
        LinearLayout versionLayout = new LinearLayout(context);
        // Unlike the login rows, each row container here has its own id as well as its children.
        versionLayout.setId(id("update_version_layout"));
        versionLayout.setPadding(4, 4, 4, 4);
        mainLayout.addView(versionLayout, lp(FILL_PARENT, WRAP_CONTENT));
        
        TextView versionText = new TextView(context);
        versionText.setId(id("update_version_label"));
        versionText.setText(string("update_version"));
        versionText.setTextSize(16);
        versionText.setTextColor(color("text_secondary"));
        versionText.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        versionLayout.addView(versionText, lp(0, WRAP_CONTENT, 30));
        
        TextView version = new TextView(context);
        version.setId(id("update_version"));
        version.setText("(Version)");
        version.setTextColor(color("text_secondary"));
        // No text size is set, so the value text uses the TextView default while its label uses
        // 16.
        versionLayout.addView(version, lp(0, WRAP_CONTENT, 70, 10, 0, 0, 0));
        
        LinearLayout linkLayout = new LinearLayout(context);
        linkLayout.setId(id("update_link_layout"));
        linkLayout.setPadding(4, 4, 4, 4);
        mainLayout.addView(linkLayout, lp(FILL_PARENT, WRAP_CONTENT));
        
        TextView linkText = new TextView(context);
        linkText.setId(id("update_link_label"));
        linkText.setText(string("update_link"));
        linkText.setTextSize(16);
        linkText.setTextColor(color("text_secondary"));
        linkText.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        linkLayout.addView(linkText, lp(0, WRAP_CONTENT, 30));
        
        TextView link = new TextView(context);
        link.setId(id("update_link"));
        link.setText("(Link)");
        link.setTextColor(color("text_secondary"));
        link.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        linkLayout.addView(link, lp(0, WRAP_CONTENT, 70, 10, 0, 0, 0));
        
        LinearLayout changelogLayout = new LinearLayout(context);
        changelogLayout.setId(id("update_changelog_layout"));
        changelogLayout.setGravity(Gravity.FILL_VERTICAL);
        changelogLayout.setPadding(4, 4, 4, 4);
        // FILL_PARENT height lets the changelog row stretch to the remaining height of mainLayout.
        mainLayout.addView(changelogLayout, lp(FILL_PARENT, FILL_PARENT));
        
        TextView changelogLabel = new TextView(context);
        changelogLabel.setId(id("update_changelog_label"));
        changelogLabel.setText(string("update_changelog"));
        changelogLabel.setTextSize(16);
        changelogLabel.setTextColor(color("text_secondary"));
        changelogLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        changelogLayout.addView(changelogLabel, lp(0, WRAP_CONTENT, 30));
        
        ScrollView changelogScroll = new ScrollView(context);
        changelogScroll.setId(id("update_changelog_scroll"));
        // The changelog text sits in its own ScrollView taking the 70 share of the row beside its
        // label, with a 10-pixel gap to the left.
        changelogLayout.addView(changelogScroll, lp(0, FILL_PARENT, 70, 10, 0, 0, 0));
        
        TextView changeLog = new TextView(context);
        changeLog.setId(id("update_changelog"));
        changeLog.setTextColor(color("text_secondary"));
        // The changelog TextView starts empty and has no text size set.
        changelogScroll.addView(changeLog, lp(WRAP_CONTENT, WRAP_CONTENT));
        
        TextView warning = new TextView(context);
        warning.setId(id("update_warningText"));
        warning.setText("(Warning)");
        warning.setTextSize(17);
        warning.setTextColor(color("text_secondary"));
        warning.setGravity(Gravity.FILL_VERTICAL | Gravity.CENTER_HORIZONTAL);
        mainLayout.addView(warning, lp(FILL_PARENT, WRAP_CONTENT, 0, 10, 0, 10));
        
        LinearLayout buttonsLayout = new LinearLayout(context);
        // Height 0 with weight 20 gives this row the smaller share of the root's height against
        // the scroll view's 80.
        root.addView(buttonsLayout, lp(FILL_PARENT, 0, 20));
        
        Button skipBtn = new Button(context);
        skipBtn.setId(id("update_skip_btn"));
        skipBtn.setText(string("update_skip_btn"));
        // Equal weights of 50 divide the row evenly, the same split that weights of 1 give on the
        // other screens.
        buttonsLayout.addView(skipBtn, lp(0, WRAP_CONTENT, 50));
        
        Button performBtn = new Button(context);
        performBtn.setId(id("update_perform_btn"));
        performBtn.setText(string("update_perform_btn"));
        buttonsLayout.addView(performBtn, lp(0, WRAP_CONTENT, 50));
        return root;
    }
    
}
