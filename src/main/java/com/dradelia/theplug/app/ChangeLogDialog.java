/*
 * Builds an HTML change log from the app's "changelog" XML resource and shows it in a WebView
 * inside an AlertDialog. show() gets the app's own Resources, then GetHTMLChangelog walks the XML
 * with a pull parser and passes each "release" start tag to ParseReleaseTag, which turns the
 * "change" elements under it into list items under a version heading. Parse and read errors are
 * swallowed, so whatever was built before the error is still shown. The positive and close buttons
 * save a per-version flag to shared preferences, while the back key only dismisses.
 */
package com.dradelia.theplug.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.dradelia.theplug.R;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ChangeLogDialog {
    private final Activity activity;

    public ChangeLogDialog(Activity context) {
        this.activity = context;
    }

    /**
     * Expects the parser to sit on a release start tag, and leaves it on the closing release tag
     * so the caller's next() moves past it. For <release
     * version="2"><change>Fix</change></release> it returns "<h1>Release:
     * 2</h1><ul><li>Fix</li></ul>".
     */
    private String ParseReleaseTag(XmlResourceParser aXml)  throws XmlPullParserException, IOException {
        String _Result = "<h1>Release: " + aXml.getAttributeValue(null, "version") + "</h1><ul>";

        int eventType = aXml.getEventType();
        // End tags of change elements are let through, so the loop stops at the first other end
        // tag, which is the release's own closing tag when each change holds only text.
        while (eventType != XmlPullParser.END_TAG || aXml.getName().equals("change")) {
            if (eventType == XmlPullParser.START_TAG && aXml.getName().equals("change")) {
                // Moves onto the text inside the change element; the next() at the bottom of the
                // loop then reaches its end tag.
                aXml.next();
                _Result += "<li>" + aXml.getText() + "</li>";
            }
            eventType = aXml.next();
        }

        return _Result + "</ul>";
    }

    private String GetStyle()
    {
        return "<style type=\"text/css\">h1 { margin-left: 0px; font-size: 14pt; }"+
                "li { margin-left: 0px; font-size: 12pt;}"+
                "ul { padding-left: 30px;}</style>";
    }

    /**
     * Always returns at least the html, head (with GetStyle's CSS) and body wrapper, even when
     * nothing was parsed; releases appear in document order.
     */
    private String GetHTMLChangelog(int aResourceId, Resources aResource) {
        String _Result = "<html><head>" + GetStyle() + "</head><body>";

        try {
            // try-with-resources closes the parser; a parse or IO error ends the walk but keeps
            // the releases appended so far.
            try (XmlResourceParser xml = aResource.getXml(aResourceId)) {
                int eventType = xml.getEventType();
                while(eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG && xml.getName().equals("release")) {
                        _Result += ParseReleaseTag(xml);
                    }
                    eventType = xml.next();
                }
            } catch (XmlPullParserException xppe) { }
        } catch (IOException e) { }

        return _Result + "</body></html>";
    }

    public void show() {
        // Adding the app version gives each app release its own stored flag.
        final String changelogKey = "ThePlug" + AppController.appVersion();

        String _PackageName = activity.getPackageName();
        Resources _Resource;
        try {
            // Without the package's resources, no dialog is shown.
            _Resource = activity.getPackageManager().getResourcesForApplication(_PackageName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return;
        }

        AppController.defaultSharedPrefs.getBoolean(AppController.DEMO_VID, false);

        int _resID = _Resource.getIdentifier("title_changelog_html", "string", _PackageName);
        _Resource.getString(_resID);

        // The title is the change-log string, then the separator string, then fixed text.
        String _Title = _Resource.getString(R.string.title_changelog_html) + activity.getString(R.string.title_separator) + "Canning Town";

        _resID = _Resource.getIdentifier("changelog", "xml", _PackageName);
        String _HTML = GetHTMLChangelog(_resID, _Resource);

        if (_HTML.equals(""))
        {
            AppController.showToastShort(activity, "Could not load change log");
        }
        else
        {
            WebView _WebView = new WebView(activity);
            _WebView.loadData(_HTML, "text/html", "utf-8");

            final AlertDialog dialog;
            AlertDialog.Builder builder;

            LayoutInflater inflater = activity.getLayoutInflater();
            View titleLayout = inflater.inflate(R.layout.dialog__title, null);
            TextView dTitle = (TextView) titleLayout.findViewById(R.id.dialog_title);
            dTitle.setText(_Title);

            builder = new AlertDialog.Builder(activity, R.style.IntoxDarkPDialog);
            builder.setCustomTitle(titleLayout);
            builder.setView(_WebView);
            builder.setNegativeButton(activity.getString(R.string.alert_dialog_close), null);

            // AlertDialog buttons exist only after show(), so the listeners below are attached
            // afterwards; a listener set this way replaces the default click handling that would
            // close the dialog.
            dialog = builder.create();
            dialog.show();

            //So the dialog will not auto dismiss, i do this
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag is saved on every press, but the dialog closes only when
                    // AppController reports a data connection; otherwise a toast explains and the
                    // dialog stays open.
                    Boolean wantToCloseDialog = false;
                    AppController.defaultPrefEditor = AppController.defaultSharedPrefs.edit();
                    AppController.defaultPrefEditor.putBoolean(changelogKey, true);
                    AppController.defaultPrefEditor.apply();

                    if (AppController.isDataConnectionAvailable(activity)) {
                        wantToCloseDialog = true;
                    } else {
                        AppController.showToastLong(activity, activity.getString(R.string.network_a_must));
                    }
                    if (wantToCloseDialog)
                        dialog.dismiss();
                }
            });

            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The close button saves the same flag and always dismisses.
                    Boolean wantToCloseDialog = true;
                    AppController.defaultPrefEditor = AppController.defaultSharedPrefs.edit();
                    AppController.defaultPrefEditor.putBoolean(changelogKey, true);
                    AppController.defaultPrefEditor.apply();

                    if (wantToCloseDialog)
                        dialog.dismiss();
                }
            });

            //Back key dismisses the dialog; all key events are consumed
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                Boolean wantToCloseDialog = true;

                @Override
                public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (wantToCloseDialog)
                            dialog.dismiss();
                    }
                    return true;
                }
            });
        }
    }
}
