package com.zalrevio.start;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Starts the app under Robolectric and runs a calls file: Start &lt;calls file&gt;.
 * Each line of the file is a bridge call "&lt;Service&gt; &lt;action&gt; &lt;JSON array of args&gt;", or one of
 * ":wait &lt;ms&gt;", ":click &lt;view id name, or a dialog item's text&gt;", ":back", ":broadcast &lt;action&gt; &lt;JSON object of extras&gt;",
 * ":tap" (the newest notification), ":position &lt;lat,lng&gt;",
 * ":permissions grant|deny" (the newest request),
 * ":answer ok|cancel" (the camera or gallery app's answer), ":redirect &lt;url&gt;" and ":pageerror" (the top page's load), ":wechat auth|pay|share|miniprogram &lt;JSON fields&gt;" (the WeChat app's answer), ":screenshot &lt;file.png&gt;"; "#" starts a comment.
 */
public final class Start {

    private Start() {
    }

    public static void main(String[] args) {
        System.setProperty("start.calls", args.length > 0 ? args[0] : "");
        Result result = new JUnitCore().run(StartHost.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
