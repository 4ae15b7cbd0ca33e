/*
 * Shows the library's calls: posts <request> with one <item> per word, prints the items that come
 * back, counts the sync and prints the report metrics before and after the reporting side's
 * callback. It sits in the metrics package because it also plays the reporting side.
 * Usage: RemotingExample <url> <user, or "" for none> <password> <word>...
 */
package com.talnolio.jrebel.remoting.metrics;

import com.talnolio.jrebel.remoting.RemotingException;
import com.talnolio.jrebel.remoting.net.HttpClientHelper;
import com.talnolio.jrebel.remoting.util.XmlUtil;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import nanoxml.XMLElement;

import org.apache.http.HttpResponse;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;

public class RemotingExample {

    public static void main(String[] args) throws Exception {
        XMLElement request = new XMLElement();
        request.setName("request");
        for (int i = 3; i < args.length; i++) {
            XmlUtil.addChild(request, "item", args[i]).setAttribute("index", i - 3);
        }

        HttpClientHelper helper = new HttpClientHelper(new URL(args[0]), args[1], args[2]);
        try {
            HttpResponse response = helper.makePostRequest(
                Collections.singletonMap("Content-Type", "text/xml; charset=UTF-8"),
                request.toString().getBytes(StandardCharsets.UTF_8));
            System.out.println(response.getStatusLine());
            XMLElement reply = XmlUtil.parse(response.getEntity().getContent());
            for (XMLElement item : XmlUtil.getChildElements(reply, "item")) {
                System.out.println("item " + XmlUtil.requireAttribute(item, "index") + ": " + XmlUtil.getBody(item));
            }

            SyncCounter counter = SyncCounter.getInstance();
            counter.increaseSyncCount();
            System.out.println("metrics: " + counter.getProps());
            counter.getMessagingCallback().intercept(new ReportMessage(), () -> System.out.println("report sent"));
            System.out.println("after the report: " + counter.getProps() + ", total " + counter.getTotalSyncCount());
        } catch (RemotingException e) {
            System.out.println("Remote call failed: " + e.getMessage());
            helper.close();
            System.exit(1);
        }
        helper.close();
    }
}
